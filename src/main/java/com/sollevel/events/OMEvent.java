/*
 * Base class for the app's events. It makes each event Parcelable so that getIntent can place it
 * inside an Intent.
 */
package com.sollevel.events;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

/*
 * Abstract base implementation of IEvent.
 */
public abstract class OMEvent implements IEvent, Parcelable {
    
    public Class<? extends OMEvent> getClassType() {
        return getClass();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes nothing, so a subclass that does not override this adds none of its fields to a
     * parcel.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
    }

    /**
     * put yourself in the intent!
     */
    public Intent getIntent() {
        // The class name is used three times: as the intent action, as the "class-name" extra, and
        // as the key for the event itself.
        String name = this.getClass().getName();
        Intent intent = new Intent(name);
        intent.putExtra("class-name", name);
        intent.putExtra(name, this);

        return intent;
    }
}
