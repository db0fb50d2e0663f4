// Stand-in for the Wialon SDK (not served by any registry): a small working replacement with the members this app calls.
package com.wialon.messages;

/** A data message of a unit (tp "ud"): its time and position. */
public class UnitData {
    private final long t;
    private final Position pos;

    public UnitData(long time, Position position) {
        this.t = time;
        this.pos = position;
    }

    public long getTime() { return t; }
    public Position getPosition() { return pos; }

    /** A position: t time (UNIX s), y latitude, x longitude, z altitude (m), s speed (km/h), c course, sc satellites. */
    public static class Position {
        private long t;
        private final double x;
        private final double y;
        private final int z;
        private final int s;
        private final int c;
        private final int sc;

        public Position(double latitude, double longitude, int altitude, int speed, int course, int satellites, long time) {
            this.y = latitude;
            this.x = longitude;
            this.z = altitude;
            this.s = speed;
            this.c = course;
            this.sc = satellites;
            this.t = time;
        }

        public double getLatitude() { return y; }
        public double getLongitude() { return x; }
        public int getAltitude() { return z; }
        public int getSpeed() { return s; }
        public int getCourse() { return c; }
        public int getSatellitesCount() { return sc; }
        public long getTime() { return t; }
        public void setTime(long time) { this.t = time; }
    }
}
