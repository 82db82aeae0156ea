/*
 * A single shared instance holding the listener list. register and unregister change the list
 * under the instance lock. post takes a snapshot of the list under that lock and calls each
 * listener outside it.
 */
package com.app.event;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's one event bus. post delivers at once, on the posting thread, to every listener
 * registered when it was called; a listener may unregister while it is being told.
 */
public class EventBus {
    private static final EventBus instance = new EventBus();
    private final List<EventListener> listeners = new ArrayList<EventListener>();

    public static EventBus getInstance() {
        return instance;
    }

    public synchronized void register(EventListener listener) {
        // Null and duplicate registrations are ignored, so a listener is told at most once per
        // post.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void unregister(EventListener listener) {
        listeners.remove(listener);
    }

    public void post(int what, int arg1, int arg2, Object obj) {
        List<EventListener> copy;
        synchronized (this) {
            // Because of the snapshot, listeners may register or unregister during delivery. One
            // added mid-post misses that post, and one removed mid-post may still be called.
            copy = new ArrayList<EventListener>(listeners);
        }
        for (EventListener listener : copy) {
            listener.onEvent(what, arg1, arg2, obj);
        }
    }
}
