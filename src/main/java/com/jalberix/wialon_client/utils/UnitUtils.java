/*
 * Helpers that turn data attached to the session's current unit and user into values the UI can
 * show: a WSDK version check, translated sensor units, the sorted list of commands the user may
 * run, a geofence map layer built from user custom properties, speed and distance conversions by
 * the user's measure setting, driver or trailer contacts parsed from JSON, and the colour of a
 * link span. Most methods read shared state from the Session singleton or MemoryCache instead of
 * taking it as an argument. createGeofencesLayer reads user properties, turns them into a
 * resource-to-zones map through the private parsers, and passes the result to the renderer.
 */
package com.jalberix.wialon_client.utils;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.text.Spanned;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.model.Command;
import com.jalberix.wialon_client.ui.fragments.unit.UnitInfoFragment;
import com.jalberix.wialon_client.ui.views.utils.ColoredURLSpan;
import com.wialon.core.Session;
import com.wialon.extra.ZonesSpec;
import com.wialon.item.Item;
import com.wialon.item.Unit;
import com.wialon.remote.handlers.LayerResponseHandler;
import com.wialon.remote.handlers.ResponseHandler;
import com.wialon.render.Layer;
import com.wialon.render.Renderer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Class that provide methods for work with current Unit object
 */

public class UnitUtils {

    public static boolean isWsdkVersionOld(String wsdkVersionStr) {
        if (wsdkVersionStr == null) {
            return false;
        }
        // Stays true (old) unless the major part beats the minimum, or the major part matches it
        // and the minor part is above it. For example "2.0" gives false, "1.51" gives false and
        // "1.50" gives true.
        boolean result = true;

        String[] min = {"1", "50"};
        String[] wsdkVersionArr = wsdkVersionStr.split("\\.");
        //false if current version of WSDK is above min version
        if (wsdkVersionArr.length != 0) {
            if (Integer.parseInt(wsdkVersionArr[0]) > Integer.parseInt(min[0])) {
                result = false;    //new WSDK
            } else if ((Integer.parseInt(wsdkVersionArr[0]) >= Integer.parseInt(min[0])) &&
                    (Integer.parseInt(min[1]) < Integer.parseInt(wsdkVersionArr[1]))) {
                result = false;    //new WSDK version
            }
        }
        return result;
    }

    public static String getTranslatedSensorMeasure(String sensorMeasure, Context context) {
        String translatedSensorMeasure = null;
        // The two resource arrays are parallel: the position of the measure in sensor_constants
        // picks the string resource at the same position in sensor_values.
        String[] sensorMeasureTransletArray = context.getResources().getStringArray(R.array.sensor_constants);
        TypedArray ta = context.getResources().obtainTypedArray(R.array.sensor_values);
        for (int i = 0; i < sensorMeasureTransletArray.length; i++) {
            if (sensorMeasureTransletArray[i].equals(sensorMeasure)) {
                // A match past the end of sensor_values stops the search without a translation, so
                // the original measure is returned.
                if (i < ta.length()) {
                    translatedSensorMeasure = context.getResources().getString(ta.getResourceId(i, 0));
                }
                break;
            }
        }
        // Recycled on every path, whether or not a match was found, because a TypedArray must be
        // handed back once it has been read.
        ta.recycle();
        if (translatedSensorMeasure != null) {
            return translatedSensorMeasure;
        } else
            return sensorMeasure;
    }

