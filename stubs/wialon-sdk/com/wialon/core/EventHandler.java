// Stand-in for the Wialon SDK (not served by any registry): a small working replacement with the members this app calls.
package com.wialon.core;

/** Receives events from an event provider (Session, items, Renderer). */
public interface EventHandler {
    void onEvent(Enum event, Object sender, Object oldData, Object newData);
}
