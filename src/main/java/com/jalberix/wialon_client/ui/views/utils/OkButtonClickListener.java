/*
 * When the OK button is pressed, finds the current user's mobile-apps plugin properties that
 * describe this app on this device and deletes them in one server batch, then runs an optional
 * follow-up. Each property string is parsed as JSON by getPropertyId, which returns its id only
 * when the name, the "as.appid" value and the "as.device" value all match the values built in
 * onPressed. Matching deletions are queued between startBatch and finishBatch. The follow-up
 * runnable runs on the UI thread only after the batch reports success, so the context passed in
 * must be an Activity.
 */
package com.jalberix.wialon_client.ui.views.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.support.annotation.Nullable;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.ui.fragments.dialogs.OkCancelDialogFragment;
import com.wialon.core.Session;
import com.wialon.item.User;
import com.wialon.remote.RemoteHttpClient;
import com.wialon.remote.handlers.ResponseHandler;

/**
 * Dialog button listener that is used to delete mobile application plugin property.
 */
public class OkButtonClickListener implements OkCancelDialogFragment.BtnListener {
    /**
     * Used for the app name, the package id and, in the batch callback, as the Activity whose UI
     * thread runs the follow-up.
     */
    private Context context;
    private Runnable runnable;

    /**
     * Constructor.
     * @param context The context.
     * @param runnable The post request.
     */
    public OkButtonClickListener(Context context, @Nullable Runnable runnable) {
        this.context = context;
        this.runnable = runnable;
    }
    @Override
    public void onPressed() {
        // Nothing is sent and the runnable never runs when there is no user or the user has no
        // mobile-apps plugin.
        User currentUser = Session.getInstance().getCurrUser();
        if (currentUser != null && currentUser.getMobileAppsPlugin() != null) {
            String currentAppName = context.getString(R.string.app_name);
            String currentAppId = context.getPackageName();
            // The device label must be built exactly as stored in the property, e.g. manufacturer
            // "acme" and model "X1" give "Acme X1"; any other spelling makes every match fail.
            String currentDevice = Character.toUpperCase(Build.MANUFACTURER.charAt(0)) +
                    Build.MANUFACTURER.substring(1) + " " + Build.MODEL;
            RemoteHttpClient.getInstance().startBatch();
            for (String property : currentUser.getMobileAppsPlugin().getProperties()) {
                long propertyId = getPropertyId(property, currentAppName, currentAppId,
                        currentDevice);
                // -1 is getPropertyId's answer for a property that is malformed or belongs to
                // another app or device, so only exact matches are deleted.
                if (propertyId != -1) {
                    currentUser.getMobileAppsPlugin().deleteProperty(propertyId, new
                            ResponseHandler() {
                    }, false);
                }
            }
            // Only onSuccess is overridden here, so the runnable runs only on the success path of
            // the whole batch.
            RemoteHttpClient.getInstance().finishBatch(new
                    ResponseHandler() {
                        @Override
                        public void onSuccess(String response) {
                            super.onSuccess(response);
                            // The cast throws ClassCastException if the context is not an
                            // Activity.
                            synchronized (context) {
                                ((Activity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (runnable != null) {
                                            runnable.run();
                                        }
                                    }
                                });
                            }
                        }
                    });
        }
    }
    /**
     * Returns the property's "id" on a full match. Returns -1 if the JSON is not an object, lacks
     * one of the values, or if any of the three values differs.
     */
    private long getPropertyId(String property, String currentAppName, String currentAppId,
                               String currentDevice) {
        JsonParser parser = Session.getInstance().getJsonParser();
        JsonElement je = parser.parse(property);
        // The instanceof test on "as" guards the getAsJsonObject calls that follow, which would
        // throw if "as" were missing or not an object.
        if (je.isJsonObject() && je.getAsJsonObject().has("n") && je.getAsJsonObject().has("id")
                && je.getAsJsonObject().get("as") instanceof JsonObject
                && je.getAsJsonObject().getAsJsonObject("as").has("appid")
                && je.getAsJsonObject().getAsJsonObject("as").has("device")) {
            JsonObject jo = je.getAsJsonObject();
            String propAppName = jo.get("n").getAsString();
            JsonObject asJo = jo.getAsJsonObject("as");
            String propAppId = asJo.get("appid").getAsString();
            String propDevice = asJo.get("device").getAsString();
            if (currentAppName.equals(propAppName) &&
                    currentAppId.equals(propAppId) &&
                    currentDevice.equals(propDevice)) {
                return jo.get("id").getAsLong();
            }
        }
        return -1L;
    }
}
