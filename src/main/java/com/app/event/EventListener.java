package com.app.event;

/**
 * Receives EventBus events. A listener overrides onEvent or onEventReceived; both are delivered.
 */
public interface EventListener {
    default void onEvent(int what, int arg1, int arg2, Object obj) {
        onEventReceived(what, arg1, arg2, obj);
    }

    default void onEventReceived(int what, int arg1, int arg2, Object obj) {
    }
}
