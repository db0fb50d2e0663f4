// Stand-in for Google Play services (a host program on a device; the map is a renderer, absent here): called members only.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

/**
 * Registration answers an id made from the package and the sender ids; delivery is the host's
 * part (a broadcast of com.google.android.c2dm.intent.RECEIVE with the message extras).
 */
public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context.getApplicationContext() != null ? context.getApplicationContext() : context);
    }

    /**
     * No network call is made in this stub: the id comes from the package and sender ids alone, so
     * repeated calls give the same id, while the library asks the server for one.
     */
    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IOException("INVALID_SENDER");
        }
        String key = context.getPackageName() + ":" + String.join(",", senderIds);
        return "APA91-" + UUID.nameUUIDFromBytes(key.getBytes("UTF-8"));
    }

    /** Null unless the intent is a GCM receive; a plain message has no message_type extra. */
    public String getMessageType(Intent intent) {
        if (intent == null || !"com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
            return null;
        }
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }
}
