/*
 * Pairs an event with its metric type, an EventColor and a marker index for one popup row. The
 * color accessors delegate to the owned EventColor, so replacing it through setEventColor changes
 * what every one of them reads. markerIndex stays -1 until it is set.
 */
package com.jalberix.wialon_client.ui.views.timeline;

import com.jalberix.wialon_client.model.Event;

public class PopupEventEntity {

    private final Event event;
    private final String metricType;
    private EventColor eventColor;
    private int markerIndex = -1;

    public PopupEventEntity(Event event, String metricType, int color) {
        this.event = event;
        this.metricType = metricType;
        // Tone and index start at 0; PopupEventsView copies the base color into the tone when it
        // finds 0.
        this.eventColor = new EventColor(color);
    }

    public EventColor getEventColor() {
        return eventColor;
    }

    public void setEventColor(EventColor eventColor) {
        this.eventColor = eventColor;
    }

    public int getToneColor(){
        return eventColor.getToneColor();
    }

    public void setToneColor(int toneColor){
        this.eventColor.setToneColor(toneColor);
    }

    public void setColorIndex(int index){
        this.eventColor.setColorIndex(index);
    }

    public int getColorIndex(){
        return eventColor.getColorIndex();
    }

    public Event getEvent() {
        return event;
    }

    public String getMetricType() {
        return metricType;
    }

    public int getColor() {
        return eventColor.getBaseColor();
    }

    public int getMarkerIndex() {
        return markerIndex;
    }

    public void setMarkerIndex(int markerPosition) {
        this.markerIndex = markerPosition;
    }

    public void setColor(int color){
        this.eventColor.setBaseColor(color);
    }

}
