// Stand-in for the Wialon SDK (not served by any registry): a small working replacement with the members this app calls.
package com.wialon.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** Keeps listeners per event value and fires events to them on the calling (SDK) thread. */
public class EventProvider {
    private final Map<Enum<?>, CopyOnWriteArrayList<EventHandler>> listeners = new ConcurrentHashMap<>();

    public void addListener(EventHandler handler, Enum... events) {
        if (handler == null || events == null) return;
        for (Enum<?> event : events) {
            if (event != null) listeners.computeIfAbsent(event, e -> new CopyOnWriteArrayList<>()).addIfAbsent(handler);
        }
    }

    public void removeListener(EventHandler handler, Enum... events) {
        if (handler == null || events == null) return;
        for (Enum<?> event : events) {
            CopyOnWriteArrayList<EventHandler> list = event == null ? null : listeners.get(event);
            if (list != null) list.remove(handler);
        }
    }

    /** SDK-internal: calls each listener; one that throws does not stop the others. */
    public void fireEvent(Enum<?> event, Object oldData, Object newData) {
        CopyOnWriteArrayList<EventHandler> list = listeners.get(event);
        if (list == null) return;
        for (EventHandler handler : list) {
            try {
                handler.onEvent(event, this, oldData, newData);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }
}
