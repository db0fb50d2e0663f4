/*
 * Forwards each received broadcast to PushService by setting the intent's component and starting
 * the service through startWakefulService, which holds a wake lock until the service releases it.
 * The OK result code tells the sender the message was taken.
 */
package com.jalberix.wialon_client.receivers;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.jalberix.wialon_client.services.PushService;

/**
 * Receives GCM messages and hands them to PushService, holding a wake lock until the service
 * calls completeWakefulIntent.
 */
public class PushReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        startWakefulService(context, intent.setComponent(new ComponentName(context, PushService.class)));
        setResultCode(Activity.RESULT_OK);
    }
}
