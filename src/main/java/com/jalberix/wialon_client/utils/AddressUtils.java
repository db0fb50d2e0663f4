/*
 * Turns coordinates into display text: a plain geocoded address, or, when the user's geofence
 * property is 1, coloured dots with the names of the geofence zones that contain the point.
 * Zone-mode requests are queued in shared static lists and a callback map, and a single-thread
 * scheduler flushes the queue 500 ms after the first queued request, so calls that arrive close
 * together go out in one batch. The flush geocodes all queued points, loads resource ids on first
 * use, asks for zones per point, fetches any missing zone names, then publishes results to every
 * callback and fills both LRU caches. cleanAddressesCache drops cached results and resource ids so
 * they are fetched again.
 */
package com.jalberix.wialon_client.utils;

import android.content.res.Resources;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.util.LruCache;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.jalberix.wialon_client.Constants;
import com.wialon.core.Session;
import com.wialon.extra.SearchSpec;
import com.wialon.item.Item;
import com.wialon.item.Resource;
import com.wialon.item.Unit;
import com.wialon.item.User;
import com.wialon.remote.RemoteHttpClient;
import com.wialon.remote.handlers.ResponseHandler;
import com.wialon.remote.handlers.SearchResponseHandler;
import com.wialon.util.Gis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Class that resolves address for latitudes and longitudes of unit, hardware or other item that has
 * those attributes.
 */
public class AddressUtils {

    /**
     * Callback interface that receives result of address resolving.
     */
    public interface AddressCallback {
        /**
         * Function that called when address was resolved.
         *
         * @param latLng      The last latitude and longitude that was received.
         * @param unit        The unit from which location was received.
         * @param currAddress The address for resolved position.
         */
        void onAddressResolved(LatLng latLng, Unit unit, Spanned currAddress);
    }

    /**
     * Class that helps serialize latitude and longitude to the specific Json format.
     */
    private static class AddressPosition {
        /**
         * Gson writes these two fields under their own names, so a list of positions serialises as
         * [{"lon":...,"lat":...}, ...] for the geocoder.
         */
        private double lon;
        private double lat;

        /**
         * A null position is sent as 0,0 rather than skipped, which keeps the request list aligned
         * index by index with the units list.
         */
        private AddressPosition(LatLng position) {
            this.lon = 0;
            this.lat = 0;
            if (position != null) {
                this.lon = position.longitude;
                this.lat = position.latitude;
            }
        }
    }

    /**
     * Callback interface to track that all actions in batch was completed.
     */
    private interface Callback {
        /**
         * Function that called when all actions in batch was completed.
         */
        void onComplete();
    }

    /**
     * Class that represents zones which are assigned to geofences on a map.
     */
    private static class Zone {
        /**
         * Only resId and zoneId define equality; name, color and area stay unset until
         * resolveZonesNames fills them, and a null name is how a zone is recognised as not yet
         * fetched.
         */
        long resId;
        long zoneId;

        String name;
        int color;
        double area;

        Zone(long resId, long zoneId) {
            this.resId = resId;
            this.zoneId = zoneId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Zone zone = (Zone) o;

            return resId == zone.resId && zoneId == zone.zoneId;
        }

        @Override
        public int hashCode() {
            // Folds each 64-bit id into 32 bits by XOR of its halves, then combines the two with
            // 31, consistent with equals using only these two ids.
            int result = (int) (resId ^ (resId >>> 32));
            result = 31 * result + (int) (zoneId ^ (zoneId >>> 32));
            return result;
        }
    }

    /**
     * Class that extends ResponseHandler to handle zones of geofences.
     */
    private abstract static class ZonesByPointCallback extends ResponseHandler {
        /**
         * Function that called when zones for geofence were received.
         *
         * @param zonesByPoints    The geofence zones for each position.
         * @param notResolvedZones The zones without names, grouped by resource identifier.
         */
        abstract void onZonesResolved(Map<LatLng, List<Zone>> zonesByPoints, Map<Long, List<Zone>>
                notResolvedZones);
    }

