/*
 * Empty interface; ResourcesProvider extends it, and BasicUiHelper stores its provider under this
 * type.
 */
package app.resources;

public interface UiResources {

}
