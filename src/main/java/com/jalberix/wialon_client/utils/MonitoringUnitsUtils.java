/*
 * Stores and reads the current user's monitored unit lists as custom properties of the user held
 * by the Wialon session. There are two lists, one for hosting mode and one for mobile mode, and a
 * separate mode property decides which one getMonitoringUnitsArray reads. Writes go through
 * User.updateCustomProperty with handlers that only defer to ResponseHandler's own behaviour, so
 * callers are never told whether a write succeeded. Reads strip quotes from the stored text and
 * parse it into a Gson JsonArray. Methods that look up the session user do nothing, or return
 * null, when there is none.
 */
package com.jalberix.wialon_client.utils;

import com.google.gson.JsonArray;
import com.jalberix.wialon_client.Constants;
import com.google.gson.JsonElement;
import com.wialon.core.Session;
import com.wialon.item.User;
import com.wialon.remote.handlers.ResponseHandler;

import java.util.List;

public class MonitoringUnitsUtils {

    //updates property with monitoring units ids
    public static void updateMonitoringUnitsUsersProperty(String unitIds) {
        User user = Session.getInstance().getCurrUser();
        if (user != null) {
            // The outcome is seen only by this handler, and it adds nothing to the base class, so
            // a failed write goes unnoticed here.
            user.updateCustomProperty(Constants.MONITORING_HOSTING_UNITS_PROPERTY, unitIds, new ResponseHandler() {
                @Override
                public void onSuccess(String responseBody) {
                    super.onSuccess(responseBody);
                }

                @Override
                public void onFailure(int errorCode, Throwable error) {
                    super.onFailure(errorCode, error);
                }
            });
        }
    }

    /**
     * Works like the one-argument form but writes to the given property name;
     * getMonitoringUnitsArray uses it to store the mobile list.
     */
    public static void updateMonitoringUnitsUsersProperty(String unitIds, String monitoringProperty) {
        User user = Session.getInstance().getCurrUser();
        if (user != null) {
            user.updateCustomProperty(monitoringProperty, unitIds, new ResponseHandler() {
                @Override
                public void onSuccess(String responseBody) {
                    super.onSuccess(responseBody);
                }

                @Override
                public void onFailure(int errorCode, Throwable error) {
                    super.onFailure(errorCode, error);
                }
            });
        }
    }


    /**
     * getMonitoringUnitsArray compares this value with the hosting mode constant, and any other
     * value selects the mobile list.
     */
    public static void updateMonitoringMode(String monitoringMode) {
        User user = Session.getInstance().getCurrUser();
        if (user != null) {
            user.updateCustomProperty(Constants.MONITORING_MODE_PROPERTY, monitoringMode, new ResponseHandler() {
                @Override
                public void onSuccess(String responseBody) {
                    super.onSuccess(responseBody);
                }

                @Override
                public void onFailure(int errorCode, Throwable error) {
                    super.onFailure(errorCode, error);
                }
            });
        }
    }


    /**
     * Serializes the ids with the session's Gson, so a list holding 12 and 34 is stored as the
     * text [12,34].
     */
    public static void updateMonitoringUnitsUsersProperty(List<Long> unitIds) {
        updateMonitoringUnitsUsersProperty(Session.getInstance().getGson().toJson(unitIds));
    }

    public static void updateMonitoringUnitsUsersProperty(List<Long> unitIds, String monitoringModeProperty) {
        updateMonitoringUnitsUsersProperty(Session.getInstance().getGson().toJson(unitIds), monitoringModeProperty);
    }

    public static JsonArray getMonitoringUnitsByProperty(User user, String property) {
        JsonArray monitoringUnitsArray = null;

        // A null default lets an unset property be told apart from one that is stored.
        String monitoringUnits = user.getCustomProperty(property, null);

        if (monitoringUnits == null) {
             if(property.equals("1")){
                 monitoringUnitsArray = new JsonArray();
             }
        }
        else{
            monitoringUnitsArray = getMonitoringJsonArray(monitoringUnits);
        }


        return monitoringUnitsArray;
    }

    public static JsonArray getMonitoringJsonArray(String monitoringUnits){
        try {
            //replace quotes in string [\"1\",\"2\",...] for converting to array
            monitoringUnits = monitoringUnits.replaceAll("\"", "");

            // A parse error is caught below and becomes a null result, and so does valid JSON that
            // is not an array, such as a bare number.
            JsonElement je = Session.getInstance().getJsonParser().parse(monitoringUnits);
            if (je.isJsonArray()) {
                return je.getAsJsonArray();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public static JsonArray getMonitoringUnitsArray() {
        JsonArray monitoringUnitsArray = null;
        User user = Session.getInstance().getCurrUser();

        if (user != null) {

            // monitoring mode "1" -> load monu units
            // else load m_monu; if it is missing, take monu and store it as m_monu

             String mCurrentMonitoringMode = user.getCustomProperty(Constants.MONITORING_MODE_PROPERTY, Constants.MONITORING_MODE_MOBILE);

             if(mCurrentMonitoringMode.equals(Constants.MONITORING_MODE_HOSTING)){
                 monitoringUnitsArray  = getMonitoringUnitsByProperty(user, Constants.MONITORING_HOSTING_UNITS_PROPERTY);
             }
            else{
                 monitoringUnitsArray = getMonitoringUnitsByProperty(user, Constants.MONITORING_MOBILE_UNITS_PROPERTY);

                 if (monitoringUnitsArray == null) {
                     monitoringUnitsArray = getMonitoringUnitsByProperty(user, Constants.MONITORING_HOSTING_UNITS_PROPERTY);

                     // After this copy, later calls find a mobile list and skip the fallback. The
                     // copy is the hosting list, or the text [] when that list is also absent.
                     // Even so, this call can still return null.
                     String value = monitoringUnitsArray ==  null ? new JsonArray().toString() : monitoringUnitsArray.toString();
                     updateMonitoringUnitsUsersProperty(value, Constants.MONITORING_MOBILE_UNITS_PROPERTY);
                 }
             }

        }

        return monitoringUnitsArray;
    }
}
