/*
 * onEvent does nothing by default, so an implementer overrides it only when it handles events.
 */
package com.app.event;

/**
 * Receives EventBus events in onEvent.
 */
public interface EventListener {
    default void onEvent(int what, int arg1, int arg2, Object obj) {
    }
}
