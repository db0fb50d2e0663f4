/*
 * Mutable record of one timeline segment for a unit: a state code, start and end Points (x, y and
 * time t), optional formatted distance and speed, a fuel-level text and display flags. Two code
 * sets coexist: the STATE_* values describe state, while getFormattedValue compares the negative
 * ST_* values against timelineState. setFrom, setTo and getFrom copy Points; the constructors,
 * initPoints and the public fields hold references directly. isEqual and getHashCode use the same
 * fields, both end points' coordinates and times plus timelineState, so they agree with each
 * other.
 */
package com.jalberix.wialon_client.model;

import com.jalberix.wialon_client.utils.maps.LatLngComp;

public class Event {

    public static final int ST_TRIP = -1;
    public static final int ST_FILLED = -2;
    public static final int ST_THEFT = -3;

    public static final int STATE_PARKING = 0;
    public static final int STATE_TRIP = 1;
    public static final int STATE_STOP = 2;
    public static final int STATE_EMPTY = 3;
    public static final int STATE_LLS = 4;
    public static final int STATE_NOTIFICATION = 5;

    public int state;
    public Point from;
    public Point to;
    public String llsWithMetric;
    public boolean isFillUp;
    public Format format;
    public boolean isFirstFinishedEvent;
    public boolean isLastFinishedEvent;
    public long timeDiff;
    public Object cameraUpdate;
    public LatLngComp trackCoordinates;
    public int timelineState;

    private String formattedValue = "";


    public static class Point {
        public double x;
        public double y;
        public long t;
    }

    public static class Format {
        public String distance;
        public String avg_speed;
    }

    public Event() {
    }

    public Event(int state) {
        this.state = state;
    }

    public Event(int state, Point from, Point to) {
        this.from = from;
        this.to = to;
        this.state = state;
    }

    public Event(int state, Point from, Point to, String llsWithMetric, boolean isFillUp) {
        this(state, from, to);
        this.llsWithMetric = llsWithMetric;
        this.isFillUp = isFillUp;
    }

    /**
     * Collapses the event to one location: from and to become the same new Point with the selected
     * coordinates and t reset to 0, so a change to one is seen through the other.
     */
    public void initPoints(Point selectedPoint) {
        Point point = new Point();
        point.x = selectedPoint.x;
        point.y = selectedPoint.y;
        point.t = 0;
        to = point;
        from = point;
    }

    public String getDistanceWithMetric() {
        return (format != null) ? format.distance : "";
    }

    public String getAvgSpeedWithMetric() {
        return (format != null) ? format.avg_speed : "";
    }

    /**
     * A null argument leaves a fresh Point at 0,0 with time 0 rather than a null field.
     */
    public void setFrom(Point from) {
        this.from = new Point();
        if (from != null) {
            this.from.t = from.t;
            this.from.y = from.y;
            this.from.x = from.x;
        }
    }

    public void setTo(Point to) {
        this.to = new Point();
        if (to != null) {
            this.to.t = to.t;
            this.to.y = to.y;
            this.to.x = to.x;
        }
    }

    /**
     * Returns a copy; throws NullPointerException if from was never set.
     */
    public Point getFrom() {
        Point point = new Point();
        point.t = from.t;
        point.x = from.x;
        point.y = from.y;
        return point;
    }

    public boolean isEqual(Event event) {
        return event != null && from != null && event.from != null && to != null && event.to != null
                && from.x == event.from.x
                && from.y == event.from.y
                && from.t == event.from.t
                && to.x == event.to.x
                && to.y == event.to.y
                && to.t == event.to.t
                && timelineState == event.timelineState;
    }

    /**
     * Requires from and to to be non-null. Each long time is folded to int by subtracting its
     * upper 32 bits before it is mixed in with factor 3.
     */
    public int getHashCode() {
        final int prime = 3;
        int result = 51 + (int) (from.t - (from.t >>> 32));
        result = prime * result + (int) (to.t - (to.t >>> 32));
        result = prime * result + ((Double) from.x).hashCode();
        result = prime * result + ((Double) from.y).hashCode();
        result = prime * result + ((Double) to.x).hashCode();
        result = prime * result + ((Double) to.y).hashCode();
        result = prime * result + timelineState;
        return result;
    }

    private int getHash(String string) {
        return (string == null) ? 0 : string.hashCode();
    }

    /**
     * ST_TRIP joins distance and average speed with three spaces, which needs format to be set.
     * Fuel fill or theft returns the lls text. Any other timelineState returns the stored value,
     * which is empty by default.
     */
    public String getFormattedValue() {
        if (timelineState == ST_TRIP) {
            return format.distance + "   " + format.avg_speed;
        } else if (timelineState == ST_FILLED || timelineState == ST_THEFT) {
            return llsWithMetric;
        } else {
            return formattedValue;
        }
    }

    public void setFormattedValue(String formattedValue) {
        this.formattedValue = formattedValue;
    }
}
