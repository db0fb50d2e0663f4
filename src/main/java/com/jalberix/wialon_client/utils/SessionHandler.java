package com.jalberix.wialon_client.utils;

/**
 * Callback invoked when a new session has been established.
 */
public interface SessionHandler {
    /**
     * Takes no arguments; the callback carries no session data.
     */
    void onNewSession();
}