    /**
     * The single thread executor that used to receive captured positions of units
     * for further address resolving.
     */
    private static ScheduledExecutorService scheduledExecutor = Executors
            .newSingleThreadScheduledExecutor();
    /**
     * The future of scheduled task.
     */
    private static ScheduledFuture scheduleTask;
    /**
     * The resolved addresses with geofence zones.
     */
    private static LruCache<LatLng, Spanned> addressesWithZonesCache = new LruCache<>(300);
    /**
     * The resolved addresses without geofence zones.
     */
    private static LruCache<LatLng, String> addressesWithoutZonesCache = new LruCache<>(300);
    /**
     * Map to perform callbacks after address resolving is finished.
     */
    private static LinkedHashMap<LatLng, List<AddressCallback>> staticAddressesCallbacks =
            new
                    LinkedHashMap<>();
    /**
     * The list of units coordinates for unit address resolving.
     */
    private static List<LatLng> requestUnitsLatLongs = new ArrayList<>();
    /**
     * The list of units for unit address resolving.
     */
    private static List<Unit> requestUnits = new ArrayList<>();
    /**
     * Json object with identifiers of available zones.
     */
    private static JsonObject resourceZoneIds;
    /**
     * Object to synchronize address resolve functions.
     */
    private static final Object monitor = new Object();
    /**
     * The list of geofence zones.
     */
    private static List<Zone> zonesCache = new ArrayList<>();

    /**
     * Returns one shared instance per resource and zone pair, found by a linear equals search.
     * Because of this, names written by resolveZonesNames reach the same objects already placed in
     * zonesByPoints.
     */
    private static Zone getZone(long resId, long zoneId) {
        Zone zone = new Zone(resId, zoneId);
        int index = zonesCache.indexOf(zone);
        if (index != -1) {
            zone = zonesCache.get(index);
        } else {
            zonesCache.add(zone);
        }
        return zone;
    }

    /**
     * The map to keep address for UI items.
     */
    public static Map<LatLng, Spanned> UiAddressesCache = new HashMap<>();
    /**
     * The map to keep address for units of UI items.
     */
    public static Map<Unit, Spanned> unitPreviousAddresses = new HashMap<>();

    /**
     * The method that helps to resolve interior and solo address of unit by lat and lng.
     *
     * @param latLng          Latitude and longitude to resolve.
     * @param unit            Unit with last position that was resolved.
     * @param addressCallback Callback to listen when resolving is finished.
     */
    public static void resolveAddress(LatLng latLng, Unit unit, AddressCallback addressCallback) {
        // Defaults to the zone-aware path, which queues and batches the request.
        resolveAddress(latLng, unit, addressCallback, false);
    }

