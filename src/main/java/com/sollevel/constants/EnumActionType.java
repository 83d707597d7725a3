package com.sollevel.constants;

/**
 * Actions that an event-actions policy can take.
 */
public enum EnumActionType {
    DoNothing,
    ConnectAction,
    DisconnectAction,
    NotifyAction,
    UpdateAction,
    DeactivateAction
}
