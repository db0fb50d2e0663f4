/*
 * Holds one timeline bar as plain mutable fields that groupPairs fills and widens as it merges
 * events.
 */
package com.jalberix.wialon_client.ui.views.timeline;

import com.jalberix.wialon_client.model.Event;

import java.util.ArrayList;
import java.util.List;

/**
 * One bar of a timeline column: events of one tab that lie closer together than the current time
 * step, with their span clipped to the day (epoch ms).
 */
class PairTime {
    long start;
    long end;
    final List<Event> events = new ArrayList<>();
}
