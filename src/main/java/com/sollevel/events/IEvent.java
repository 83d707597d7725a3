package com.sollevel.events;

import android.content.Intent;

/**
 * An event that EventCenter can broadcast: it puts itself in an intent.
 */
public interface IEvent {

    /**
     * @return an intent whose action is the event's class name and that carries the event
     */
    Intent getIntent();
}