    /**
     * Method that returns the commands the current user may execute on the unit, sorted by name
     *
     * @param unit - Current Unit object
     * @return List of available @link Command objects for current Unit
     * and current user
     */
    public static List<Command> getAvailableCommands(Unit unit) {
        List<Command> commands = new ArrayList<>();

        if (unit != null) {
            // Unit-level gate: unless the executeCommands bit is set in the user's access mask,
            // the result is an empty list whatever the unit holds.
            boolean hasPermissionForExecution = (unit.getUserAccess() & Unit.accessFlag.executeCommands.getValue())
                    == Unit.accessFlag.executeCommands.getValue();

            if (hasPermissionForExecution && unit.getCommands() != null && unit.getCommands().size() > 0) {
                for (int i = 0; i < unit.getCommands().size(); i++) {
                    Command comm = null;
                    String commName = "";
                    boolean userHasAccessToCommand = false;

                    // Commands arrive either as JSON strings or as already decoded maps, and each
                    // form is read with the same n, c, t, a and p keys.
                    if (unit.getCommands().get(i) instanceof String) {
                        String commandStringRepresentation = unit.getCommands().get(i).toString();

                        JsonElement commandJson = Session.getInstance().getJsonParser().parse(commandStringRepresentation);
                        // A string entry missing any of the five keys leaves comm null and is
                        // dropped without an error.
                        if (commandJson != null && commandJson.isJsonObject() && commandJson.getAsJsonObject().has("n") && commandJson.getAsJsonObject().has("t")
                                && commandJson.getAsJsonObject().has("c") && commandJson.getAsJsonObject().has("a") && commandJson.getAsJsonObject().has("p")) {
                            JsonObject commJsonObject = commandJson.getAsJsonObject();
                            commName = commJsonObject.get("n").getAsString();
                            long commandAccess = commJsonObject.get("a").getAsLong();
                            // Every bit of the command's own access mask must also be set in the
                            // user's mask. For example user 0x13 and command 0x11 give 0x11, so
                            // access is granted; command 0x04 gives 0, so it is refused.
                            if ((unit.getUserAccess() & commandAccess) == commandAccess) {
                                userHasAccessToCommand = true;
                            } else {
                                userHasAccessToCommand = false;
                            }

                            comm = new Command(commName, commJsonObject.get("c").getAsString(), commJsonObject.get("t").getAsString(), commandAccess,
                                    commJsonObject.get("p").getAsString());

                        }
                    } else if (unit.getCommands().get(i) instanceof Map) {
                        Map commMap = (Map) unit.getCommands().get(i);
                        commName = commMap.get("n").toString();
                        // The value is parsed through Double because a decoded map may hold the
                        // number in decimal form, such as "4.0", which becomes 4.
                        long commandAccess = Double.valueOf(commMap.get("a").toString()).longValue();
                        if ((unit.getUserAccess() & commandAccess) == commandAccess) {
                            userHasAccessToCommand = true;
                        } else {
                            userHasAccessToCommand = false;
                        }
                        comm = new Command(commName, commMap.get("c").toString(), commMap.get("t").toString(),
                                commandAccess,
                                commMap.get("p").toString());
                    }

                    //skip commands which name started from __app__
                    if (comm != null) {
                        // Commands whose names start with "__app__" are never listed, even when
                        // the user has access to them.
                        if (!commName.startsWith("__app__") && userHasAccessToCommand) {
                            commands.add(comm);
                        }
                    }
                }
            }
        }
        if (commands.size() > 0) {

            Collections.sort(commands, new Comparator<Command>() {
                @Override
                public int compare(Command lhs, Command rhs) {
                    // Sorted by name ignoring case, so "reboot" comes before "Status".
                    return String.CASE_INSENSITIVE_ORDER.compare(lhs.getName(), rhs.getName());
                }
            });

        }
        return commands;
    }

    /**
     * Method that create layer based on Zones(Geofence) list defined in current user custom property
     *
     * @param handler - response handler that will be called if creation of layer will finished
     */

    public static void createGeofencesLayer(final ResponseHandler handler) {
        // Returns without calling the handler when there is no current user or renderer, so
        // callers get no callback in that case.
        if (Session.getInstance().getCurrUser() == null || Session.getInstance().getRenderer() == null) {
            return;
        }
        // The two defaults make missing properties parse as an empty array and an empty object,
        // which still pass the type check below.
        JsonElement responseJsonArray = Session.getInstance().getJsonParser().parse(Session.getInstance().getCurrUser().getCustomProperty("zlst", "[]"));
        JsonElement responseJsonObject = Session.getInstance().getJsonParser().parse(Session.getInstance().getCurrUser().getCustomProperty("znsvlist", "{}"));

        //properties has been read success
        if (responseJsonArray.isJsonArray() && responseJsonObject.isJsonObject()) {
            Map<Long, List<Long>> mapZones = new HashMap<>();
            parseZnsvlist(mapZones, responseJsonObject.getAsJsonObject());
            // znsvlist takes precedence; zlst is read only when znsvlist produced no zones and its
            // object has no entries at all.
            if (mapZones.isEmpty() && responseJsonObject.getAsJsonObject().entrySet().size() == 0) {
                parseZlst(mapZones, responseJsonArray.getAsJsonArray());
            }

            List<ZonesSpec> zonesSpecs = new ArrayList<>();
            // Builds one ZonesSpec per resource, each carrying all of that resource's zone ids.
            for (Map.Entry<Long, List<Long>> entry : mapZones.entrySet()) {
                long resId = entry.getKey();
                long[] zoneIds = new long[entry.getValue().size()];
                for (int i = 0; i < zoneIds.length; i++) {
                    zoneIds[i] = entry.getValue().get(i);

                }

                zonesSpecs.add(new ZonesSpec.Builder().resourceId(resId).zoneId(zoneIds).build());
            }

            // Label flags come from "znsn", which defaults to the renderLabels value and must hold
            // an integer string.
            int flags = Integer.valueOf(Session.getInstance().getCurrUser().getCustomProperty("znsn", String.valueOf(Renderer.zonesFlag.renderLabels.getValue())));
            // Any "zlg" value other than "0" adds bit 2 to the flags.
            flags |= Session.getInstance().getCurrUser().getCustomProperty("zlg", "0").equals("0") ? 0 : 2;

            Session.getInstance().getRenderer().createZonesLayer("layerName", zonesSpecs.toArray(new ZonesSpec[zonesSpecs.size()]), flags, new LayerResponseHandler() {
                @Override
                public void onSuccessLayer(Layer layer) {
                    super.onSuccessLayer(layer);
                    if (handler != null) {
                        // The handler is called with an empty string only from onSuccessLayer.
                        handler.onSuccess("");
                    }
                }
            });
        }
    }

