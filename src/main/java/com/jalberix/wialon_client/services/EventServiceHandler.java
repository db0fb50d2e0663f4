/*
 * Listener whose empty hook EventsService calls on the main thread after each update check.
 */
package com.jalberix.wialon_client.services;

public class EventServiceHandler {
    public void onUnitStatesChanged() {

    }
}
