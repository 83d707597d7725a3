/*
 * Resources provider with no overrides, so it behaves exactly as DefaultResourcesProvider.
 */
package de.pelrenor.hotspotflat.custom;

import app.resources.DefaultResourcesProvider;

public class CustomResources extends DefaultResourcesProvider
{
}
