/*
 * Device helpers: one reads the charging state from the sticky battery broadcast, the other offers
 * the user a chooser of apps that can show or navigate to a coordinate. showMap builds one intent
 * per app that handles a geo URI, adds an explicitly targeted route intent when that action
 * resolves, and starts a chooser only if at least one intent exists.
 */
package com.jalberix.wialon_client.utils;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class Utils {
    public static boolean isCharging(Context context) {
        // Registering a null receiver returns the last sticky battery intent without subscribing
        // to later updates.
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        // Only AC and USB count as charging; any other plugged value, including the -1 default,
        // gives false.
        return (plugged == BatteryManager.BATTERY_PLUGGED_AC || plugged == BatteryManager.BATTERY_PLUGGED_USB);
    }

    public static void showMap(Context context, double lat, double lon, int z) {

        final List<Intent> targetedShareIntents = new ArrayList<Intent>();
        Uri gmmmIntentUriCurrent = Uri.parse("geo:"+lat+","+lon+"?z=" + z);

        //generic apps (with NO TARGET)
        final Intent intent = new Intent(Intent.ACTION_VIEW);//default intent to share
        intent.setData(gmmmIntentUriCurrent);
        List<ResolveInfo> resInfo=context.getPackageManager().queryIntentActivities(intent, 0);
        if(!resInfo.isEmpty()){
            for(ResolveInfo resolveInfo : resInfo){
                String packageName = resolveInfo.activityInfo.packageName;

                Intent targetedShareIntent = new Intent(Intent.ACTION_VIEW);
                // One specific maps package gets a navigation URI to the point instead of the geo
                // view URI used for every other app.
                if (TextUtils.equals(packageName, "com.google.android.apps.maps")) {
                    Uri gmmmIntentUri = Uri.parse("google.navigation:q=" + lat + "," + lon);
                    targetedShareIntent.setData(gmmmIntentUri);
                } else {
                    targetedShareIntent.setData(gmmmIntentUriCurrent);
                }

                targetedShareIntent.setPackage(packageName);
                targetedShareIntents.add(targetedShareIntent);
            }
        }

        //share intent with TARGET
        final Intent yaIntent = new Intent("ru.yandex.yandexnavi.action.BUILD_ROUTE_ON_MAP");
        yaIntent.setPackage("ru.yandex.yandexnavi");
        // Added only when some activity resolves for this action and package, so the chooser never
        // lists an intent nobody handles.
        if (yaIntent.resolveActivity(context.getPackageManager()) != null) {
            yaIntent.putExtra("lat_to", lat);
            yaIntent.putExtra("lon_to", lon);
            targetedShareIntents.add(yaIntent);

        }



        if(targetedShareIntents.size()>0) {
            // The last intent becomes the chooser's main target and the rest go in as initial
            // intents; with no intents at all, nothing is started.
            Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(targetedShareIntents.size()-1),"");

            if(targetedShareIntents.size()>0){
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Intent[targetedShareIntents.size()]));
            }
            context.startActivity(chooserIntent);
       }
    }
}
