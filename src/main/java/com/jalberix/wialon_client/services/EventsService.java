/*
 * Keeps per-unit trip state and ignition status current by polling the Wialon events API on a
 * background timer. startUpdatingUnitsStates schedules requestUnitsStates, which either registers
 * every session unit for trip and ignition detection through events/update_units or, once
 * registered, polls events/check_updates. Parsed results are written into the state and ignition
 * maps through posts to a main-thread Handler, and the registered EventServiceHandler is then
 * notified on that same thread. Ignition sensor ids learned from responses feed back into the next
 * registration; a hash of the sensor-id map detects when they change. The timer keeps running
 * until stopUpdatingUnitsStates or destroy is called.
 */
package com.jalberix.wialon_client.services;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.jalberix.wialon_client.model.UnitState;
import com.jalberix.wialon_client.utils.MemoryCache;
import com.wialon.core.Session;
import com.wialon.item.Unit;
import com.wialon.remote.RemoteHttpClient;
import com.wialon.remote.handlers.ResponseHandler;

import java.lang.reflect.Type;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class EventsService {

    private EventServiceHandler mEventServiceHandler;
    private Map<Long, UnitState> mUnitsStates = new HashMap<>();
    private Map<Long, Boolean> mUnitsIgnitions = new HashMap<>();
    /**
     * Unit id to ignition sensor id, filled from check_updates responses and sent as each unit's
     * ignition detector on the next registration.
     */
    private Map<Long, Long> mUnitsIgnitionSensorIds = new HashMap<>();
    /**
     * Hash of mUnitsIgnitionSensorIds.toString() taken when the last registration was sent; a
     * mismatch means the sensor ids changed and the units must be registered again.
     */
    private long mUnitsIgnitionSensorIdsHash;
    private Handler mUIHandler;
    private Timer mTimer;

    private static final int INIT_UNIT_STATES_INTERVAL_MILLIS = 15000;
    private static final int UPDATE_UNIT_STATES_INTERVAL_MILLIS = 10000;
    /**
     * Period used when the timer is scheduled. A successful registration switches it to 10 s, but
     * a running timer keeps its old period until startUpdatingUnitsStates schedules a new one.
     */
    private int mUpdateInterval = INIT_UNIT_STATES_INTERVAL_MILLIS;

    public EventsService() {
        mUnitsIgnitionSensorIdsHash = mUnitsIgnitionSensorIds.toString().hashCode();
        mUIHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * One Handler runs its posts in order, so this callback runs after any map writes that
     * checkUpdates posted before it.
     */
    private void fireEventServiceHandler() {
        if (mUIHandler != null) {
            mUIHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Read when the post runs, so a stop or destroy in between suppresses the
                    // call.
                    if (mEventServiceHandler != null) {
                        mEventServiceHandler.onUnitStatesChanged();
                    }
                }
            });
        }
    }

    /**
     * Returns the live map, not a copy; entries are put into it on the main thread.
     */
    public Map<Long, UnitState> getUnitsStates() {
        return mUnitsStates;
    }

    public Map<Long, Boolean> getUnitsIgnitions() {
        return mUnitsIgnitions;
    }

    public void startUpdatingUnitsStates(EventServiceHandler eventServiceHandler, int delayMillis) {
        // Cancels any earlier timer first, so two timers never poll at once.
        stopUpdatingUnitsStates();
        mEventServiceHandler = eventServiceHandler;
        mTimer = new Timer();
        // Runs on the Timer's own thread: the first tick comes after delayMillis, then one every
        // mUpdateInterval ms as read now, e.g. 15000 before the first successful registration.
        mTimer.scheduleAtFixedRate(
                new TimerTask() {
                    @Override
                    public void run() {
                        requestUnitsStates();
                    }
                },
                delayMillis,
                mUpdateInterval
        );
    }

    public void stopUpdatingUnitsStates() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        mEventServiceHandler = null;
    }

    /**
     * Registers units when either result map is still empty or the sensor-id map changed since the
     * last registration; otherwise it just polls. E.g. once a response maps unit 5 to sensor 3,
     * the map's text goes from "{}" to "{5=3}", its hash no longer matches, and the next tick
     * registers unit 5 with ignition 3. If no unit ever reports ignition, mUnitsIgnitions stays
     * empty and every tick registers again.
     */
    private void requestUnitsStates() {
        try {
            if (mUnitsStates.size() == 0 || mUnitsIgnitions.size() == 0 ||
                    mUnitsIgnitionSensorIds.toString().hashCode() != mUnitsIgnitionSensorIdsHash) {
                setUpdateUnits();
            } else {
                checkUpdates();
            }
        } catch (ConcurrentModificationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when the session has no units. Otherwise it sends one "add" request listing
     * each unit with trip detection 0 and its known ignition sensor id, or 0 if none is known.
     */
    public void setUpdateUnits() {
        Collection<Unit> units = Session.getInstance().getItems(Unit.class);
        if (units != null && units.size() > 0) {
            RemoteHttpClient client = RemoteHttpClient.getInstance();
            JsonObject params = new JsonObject();
            JsonArray unitsArray = new JsonArray();
            params.addProperty("mode", "add");
            synchronized (units) {
                for (Unit unit : units) {
                    JsonObject unitObject = new JsonObject();
                    JsonObject detectObject = new JsonObject();
                    detectObject.addProperty("trips", 0);
                    detectObject.addProperty("ignition", mUnitsIgnitionSensorIds.get(unit.getId()) != null ? mUnitsIgnitionSensorIds.get(unit.getId()) : 0);
                    unitObject.addProperty("id", unit.getId());
                    unitObject.add("detect", detectObject);
                    unitsArray.add(unitObject);
                }
            }
            params.add("units", unitsArray);
            // The hash is taken before the reply arrives, so sensor ids learned after this point
            // still count as a change.
            mUnitsIgnitionSensorIdsHash = mUnitsIgnitionSensorIds.toString().hashCode();
            client.remoteCall("events/update_units",
                    Session.getInstance().getGson().toJson(params),
                    new ResponseHandler() {
                        @Override
                        public void onSuccess(String response) {
                            // After a successful registration the poll runs at once instead of
                            // waiting for the next tick.
                            mUpdateInterval = UPDATE_UNIT_STATES_INTERVAL_MILLIS;
                            checkUpdates();
                        }
                    });
        }
    }

    public void checkUpdates() {
        RemoteHttpClient client = RemoteHttpClient.getInstance();
        JsonObject params = new JsonObject();
        params.addProperty("measure", MemoryCache.userMeasure);
        params.addProperty("lang", Locale.getDefault().getLanguage());
        params.addProperty("detalization", "0x27");
        client.remoteCall("events/check_updates",
                Session.getInstance().getGson().toJson(params),
                new ResponseHandler() {
                    @Override
                    public void onSuccess(String response) {

                        // The response is read as an object keyed by unit id, each value an array
                        // of events that carry either a "trips" or an "ignition" object.
                        JsonElement element = Session.getInstance().getJsonParser().parse(response);
                        if (element.isJsonObject()) {
                            JsonObject jsonObject = element.getAsJsonObject();
                            for (Map.Entry<String, JsonElement> entry : jsonObject.entrySet()) {
                                final Long unitId = Long.valueOf(entry.getKey());
                                if (entry.getValue().isJsonArray()) {
                                    JsonArray jsonArray = entry.getValue().getAsJsonArray();
                                    for (int i = 0; i < jsonArray.size(); i++) {
                                        if (jsonArray.get(i).isJsonObject()) {
                                            JsonObject event = jsonArray.get(i).getAsJsonObject();
                                            if (event.has("trips") && event.get("trips").isJsonObject()) {
                                                final UnitState unitState = getUnitState(event.get("trips").getAsJsonObject());
                                                // A trip state with no from point, or with from.t
                                                // equal to 0, is dropped, and the unit keeps its
                                                // previous state.
                                                if (unitState.from != null && unitState.from.t != 0) {
                                                    mUIHandler.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            mUnitsStates.put(unitId, unitState);
                                                        }
                                                    });
                                                }
                                            } else if (event.has("ignition") && event.get("ignition").isJsonObject()) {
                                                final Boolean unitIgnition = getUnitIgnition(unitId, event.get("ignition").getAsJsonObject());
                                                if (unitIgnition != null) {
                                                    mUIHandler.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            mUnitsIgnitions.put(unitId, unitIgnition);
                                                        }
                                                    });
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Fires after every successful response, including one that is not an
                        // object or changes nothing.
                        fireEventServiceHandler();

                    }
                });
    }

    private UnitState getUnitState(JsonObject tripsObject) {
        Type type = new TypeToken<UnitState>() {
        }.getType();
        return Session.getInstance().getGson().fromJson(tripsObject, type);
    }

    /**
     * Takes the first sensor entry that has a "value": it records that sensor as the unit's
     * ignition sensor and returns true for a nonzero integer value and false for 0. When the value
     * equals the constant -348201.3876 it returns null, which leaves the stored ignition
     * unchanged. A null sensor entry removes the unit's ignition and sensor id, which changes the
     * sensor-id hash and so causes a new registration. Returns null when no entry has a value.
     */
    private Boolean getUnitIgnition(Long unitId, JsonObject ignitionObject) {
        for (Map.Entry<String, JsonElement> sensorEntry : ignitionObject.entrySet()) {
            if (sensorEntry.getValue().isJsonObject() && sensorEntry.getValue().getAsJsonObject().has("value")) {
                mUnitsIgnitionSensorIds.put(unitId, Long.valueOf(sensorEntry.getKey()));
                return sensorEntry.getValue().getAsJsonObject().get("value").getAsDouble() == -348201.3876 ? null
                        : sensorEntry.getValue().getAsJsonObject().get("value").getAsInt() != 0;
            } else if (sensorEntry.getValue().isJsonNull()) {
                mUnitsIgnitions.remove(unitId);
                mUnitsIgnitionSensorIds.remove(unitId);
            }
        }
        return null;
    }

    /**
     * Unlike stopUpdatingUnitsStates, this also discards queued main-thread posts and empties all
     * three maps, so a later start begins by registering units again.
     */
    public void destroy() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if (mUIHandler != null) {
            mUIHandler.removeCallbacksAndMessages(null);
        }
        if (mUnitsStates != null) {
            mUnitsStates.clear();
        }
        if (mUnitsIgnitions != null) {
            mUnitsIgnitions.clear();
        }
        if (mUnitsIgnitionSensorIds != null) {
            mUnitsIgnitionSensorIds.clear();
        }
        mEventServiceHandler = null;
    }
}