    private static void parseZlst(Map<Long, List<Long>> mapZones, JsonArray jsonArray) {
        for (int i = 0; i < jsonArray.size(); i++) {
            // Only primitive entries containing "_" are read, since each must have the
            // resource_zone form.
            if (jsonArray.get(i).isJsonPrimitive()) {
                if (jsonArray.get(i).getAsString().contains("_")) {
                    parseGeofenceValue(jsonArray.get(i).getAsString(), mapZones);
                }
            }
        }
    }

    private static void parseZnsvlist(Map<Long, List<Long>> mapZones, JsonObject jo) {
        if (!jo.has("e")) {
            return;
        }
        // Only the keys of the "e" object matter; each key is a resource_zone pair and its value
        // is ignored.
        JsonObject eObj = jo.getAsJsonObject("e");
        Set<Map.Entry<String, JsonElement>> set = eObj.entrySet();

        for (Map.Entry<String, JsonElement> entry : set) {
            parseGeofenceValue(entry.getKey(), mapZones);
        }
    }

    private static void parseGeofenceValue(String value, Map<Long, List<Long>> mapZones) {
        // Splits "12_34" into resource 12 and zone 34, then appends the zone to that resource's
        // list, creating the list on first use; duplicates are kept.
        String[] ids = value.split("_");
        final Long resourceId = Long.valueOf((ids[0]));
        final Long zoneId = Long.valueOf((ids[1]));
        if (mapZones.containsKey(resourceId)) {
            mapZones.get(resourceId).add(zoneId);
        } else {
            mapZones.put(resourceId, new ArrayList<Long>() {{
                add(zoneId);
            }});
        }
    }


    public static String getFormattedSpeed(int currSpeed, Resources res) {
        StringBuilder speedTxtSb = new StringBuilder();
        int measureUser = getUserMeasure();
        // SI and the "lat" setting both show km/h unchanged; any other setting converts to mph, so
        // 100 becomes round(62.137) = 62 mph.
        if (measureUser == Item.measureUnitsType.si.getValue() || measureUser == Item.measureUnitsType.lat.getValue()) {
            speedTxtSb.append(currSpeed);
            speedTxtSb.append(" ").append(res.getString(R.string.km_h));
        } else {
            speedTxtSb.append(Math.round(currSpeed * 0.62137));
            speedTxtSb.append(" ").append(res.getString(R.string.mph));
        }
        return speedTxtSb.toString();
    }

    public static int getUserMeasure() {
        return MemoryCache.userMeasure;
    }

    public static String getNotificationNameFromParams(String param) {
        JsonElement elem = new JsonParser().parse(param);
        // Returns "" when the parameters are not a JSON object or have no "nf" key.
        return elem.isJsonObject() && elem.getAsJsonObject().has("nf") ? elem.getAsJsonObject().get("nf").getAsString() : "";
    }

    public static long convertKmToMiles(long km) {
        // The cast truncates: 10 km gives 6.2137, which becomes 6 miles.
        return (long) (km * 0.62137);
    }

    public static long convertMilesToKm(long miles) {
        // The cast truncates: 10 miles gives 16.09, which becomes 16 km.
        return (long) (miles * 1.609344);
    }

    public static List<UnitInfoFragment.DriverTrailerEntity> parseDriverTrailerInfo(final String json) {
        List<UnitInfoFragment.DriverTrailerEntity> entities = new ArrayList<>();
        // An empty string yields an empty list; otherwise the root must be a JSON object, and only
        // its array-valued entries are read.
        if (!json.isEmpty()) {
            JsonElement rootJson = Session.getInstance().getJsonParser().parse(json);

            Set<Map.Entry<String, JsonElement>> entrySet = rootJson.getAsJsonObject().entrySet();
            for (Map.Entry<String, JsonElement> entry : entrySet) {
                if (entry.getValue().isJsonArray()) {
                    JsonArray jsonArray = entry.getValue().getAsJsonArray();
                    for (JsonElement je : jsonArray) {
                        JsonObject jo = je.getAsJsonObject();

                        String name = "", phone = "";

                        if (jo.has("nm")) {
                            name = jo.get("nm").getAsString();
                        }
                        if (jo.has("ph")) {
                            phone = jo.get("ph").getAsString();
                        }

                        // Entries missing both "nm" and "ph", or holding empty values for both,
                        // are skipped; one of the two is enough to keep the entry.
                        if (phone.isEmpty() && name.isEmpty()) {
                            continue;
                        }
                        entities.add(new UnitInfoFragment.DriverTrailerEntity(name, phone));
                    }
                }
            }
        }

        return entities;
    }

    public static int getTextColor(TextView textView) {
        int color = 0x0;
        try {
            if (textView != null) {
                // Text that is not a Spanned throws ClassCastException here, which is caught below
                // so 0 is returned.
                Spanned s = (Spanned) textView.getText();
                ColoredURLSpan[] spans = s.getSpans(0, s.length(), ColoredURLSpan.class);
                if (spans.length > 0) {
                    // Only the first ColoredURLSpan is used; with no span the colour stays 0.
                    color = spans[0].getTextColor();
                }
            }
        } catch (ClassCastException e) {
            // text is not spanned, keep the default color
        }


        return color;
    }

}
