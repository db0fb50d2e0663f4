/*
 * Relays any broadcast it receives as a RESTORE_SERVICE_STATE broadcast, flagged so that it also
 * reaches packages in the stopped state.
 */
package com.jalberix.wialon_client.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class RestoreTrackerStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent trackerIntent = new Intent("com.jalberix.wiatag.RESTORE_SERVICE_STATE");
        trackerIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        context.sendBroadcast(trackerIntent);
    }
}
