/*
 * Builds and refreshes the sensor rows of a unit's info list from a unit/get_events reply. update
 * sends a request for the ignition, sensors and lls event kinds and parses the reply in the HTTP
 * callback. It then posts a Runnable to the handler, which rebuilds the rows through
 * initSensorsGroup when a full reply was requested and writes each row's summary through
 * extractAndSetValueForSensors. The mInit flag and the static sensor-list hash decide whether a
 * request asks for changes only. Once mInit is set, requests go out only while the sensors group
 * is expanded.
 */
package com.jalberix.wialon_client.ui.fragments.unit.infosections;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalberix.wialon_client.Constants;
import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.ui.adapters.UnitInfoAdapter.Child;
import com.jalberix.wialon_client.ui.adapters.UnitInfoAdapter.Group;
import com.jalberix.wialon_client.ui.fragments.unit.UnitInfoFragment;
import com.jalberix.wialon_client.utils.MemoryCache;
import com.wialon.core.Session;
import com.wialon.item.Unit;
import com.wialon.messages.UnitData;
import com.wialon.remote.RemoteHttpClient;
import com.wialon.remote.handlers.ResponseHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SensorsInfoSection extends InfoSection {

    /**
     * Hash of the unit's sensor property list as last sent. It is static, so every instance of
     * this class reads and writes the same value. A request asks for changes only when the current
     * list hashes to this value.
     */
    private static int mUnitSensorsHash = 0;

    /**
     * Set only after a reply has been applied to an existing sensors group. Until then, every
     * update of a unit with sensors clears the group's rows and asks for a full reply.
     */
    private boolean mInit;

    protected SensorsInfoSection(long flag, String title, Enum... events) {
        super(flag, title, events);
    }

    /**
     * Collects the ids of sensors whose entry holds a nonzero from.t; for example
     * {"3":{"from":{"t":0}},"5":{"from":{"t":42}}} gives [5]. An entry without that path, or with
     * a non-numeric key, throws inside the try and is printed and skipped, so one bad entry does
     * not drop the others.
     */
    private List<Long> getSensorsKeys(JsonObject sensorValues) {
        List<Long> sensorsKeys = new ArrayList<Long>();
        if (sensorValues != null) {
            for (Map.Entry<String, JsonElement> entry : sensorValues.entrySet()) {
                try {
                    if (entry.getValue().getAsJsonObject().get("from").getAsJsonObject().get("t").getAsLong() != 0) {
                        sensorsKeys.add(Long.valueOf(entry.getKey()));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return sensorsKeys;
    }

    /**
     * Takes every key as an id, whatever its value holds. A key that is not a decimal number makes
     * Long.valueOf throw out of this method. Null input gives an empty list.
     */
    private List<Long> getIgnitionsKeys(JsonObject ignitionValues) {
        List<Long> ignitionKeys = new ArrayList<Long>();
        if (ignitionValues != null) {
            for (Map.Entry<String, JsonElement> entry : ignitionValues.entrySet()) {
                ignitionKeys.add(Long.valueOf(entry.getKey()));
            }
        }
        return ignitionKeys;
    }

    /**
     * Same rule as getIgnitionsKeys, applied to the lls part of the reply.
     */
    private List<Long> getLlsKeys(JsonObject llsValues) {
        List<Long> llsKeys = new ArrayList<Long>();
        if (llsValues != null) {
            for (Map.Entry<String, JsonElement> entry : llsValues.entrySet()) {
                llsKeys.add(Long.valueOf(entry.getKey()));
            }
        }
        return llsKeys;
    }

    @Override
    public void update(final Context context, final Unit unit, UnitData.Position position,
                       final List<Group> data, final Handler handler) {
        // A unit with no sensor properties (null or empty) gets no request, and its group is left
        // as it is.
        Collection<String> sensors = unit.getSensorPlugin().getProperties();
        if (sensors != null && sensors.size() > 0) {
            // After the first applied reply, polling stops while the group is collapsed, so hidden
            // rows cost no network call.
            if (mInit) {
                boolean sensorsGroupExpanded = false;
                for (Group group : data) {
                    // 256 is the id of the sensors group
                    if (group.getId() == Constants.UNIT_INFO_SENSORS && group.isExpanded()) {
                        sensorsGroupExpanded = true;
                        break;
                    }
                }
                if (!sensorsGroupExpanded) {
                    return;
                }
            } else {
                // Before the first applied reply, old rows are dropped and the hash is seeded. The
                // request below is still a full one, because mInit is false.
                Group group = getGroupById(data, false);
                group.updateChildren(new ArrayList<Child>());
                mUnitSensorsHash = sensors.toString().hashCode();
            }
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("itemId", unit.getId());
            jsonObject.addProperty("eventType", "ignition,sensors,lls");
            jsonObject.addProperty("ivalType", 0);
            jsonObject.addProperty("ivalFrom", 0);
            jsonObject.addProperty("ivalTo", 0);
            jsonObject.addProperty("lang", Locale.getDefault().getLanguage());
            jsonObject.addProperty("detalization", "0x27");
            jsonObject.addProperty("measure", MemoryCache.userMeasure);
            // Changes only when a reply was applied before and the sensor list hashes the same as
            // last time. A changed list, say one with a sensor added, forces a full reply so the
            // rows are rebuilt. The new hash is then stored for the next call.
            final boolean diffOnly = mInit && sensors.toString().hashCode() == mUnitSensorsHash;
            jsonObject.addProperty("diffOnly", diffOnly ? 1 : 0);
            mUnitSensorsHash = sensors.toString().hashCode();
            RemoteHttpClient.getInstance().remoteCall("unit/get_events", jsonObject.toString(),
                    new ResponseHandler() {

                        @Override
                        public void onSuccess(String response) {
                            // Empty replies, and replies where none of the three parts is a JSON
                            // object, are dropped without posting anything, so mInit stays
                            // unchanged.
                            if (!TextUtils.isEmpty(response)) {
                                JsonElement responseJson = Session.getInstance().getJsonParser()
                                        .parse(response);
                                if (responseJson != null && responseJson.isJsonObject()) {
                                    JsonObject responseObject = responseJson.getAsJsonObject();
                                    if ((responseObject.has("ignition") &&
                                            responseObject.get("ignition").isJsonObject())
                                            || (responseObject.has("sensors")
                                            && responseObject.get("sensors").isJsonObject())
                                            || (responseObject.has("lls")
                                            && responseObject.get("lls").isJsonObject())) {
                                        JsonObject _ignitionValues = null;
                                        JsonObject _sensorValues = null;
                                        JsonObject _llsValues = null;
                                        // Each part is read on its own. A missing part makes get
                                        // return null and the call throw, which leaves that part
                                        // null while the others are still used.
                                        try {
                                            _ignitionValues = responseObject.get("ignition")
                                                    .getAsJsonObject();
                                        } catch (Exception e) {
                                        }
                                        try {
                                            _sensorValues = responseObject.get("sensors")
                                                    .getAsJsonObject();
                                        } catch (Exception e) {
                                        }
                                        try {
                                            _llsValues = responseObject.get("lls")
                                                    .getAsJsonObject();
                                        } catch (Exception e) {
                                        }
                                        // Copies into final locals so the Runnable can capture
                                        // them. The group list is changed only inside that
                                        // Runnable, on the handler's thread.
                                        final JsonObject ignitionValues = _ignitionValues;
                                        final JsonObject sensorValues = _sensorValues;
                                        final JsonObject llsValues = _llsValues;
                                        handler.post(new Runnable() {

                                            @Override
                                            public void run() {
                                                // Rows must exist before values are set;
                                                // extractAndSetValueForSensors fills in only
                                                // children it can find by id. A changes-only
                                                // reply keeps the rows already built.
                                                if (!diffOnly) {
                                                    initSensorsGroup(unit, data,
                                                            getSensorsKeys(sensorValues),
                                                            getIgnitionsKeys(ignitionValues),
                                                            getLlsKeys(llsValues));
                                                }
                                                Group sensorsGroup = null;
                                                for (Group group : data) {
                                                    if (group.getId() == Constants.UNIT_INFO_SENSORS) {
                                                        sensorsGroup = group;
                                                        break;
                                                    }
                                                }
                                                // With no sensors group in the list, no message is
                                                // sent and mInit stays false, so the next update
                                                // asks for a full reply again.
                                                if (sensorsGroup != null) {
                                                    // Parts are applied lls first, then ignition, then
                                                    // sensors, so when one id appears in several parts
                                                    // the sensors value is the one kept.
                                                    if (llsValues != null) {
                                                        extractAndSetValueForSensors(context,
                                                                sensorsGroup, llsValues);
                                                    }
                                                    if (ignitionValues != null) {
                                                        extractAndSetValueForSensors(context,
                                                                sensorsGroup, ignitionValues);
                                                    }
                                                    if (sensorValues != null) {
                                                        extractAndSetValueForSensors(context,
                                                                sensorsGroup, sensorValues);
                                                    }
                                                    // Tells the fragment to redraw once all summaries
                                                    // are written.
                                                    handler.sendEmptyMessage(UnitInfoFragment.DATA_UPDATED);
                                                    mInit = true;
                                                }
                                            }
                                        });
                                    }
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Writes a summary into each row whose id matches a key of the given part; keys without a row
     * are ignored. For an entry {"value":"12.5","format":{"value":"12.5 V"}} the summary becomes
     * "12.5 V". With no format.value it becomes the localized unknown text.
     */
    private void extractAndSetValueForSensors(Context context, Group sensorsGroup,
                                              JsonObject sensors) {
        String unknownValue = context.getString(R.string.unknown);
        for (Map.Entry<String, JsonElement> entry : sensors.entrySet()) {
            Child sensor = sensorsGroup.getChildById(Long.valueOf(entry.getKey()));
            if (sensor != null) {
                String value = null;
                try {
                    if (entry.getValue().isJsonObject()
                            && entry.getValue().getAsJsonObject().has("value")
                            && entry.getValue().getAsJsonObject().get("value").isJsonPrimitive()) {
                        value = entry.getValue().getAsJsonObject().get("value").getAsString();
                    }
                    String format = null;
                    if (entry.getValue().isJsonObject()
                            && entry.getValue().getAsJsonObject().has("format")
                            && entry.getValue().getAsJsonObject().get("format").isJsonObject()
                            && entry.getValue().getAsJsonObject().get("format").getAsJsonObject().has("value")
                            && entry.getValue().getAsJsonObject().get("format").getAsJsonObject().get("value").isJsonPrimitive()) {
                        format = entry.getValue().getAsJsonObject().get("format").getAsJsonObject()
                                .get("value").getAsString();
                    }
                    // -348201.3876 marks a reading with no known value
                    if (format == null || value != null && value.matches("-?[\\d.]+")
                            && Double.valueOf(value) == -348201.3876) {
                        format = unknownValue;
                    }
                    sensor.setSummary(format);
                } catch (Exception e) {
                    try {
                        sensor.setSummary(entry.getValue().toString());
                    } catch (Exception ex) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the rows from the unit's sensor properties, each a JSON string with n, id, t, m and
     * a nested JSON string c holding the configuration. A sensor becomes a row only if its
     * configuration does not set appear_in_popup to false and its id is among the keys from the
     * reply. Sensors with no reported data are therefore left out.
     */
    private void initSensorsGroup(Unit unit, List<Group> data, List<Long> sensorsKeys,
                                  List<Long> ignitionsKeys, List<Long> llsKeys) {
        Collection<String> sensors = unit.getSensorPlugin().getProperties();
        if (sensors != null && sensors.size() > 0) {
            List<Child> newSensors = new ArrayList<Child>();
            JsonParser parser = Session.getInstance().getJsonParser();
            for (String sensor : sensors) {
                try {
                    JsonElement sensorJson = parser.parse(sensor);
                    if (sensorJson != null && sensorJson.isJsonObject()) {
                        JsonObject sensorObject = sensorJson.getAsJsonObject();
                        if (sensorObject.has("n") && sensorObject.has("id")
                                && sensorObject.has("t") && sensorObject.has("c")
                                && sensorObject.get("c").isJsonPrimitive()) {
                            JsonObject sensorConfiguration = null;
                            boolean isSensorVisible = true;
                            // If c is not valid JSON or lacks appear_in_popup, the exception is
                            // printed and the sensor stays visible. A configuration that did parse
                            // is still used for pos and ci below.
                            try {
                                sensorConfiguration = Session.getInstance().getJsonParser().parse(
                                        sensorObject.get("c").getAsString()).getAsJsonObject();
                                isSensorVisible = sensorConfiguration.get("appear_in_popup")
                                        .getAsBoolean();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            long childId = sensorJson.getAsJsonObject().get("id").getAsLong();
                            if (isSensorVisible && (sensorsKeys.contains(childId)
                                    || ignitionsKeys.contains(childId) || llsKeys.contains(childId))) {
                                Child child = new Child(childId,
                                        sensorJson.getAsJsonObject().get("n").getAsString(), "");
                                child.setType(sensorObject.get("t").getAsString());
                                // m is read without a has check, so a sensor without it throws
                                // here, is caught by the outer catch and gets no row.
                                child.setMetric(sensorObject.get("m").getAsString());
                                if (sensorConfiguration != null && sensorConfiguration.has("pos")
                                        && sensorConfiguration.get("pos").isJsonPrimitive()) {
                                    child.setPos(sensorConfiguration.get("pos").getAsInt());
                                }
                                if (sensorConfiguration != null && sensorConfiguration.has("ci")
                                        && sensorConfiguration.get("ci").isJsonObject()) {
                                    child.setCustomData(sensorConfiguration.get("ci").getAsJsonObject());
                                }
                                newSensors.add(child);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // When no sensor qualifies, the group keeps whatever rows it already had.
            if (newSensors != null && newSensors.size() > 0) {
                final Group group = getGroupById(data, false);
                Collections.sort(newSensors, new Comparator<Child>() {

                    @Override
                    public int compare(Child lhs, Child rhs) {
                        // Sorts by ascending pos, so a row with pos 2 comes before one with pos 5.
                        return lhs.getPos() - rhs.getPos();
                    }
                });
                group.updateChildren(newSensors);
            }
        }
    }
}
