// Stand-in for the Wialon SDK (not served by any registry): a small working replacement with the members this app calls.
package com.wialon.extra;

/** The geofences of one resource for a zones layer: {"resourceId":r,"zoneId":[..]}. */
public class ZonesSpec {
    private final long resourceId;
    private final long[] zoneId;

    private ZonesSpec(long resourceId, long[] zoneId) {
        this.resourceId = resourceId;
        this.zoneId = zoneId;
    }

    public static class Builder {
        private long resourceId;
        private long[] zoneId = new long[0];

        public Builder resourceId(long resourceId) {
            this.resourceId = resourceId;
            return this;
        }

        public Builder zoneId(long[] zoneId) {
            this.zoneId = zoneId == null ? new long[0] : zoneId.clone();
            return this;
        }

        public ZonesSpec build() { return new ZonesSpec(resourceId, zoneId); }
    }
}
