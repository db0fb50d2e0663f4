package com.jalberix.wialon_client.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalberix.wialon_client.R;
import com.wialon.core.Session;
import com.wialon.item.User;
import com.wialon.remote.handlers.ResponseHandler;

import java.io.IOException;
import java.util.Collection;

public class PushUtils {

    //Shared preference keys for the stored GCM registration
    public static final String PROPERTY_REG_ID = "property_reg_id";
    private static final String PROPERTY_APP_VERSION = "property_app_version";

    private static final String GCM_PREFERENCES_KEY = "gcm_preferences_key";

    //Action code used to start play service availability check
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    //tag for creating push intent
    public static final String EXTRA_MESSAGE = "message";

    /*REGISTRATION IS VALID ONLY IF IT WAS STORED FOR THE CURRENT APP VERSION*/
    public static boolean isRegistrationIdValid(Context ctx){

        // The id counts as valid only if it was stored under the current versionCode. An app
        // update therefore forces a new registration.
        SharedPreferences prefs = getGCMPreferences(ctx);
        // Nothing stored yet yields MIN_VALUE, which never equals a real version code.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(ctx);

        if (registeredVersion == currentVersion) {
            return true;
        } else {
            return false;
        }
    }

    //gets register id from shared prefs
    public static String getRegistrationId(Context ctx){
        // Returns an empty string when no id has been stored.
        return getGCMPreferences(ctx).getString(PROPERTY_REG_ID,"");
    }

