/*
 * Holds one events entry: an offset, a text, a type, and either one event or a list of trip
 * events, chosen by which constructor built it.
 */
package com.jalberix.wialon_client.ui.fragments.events;

import com.jalberix.wialon_client.model.Event;

import java.util.List;

public class EventInfo {

    public EventInfo(int type, int offset, String text, Event info) {
        this.offset = offset;
        this.text = text;
        this.event = info;
        this.type = type;
    }

    /**
     * Unlike the first constructor, this fills tripsEvents and leaves event null; the last
     * argument is not read.
     */
    public EventInfo(int type, int offset, String text, List<Event> info, int dummy) {
        this.offset = offset;
        this.text = text;
        this.tripsEvents = info;
        this.type = type;
    }

    public int offset;
    public List<Event> tripsEvents;
    public Event event;
    public String text;
    public int type;
}