    /**
     * The method that helps to resolve interior and solo address of unit by lat and lng.
     *
     * @param latLng          Latitude and longitude to resolve.
     * @param unit            Unit with last position that was resolved.
     * @param addressCallback Callback to listen when resolving is finished.
     * @param withoutZone     Whether the address is resolved without geofence zones.
     */
    public static synchronized void resolveAddress(final LatLng latLng, final Unit unit,
                                                   final AddressCallback addressCallback,
                                                   boolean withoutZone) {
        // Any exception in either branch is printed and swallowed, so the caller then gets no
        // callback.
        try {
            // This branch bypasses the queue. A cache hit calls back synchronously on the calling
            // thread, and a miss sends one geocoder request for this single point.
            if (withoutZone) {
                String address = addressesWithoutZonesCache.get(latLng);
                if (address != null) {
                    addressCallback.onAddressResolved(latLng, unit, new SpannedString(address));
                } else {
                    // The JSON is built by hand; for example lat 55.75 and lon 37.62 give
                    // [{"lat":55.75,"lon":37.62}].
                    Gis.getLocations("[{\"lat\":" + latLng.latitude + ",\"lon\":" + latLng
                                    .longitude + "}]",
                            new ResponseHandler() {
                                @Override
                                public void onSuccess(String response) {
                                    JsonElement addressResponse =
                                            Session.getInstance().getJsonParser().parse(response);
                                    // An empty or non-array response produces no callback. The
                                    // result is not cached here; only publishAddressesResults
                                    // fills addressesWithoutZonesCache.
                                    if (addressResponse.isJsonArray() && addressResponse
                                            .getAsJsonArray().size() > 0) {
                                        addressCallback.onAddressResolved(latLng, unit,
                                                new SpannedString(addressResponse.getAsJsonArray()
                                                        .get(0).getAsString()));
                                    }
                                }
                            });
                }
            } else {
                // Null input is ignored only on this path.
                if (latLng == null || addressCallback == null)
                    return;
                // A cached result is returned synchronously, without waiting for the 500 ms batch.
                Spanned addressFromCache = addressesWithZonesCache.get(latLng);
                if (addressFromCache != null) {
                    addressCallback.onAddressResolved(latLng, unit, addressFromCache);
                } else {
                    //Put callback to schedule publish and schedule something what takes the rest
                    // of scheduled notification
                    List<AddressCallback> callbacks = staticAddressesCallbacks.get(latLng);
                    if (callbacks == null) {
                        callbacks = new ArrayList<>();
                        staticAddressesCallbacks.put(latLng, callbacks);
                    }
                    // The position is queued once for each unit standing at it, so every unit
                    // gets its own result.
                    boolean queued = false;
                    // Units are compared by identity and positions by equals. Repeated calls for
                    // the same unit and point add nothing, but two units at one point add the
                    // point twice, so requestUnitsLatLongs can hold duplicates.
                    for (int i = 0; i < requestUnits.size(); i++)
                        queued |= requestUnits.get(i) == unit && requestUnitsLatLongs.get(i).equals(latLng);
                    if (!queued) {
                        requestUnitsLatLongs.add(latLng);
                        requestUnits.add(unit);
                    }
                    // Callbacks are keyed by position only, and the same callback instance is
                    // stored once per position.
                    if (!callbacks.contains(addressCallback)) {
                        callbacks.add(addressCallback);
                        staticAddressesCallbacks.put(latLng, callbacks);
                    }
                    //-----end put
                    if (scheduleTask == null || scheduleTask.isDone()) {
                        // A new flush is scheduled only when none is pending. For example, a call
                        // at 0 ms schedules the task; a call at 200 ms only queues; at 500 ms both
                        // are sent together.
                        scheduleTask = scheduledExecutor.schedule(new Callable() {
                            @Override
                            public Object call() throws Exception {
                                // The queues are shared with resolveAddress, so they are copied
                                // and cleared under the same class lock.
                                synchronized (AddressUtils.class) {
                                    // The copies let the queues be cleared and refilled by new
                                    // calls while this batch is still waiting for network replies.
                                    List<LatLng> requestUnitsLatLongsCopy = new ArrayList<>
                                            (requestUnitsLatLongs.size());
                                    List<Unit> requestUnitsCopy = new ArrayList<>(requestUnits.size());
                                    LinkedHashMap<LatLng, List<AddressCallback>>
                                            addressesCallbacksCopy = new LinkedHashMap<>();

                                    requestUnitsLatLongsCopy.addAll(requestUnitsLatLongs);
                                    requestUnitsCopy.addAll(requestUnits);
                                    addressesCallbacksCopy.putAll(staticAddressesCallbacks);

                                    // Cleared while the task is still running, when isDone is
                                    // still false, so a resolveAddress call from this point on
                                    // schedules a fresh flush instead of having its request
                                    // stranded.
                                    scheduleTask = null;

                                    staticAddressesCallbacks.clear();
                                    requestUnitsLatLongs.clear();
                                    requestUnits.clear();
                                    // requestAddresses is also synchronized on the class, and this
                                    // thread already holds that lock, so the call does not block.
                                    requestAddresses(requestUnitsLatLongsCopy, requestUnitsCopy,
                                            addressesCallbacksCopy);
                                }
                                return true;
                            }
                        }, 500, TimeUnit.MILLISECONDS);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Index i of unitsPositions, units and the geocoder's response array all describe the same
     * request; every later step relies on this alignment.
     */
    private synchronized static void requestAddresses(final List<LatLng> unitsPositions,
                                                      final List<Unit> units,
                                                      final LinkedHashMap<LatLng,
                                                              List<AddressCallback>>
                                                              addressesCallbacks) {
        final List<AddressPosition> positions = new ArrayList<>();
        for (LatLng latLng : unitsPositions) {
            positions.add(new AddressPosition(latLng));
        }
        Gis.getLocations(Session.getInstance().getGson().toJson(positions),
                new ResponseHandler() {
                    @Override
                    public void onSuccess(String response) {
                        final JsonElement addressesResponse =
                                Session.getInstance().getJsonParser().parse(response);
                        User user = Session.getInstance().getCurrUser();
                        // Zone mode is used only when there is a user and the custom property
                        // parses to 1; if the property is missing, the default "0" keeps plain
                        // addresses.
                        boolean isInZones = user != null
                                && Integer.valueOf(user.getCustomProperty(Constants.MOBILE_GEOFENCES_INSTEAD_ADDRESS, "0")) == 1;

                        if (isInZones) {
                            final ZonesByPointCallback zonesByPointCallback = new
                                    ZonesByPointCallback() {
                                        @Override
                                        void onZonesResolved(
                                                final Map<LatLng, List<AddressUtils.Zone>>
                                                        zonesByPoints,
                                                Map<Long, List<AddressUtils.Zone>>
                                                        notResolvedZones) {
                                            // Zones still lacking names are fetched first, so the
                                            // published text includes their names where the server
                                            // returns them.
                                            if (notResolvedZones.size() > 0) {
                                                resolveZonesNames(notResolvedZones, new Callback() {
                                                    @Override
                                                    public void onComplete() {
                                                        publishAddressesResults(unitsPositions,
                                                                zonesByPoints, addressesCallbacks,
                                                                units, addressesResponse);
                                                    }
                                                });
                                            } else
                                                publishAddressesResults(unitsPositions,
                                                        zonesByPoints, addressesCallbacks, units,
                                                        addressesResponse);
                                        }
                                    };
                            // Resource ids are searched only on first use or after
                            // cleanAddressesCache, and are then reused for every later batch.
                            if (resourceZoneIds == null) {

                                getResources(new Callback() {
                                    @Override
                                    public void onComplete() {
                                        getZonesByPoint(unitsPositions, resourceZoneIds,
                                                zonesByPointCallback);
                                    }
                                });
                            } else
                                getZonesByPoint(unitsPositions, resourceZoneIds,
                                        zonesByPointCallback);
                        } else {
                            publishAddressesResults(unitsPositions, null, addressesCallbacks,
                                    units, addressesResponse);
                        }
                    }
                });
    }

    private static synchronized void resolveZonesNames(Map<Long, List<Zone>> notResolvedZones,
                                                       final Callback completeCallback) {
        // One get_zone_data call per resource, each listing the unnamed zone ids for that
        // resource, all sent in a single batch.
        RemoteHttpClient.getInstance().startBatch();
        for (Map.Entry<Long, List<Zone>> entry : notResolvedZones.entrySet()) {
            JsonObject params = new JsonObject();
            params.addProperty("itemId", entry.getKey());
            JsonArray col = new JsonArray();
            List<Zone> zones = entry.getValue();
            for (Zone zone : zones) {
                col.add(new JsonPrimitive(zone.zoneId));
            }
            params.add("col", col);
            params.addProperty("flags", 0x00000001 + 0x00000010);
            RemoteHttpClient.getInstance().remoteCall("resource/get_zone_data", params, new
                    ResponseHandler() {
                        @Override
                        public void onSuccess(String response) {
                            super.onSuccess(response);
                            JsonElement jsonElement = Session.getInstance().getJsonParser().parse
                                    (response);
                            if (jsonElement.isJsonArray()) {
                                for (JsonElement zoneJson : jsonElement.getAsJsonArray()) {
                                    // Entries missing any of the five keys are skipped, and their
                                    // zones keep a null name.
                                    if (zoneJson.isJsonObject() && zoneJson.getAsJsonObject().has
                                            ("id") && zoneJson.getAsJsonObject().has("rid") &&
                                            zoneJson.getAsJsonObject().has("n") &&
                                            zoneJson.getAsJsonObject().has("ar") && zoneJson
                                            .getAsJsonObject().has("c")) {
                                        // getZone returns the shared instance, so setting its
                                        // fields here also updates the zones already listed for
                                        // each point.
                                        Zone zone = getZone(zoneJson.getAsJsonObject().get("rid")
                                                .getAsLong(), zoneJson.getAsJsonObject().get("id")
                                                .getAsLong());
                                        zone.name = zoneJson.getAsJsonObject().get("n")
                                                .getAsString();
                                        zone.color = zoneJson.getAsJsonObject().get("c")
                                                .getAsInt();
                                        zone.area = zoneJson.getAsJsonObject().get("ar")
                                                .getAsDouble();
                                    }
                                }
                            }
                        }

                        @Override
                        public void onFailure(int errorCode, Throwable throwableError) {
                            super.onFailure(errorCode, throwableError);
                        }
                    });
        }
        // Completion fires on both success and failure, so publishing always goes ahead; on
        // failure, unnamed zones are shown as a dot with no text.
        RemoteHttpClient.getInstance().finishBatch(new ResponseHandler() {
            @Override
            public void onSuccess(String response) {
                super.onSuccess(response);
                completeCallback.onComplete();
            }

            @Override
            public void onFailure(int errorCode, Throwable throwableError) {
                super.onFailure(errorCode, throwableError);
                completeCallback.onComplete();
            }
        });
    }

    /**
     * The method that helps to resolve zones by point and resources.
     *
     * @param unitsPositions The list of latitudes and longitudes of units.
     * @param resZoneIds     The identifiers of resource zones.
     * @param zonesCallback  The callback that determines if list of zones was received.
     */
    private static synchronized void getZonesByPoint(final List<LatLng> unitsPositions,
                                                     JsonObject resZoneIds, final ZonesByPointCallback
                                                             zonesCallback) {
        // One get_zones_by_point call per position in one batch; the batch response is expected as
        // an array whose element i answers position i.
        RemoteHttpClient.getInstance().startBatch();
        for (LatLng latLng : unitsPositions) {
            JsonObject params = new JsonObject();
            JsonObject spec = new JsonObject();
            params.add("spec", spec);
            // Every request carries the same object, with each resource id as a key mapped to an
            // empty array, as built by getResources.
            spec.add("zoneId", resZoneIds);
            spec.addProperty("lat", latLng.latitude);
            spec.addProperty("lon", latLng.longitude);
            RemoteHttpClient.getInstance().remoteCall("resource/get_zones_by_point", params, new
                    ResponseHandler() {

            });
        }
        RemoteHttpClient.getInstance().finishBatch(new ResponseHandler(zonesCallback) {
            @Override
            public void onSuccess(String response) {
                Map<LatLng, List<Zone>> zonesByPoints = new HashMap<>();
                Map<Long, List<Zone>> notResolvedZones = new HashMap<>();
                JsonElement result = Session.getInstance().getJsonParser().parse(response);
                if (result.isJsonArray()) {
                    for (int i = 0; i < result.getAsJsonArray().size(); i++) {
                        JsonElement element = result.getAsJsonArray().get(i);
                        // A non-object or empty result leaves that position out of zonesByPoints,
                        // and publishAddressesResults then falls back to the plain address.
                        if (element.isJsonObject() && element.getAsJsonObject().entrySet().size
                                () > 0) {
                            List<Zone> resourceZonesList = new ArrayList<>();
                            for (Map.Entry<String, JsonElement> resourceEntry : element
                                    .getAsJsonObject().entrySet()) {
                                JsonElement resourceZones = resourceEntry.getValue();
                                if (resourceZones.isJsonArray()) {
                                    for (JsonElement zoneId : resourceZones.getAsJsonArray()) {
                                        if (zoneId.isJsonPrimitive()) {
                                            // Keys of each result object are resource ids as
                                            // strings; a zone found at several points is added to
                                            // notResolvedZones once for each point.
                                            Zone zone = getZone(Long.valueOf(resourceEntry
                                                    .getKey()), zoneId.getAsLong());
                                            resourceZonesList.add(zone);
                                            if (zone.name == null) {
                                                List<Zone> zones = notResolvedZones.get(zone
                                                        .resId);
                                                if (zones == null)
                                                    zones = new ArrayList<>();
                                                zones.add(zone);
                                                notResolvedZones.put(zone.resId, zones);
                                            }
                                        }
                                    }
                                }
                            }
                            zonesByPoints.put(unitsPositions.get(i), resourceZonesList);
                        }
                    }
                }
                // The caller's callback runs before the base handler's onSuccess.
                zonesCallback.onZonesResolved(zonesByPoints, notResolvedZones);
                super.onSuccess(response);
            }

            @Override
            public void onFailure(int errorCode, Throwable throwableError) {
                super.onFailure(errorCode, throwableError);
                // Without zones, the plain addresses are still published.
                zonesCallback.onZonesResolved(new HashMap<LatLng, List<Zone>>(),
                        new HashMap<Long, List<Zone>>());
            }
        });
    }

    /**
     * Searches all resource items (name mask "*") and records each id with an empty zone list.
     * resCallback is invoked only from onSuccessSearch, and resourceZoneIds is assigned just
     * before it.
     */
    private static void getResources(final Callback resCallback) {
        SearchSpec searchSpec = new SearchSpec();
        searchSpec.setItemsType(Item.ItemType.avl_resource);
        searchSpec.setPropName("sys_name");
        searchSpec.setPropValueMask("*");
        searchSpec.setSortType("sys_name");
        Session.getInstance().searchItems(searchSpec, 1, Item.dataFlag.base.getValue(),
                0, Integer.MAX_VALUE, new SearchResponseHandler() {
                    @Override
                    public void onSuccessSearch(Item... items) {
                        super.onSuccessSearch(items);
                        resourceZoneIds = new JsonObject();
                        for (Item item : items) {
                            // Only items of type Resource are kept, even though the search asked
                            // for resources, so non-resource items never enter the map.
                            if (item instanceof Resource) {
                                resourceZoneIds.add(String.valueOf(item.getId()), new JsonArray());
                            }
                        }
                        resCallback.onComplete();
                    }
                });
    }

    /**
     * Runs under monitor so that callbacks and cache writes from overlapping batches do not
     * interleave. For each index, every callback stored for that position is called with
     * units.get(i); two units at point P therefore call each of P's callbacks twice, once per
     * unit.
     */
    private static void publishAddressesResults(List<LatLng> unitsPositions, Map<LatLng, List<Zone>> zonesByPoints, LinkedHashMap<LatLng, List<AddressCallback>> addressesCallbacks, List<Unit> units, JsonElement resp) {
        synchronized (monitor) {
            for (int i = 0; i < unitsPositions.size(); i++) {
                LatLng position = unitsPositions.get(i);
                List<AddressCallback> callbacks = addressesCallbacks.get(position);
                List<Zone> zones = null;
                if (zonesByPoints != null)
                    zones = zonesByPoints.get(position);
                Spanned addresses;
                // With no zones, or when zone mode is off, the geocoder's entry i is used as plain
                // text.
                if (zones == null || zones.size() == 0)
                    addresses = new SpannedString(resp.getAsJsonArray().get(i).getAsString());
                else
                    addresses = getAddressByZones(zones);
                for (AddressCallback callback : callbacks) {
                    callback.onAddressResolved(position, units.get(i), addresses);
                }
                // Both caches are filled from a zone-mode flush, so a later withoutZone request
                // for this point is answered from cache.
                addressesWithZonesCache.put(position, addresses);
                addressesWithoutZonesCache.put(position, resp.getAsJsonArray().get(i)
                        .getAsString());
            }
        }
    }

    /**
     * Builds the zone text by sorting the list in place by ascending area, so the smallest zone
     * comes first.
     */
    private static Spanned getAddressByZones(List<Zone> zones) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        Collections.sort(zones, new Comparator<Zone>() {
            @Override
            public int compare(Zone lhs, Zone rhs) {
                return lhs.area < rhs.area ? -1 : (lhs.area > rhs.area ? 1 : 0);
            }
        });
        for (int i = 0; i < zones.size(); i++) {
            Zone zone = zones.get(i);
            if (i != 0)
                builder.append(", ");
            ShapeDrawable drawable = new ShapeDrawable(new OvalShape());
            // Forces full opacity whatever alpha the stored colour has; for example 0x00FF0000
            // becomes opaque red 0xFFFF0000.
            drawable.getPaint().setColor(zone.color | 0xff000000);
            // 10 dp converted to pixels with the system density; at density 2.0 the dot is 20 px
            // square.
            int size = (int) (10 * Resources.getSystem().getDisplayMetrics().density);
            drawable.setBounds(0, 0, size, size);
            ImageSpan imageSpan = new ImageSpan(drawable, DynamicDrawableSpan
                    .ALIGN_BASELINE);
            builder.append(" ");
            // The image span replaces the single space just appended, drawing the dot in place of
            // that character before the zone name.
            builder.setSpan(imageSpan, builder.length() - 1, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // A zone whose name could not be fetched shows its dot alone.
            if (zone.name != null)
                builder.append(zone.name);
        }
        return builder;
    }

    /**
     * Clears both LRU caches and both UI maps, and nulls resourceZoneIds so resources are searched
     * again on the next zone lookup. zonesCache is left as it is, so zone names already fetched
     * are kept.
     */
    public static void cleanAddressesCache() {
        addressesWithZonesCache.evictAll();
        UiAddressesCache.clear();
        unitPreviousAddresses.clear();
        addressesWithoutZonesCache.evictAll();
        resourceZoneIds = null;
    }
}