    /**
     * Registers the application with GCM servers asynchronously.
     * <p>
     * Stores the registration ID and the app versionCode in the application's
     * shared preferences.
     */
    public static void registerInBackground(final Context context, final ResponseHandler callback) {
        // register() blocks on the network, so it runs on a new thread. The callback is invoked on
        // that thread, not the UI thread. Only IOException is reported, with error code 6.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
                    String regid = gcm.register("YOUR_GCM_SENDER_ID");

                    //Persist the regID
                    storeRegistrationId(context, regid);
                    // The id is persisted before the callback runs, so getRegistrationId already
                    // returns it there.
                    callback.onSuccess(regid);

                } catch (IOException ex) {
                    ex.printStackTrace();
                    callback.onFailure(6, ex);
                }
            }
        }).start();
    }

    //Persist the regID together with the current app version
    private static void storeRegistrationId(Context context, String regid){
        // The version code is saved with the id so isRegistrationIdValid can detect upgrades.
        // commit() writes synchronously, and its result is ignored.
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regid);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }


    //gets user app json object by uid
    public static JsonObject getUserApp(User user, String uid){
        // Each property is a JSON string; the first object whose "uid" equals uid is returned.
        // Returns null when nothing matches or there are no properties.
        Collection<String> userApps = user.getMobileAppsPlugin().getProperties();

        if(userApps != null){
            for(String ua : userApps){
                JsonElement je = Session.getInstance().getJsonParser().parse(ua);

                if(je != null){
                    if(je.isJsonObject() && je.getAsJsonObject().has("uid")){
                        String uAppUid = je.getAsJsonObject().get("uid").getAsString();

                        if(uAppUid != null && uAppUid.equals(uid)){
                            return je.getAsJsonObject();
                        }
                    }
                }
            }
        }

        return null;
    }

    /*REPLACES THE OLD REGISTRATION ID OF THE USER'S PUSH APP WITH THE NEW ONE*/
    public static void updateUserPushAppIfNeeded(String oldUid, String newUid){
        User user = Session.getInstance().getCurrUser();
        if(user != null){
            // Only an existing entry with oldUid is rewritten; if none is found, nothing is sent.
            JsonObject app = getUserApp(user, oldUid);
            if(app != null){
                app.addProperty("uid", newUid);
                user.getMobileAppsPlugin().updateProperty(app.toString(), new ResponseHandler() {
                    @Override
                    public void onFailure(int errorCode, Throwable error) {
                        super.onFailure(errorCode, error);
                    }

                });
            }
        }
    }

    public static void addPushAppToWialonUser(Context ctx, String uid){
        User user = Session.getInstance().getCurrUser();
        if(user != null){


            // An entry already holding this uid is reused as is. Otherwise a new one is built with
            // n, uid, as and cp.
            JsonObject app = getUserApp(user, uid);

            if(app == null){
                app = new JsonObject();
                app.addProperty("n", ctx.getString(R.string.app_name));
                app.addProperty("uid", uid);

                final JsonObject as = new JsonObject();
                //generate android app storing data
                as.addProperty("appid", ctx.getPackageName());
                as.addProperty("type", "gcm");

                // Capitalizes the manufacturer: "samsung" with model "X1" gives "Samsung X1". This
                // must match the format built in hasSameUsers.
                String device = Character.toUpperCase(Build.MANUFACTURER.charAt(0)) + Build.MANUFACTURER.substring(1);

                as.addProperty("device", device + " " + Build.MODEL);


                //generate wialon-specific data
                JsonObject cp = new JsonObject();
                cp.addProperty("un", user.getName());
                cp.addProperty("ui", user.getId());
                // Same hash as getCurrentServerHashCode for a non-null base URL.
                cp.addProperty("uh", Session.getInstance().getBaseUrl().hashCode());

                app.add("as", as);
                app.add("cp", cp);
            }

            /*
            * in case if current app already exists in storage (has an id)
            * need to update it
            * */
            ResponseHandler responseHandler = new ResponseHandler() {
                @Override
                public void onFailure(int errorCode, Throwable error) {
                    super.onFailure(errorCode, error);
                }

                @Override
                public void onSuccess(String responseBody) {
                    super.onSuccess(responseBody);
                }
            };

            // An entry built above never has "id", so it is always created. Only an entry read
            // back from the plugin can be updated.
            if (app.has("id")) {
                user.getMobileAppsPlugin().updateProperty(app.toString(), responseHandler);
            }
            else {
                user.getMobileAppsPlugin().createProperty(app.toString(), responseHandler);
            }
        }
    }

    //check existed users
    public static boolean hasSameUsers(Context context){
        // True if any registered app of the user has the same name, package and device string; uid
        // is not compared. False with no user or no plugin.
        User currentUser = Session.getInstance().getCurrUser();

        final String expectedAppName = context.getString(R.string.app_name) ;
        final String expectedAppId = context.getPackageName();
        // Must stay formatted as in addPushAppToWialonUser, or matching fails.
        String device = Character.toUpperCase(Build.MANUFACTURER.charAt(0)) + Build.MANUFACTURER.substring(1);
        final String expectedDevice = device + " " + Build.MODEL;

        //traverse through all registered instances of current user.
        if(currentUser != null && currentUser.getMobileAppsPlugin() !=null
                && currentUser.getMobileAppsPlugin().getProperties() != null) {
            for (String appInstance : currentUser.getMobileAppsPlugin().getProperties()) {
                if(isSameUser(appInstance, expectedAppName, expectedAppId, expectedDevice))
                    return true;
            }
        }
        return false;
    }


    //check if expected is same with appInstance
    private static boolean isSameUser(String appInstance,String expectedAppName, String expectedAppId,String expectedDevice){
        JsonParser jsonParser = Session.getInstance().getJsonParser();
        JsonElement je = jsonParser.parse(appInstance);
        //check if JSON is valid and holds the three values
        if (je.isJsonObject() && je.getAsJsonObject().has("n")
                && je.getAsJsonObject().get("as") instanceof JsonObject
                && je.getAsJsonObject().getAsJsonObject("as").has("appid")
                && je.getAsJsonObject().getAsJsonObject("as").has("device")) {
            JsonObject jo = je.getAsJsonObject();
            String appName = jo.get("n").getAsString();
            JsonObject asJo = jo.getAsJsonObject("as");
            String appId = asJo.get("appid").getAsString();
            String device = asJo.get("device").getAsString();

            if (expectedAppName.equals(appName)
                    && expectedAppId.equals(appId)
                    && expectedDevice.equals(device)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    public static boolean checkPlayServices(Activity activity){
        // Returns true only on SUCCESS. For a recoverable error it shows the resolution dialog and
        // still returns false.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, activity,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                return false;
            }
            return false;
        }
        return true;
    }

    //returns shared preferences, which used to store reg id
    private static SharedPreferences getGCMPreferences(Context ctx){
        return ctx.getSharedPreferences(GCM_PREFERENCES_KEY, Context.MODE_PRIVATE);
    }


    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    public static int getCurrentServerHashCode(){
        // Returns 0 when there is no base URL, otherwise the value stored as "uh".
        if(Session.getInstance().getBaseUrl() != null) {
            return Session.getInstance().getBaseUrl().hashCode();
        }else return 0;
    }
}
