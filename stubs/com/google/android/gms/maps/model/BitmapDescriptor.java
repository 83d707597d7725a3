// Stands in for Google Maps' BitmapDescriptor (see com.google.android.gms.maps.GoogleMap): a marker's
// icon, a bitmap or a drawable resource of the app.
package com.google.android.gms.maps.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public final class BitmapDescriptor {

    private final int resourceId;
    private final Bitmap bitmap;

    BitmapDescriptor(int resourceId, Bitmap bitmap) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
    }

    /** The icon as the map draws it. */
    public Drawable getDrawable(Resources resources) {
        return bitmap != null ? new BitmapDrawable(resources, bitmap) : resources.getDrawable(resourceId, null);
    }
}
