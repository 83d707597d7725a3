/*
 * Broadcast receiver base that pulls the event out of each intent and hands it to the subclass's
 * onEvent.
 */
package com.sollevel.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sollevel.events.OMEvent;

public abstract class OMEventReceiver<T extends OMEvent> extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The class-name extra names the extra that holds the event; if the event extra is absent,
        // onEvent receives null.
        String className = intent.getStringExtra("class-name");
        T event = (T) intent.getParcelableExtra(className);
        onEvent(event);
    }

    public abstract void onEvent(T event);

}
