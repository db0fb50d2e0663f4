/*
 * Four constants naming the kinds of load for the events list.
 */
package com.jalberix.wialon_client.ui.fragments.events;

public enum Load {
    TODAY_REFRESH, PREVIOUS, NEXT, NEW
}
