/*
 * Handles incoming GCM intents on the IntentService worker thread. For a data message whose "msg"
 * JSON has a text field, it stores the notification in the local database. When the message
 * targets the app's active account, it then rebuilds a single status-bar notification that lists
 * that user's unread items. The account check compares the "un" user name with the account name up
 * to its first backslash. When a nonzero "uh" hash is given, it also compares that hash with the
 * hash of the account's stored server URL. Each intent ends by being passed to
 * PushReceiver.completeWakefulIntent.
 */
package com.jalberix.wialon_client.services;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalberix.internal.oauth_android.WialonAccountGeneral;
import com.jalberix.wialon_client.Constants;
import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.db.NotificationsDbHelper;
import com.jalberix.wialon_client.receivers.PushReceiver;
import com.jalberix.wialon_client.ui.MainActivity;
import com.jalberix.wialon_client.utils.LocalSettings;
import com.jalberix.wialon_client.utils.UIUtils;

public class PushService extends IntentService {
    /**
     * Sound setting value for which no custom sound is set.
     */
    private final static int NO_SOUND = 0;

    private MediaPlayer player;

    public PushService() {
        // The name passed to the superclass names the worker thread.
        super(IntentService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);

        // Intents with empty extras, and send-error or deleted types, go straight to the
        // completion call at the end.
        if (!extras.isEmpty()) {
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                // "msg" holds a JSON object: "t" - text, "cp" - user params, "p" - notification params
                String msg = extras.getString("msg", "{}");
                // A "msg" that is not a JSON object, or an object without "t", is ignored: nothing
                // is stored or shown.
                JsonElement msgElem = new JsonParser().parse(msg);
                if (msgElem.isJsonObject()) {
                    JsonObject msgJson = msgElem.getAsJsonObject();
                    if (msgJson != null && msgJson.getAsJsonObject().has("t")) {
                        String text = msgJson.get("t").getAsString();
                        // Defaults used when "cp" is absent or lacks a key: hash 0 accepts the
                        // message for any server, and a null user skips the status-bar step.
                        int serverHash = 0;
                        String userName = null;
                        Long userId = null;
                        String customParams = "";
                        JsonElement cp = msgJson.get("cp");
                        if (cp != null && cp.isJsonObject()) {
                            customParams = cp.toString();
                            if (cp.getAsJsonObject().has("un")) {
                                userName = cp.getAsJsonObject().get("un").getAsString();
                            }
                            if (cp.getAsJsonObject().has("ui")) {
                                userId = cp.getAsJsonObject().get("ui").getAsLong();
                            }
                            if (cp.getAsJsonObject().has("uh")) {
                                serverHash = cp.getAsJsonObject().get("uh").getAsInt();
                            }
                        }

                        Long unitId = null;
                        String params = "";
                        String notificationName = "";
                        // Event time in seconds; it stays at the receipt time when "p" has no
                        // "tm".
                        long time = System.currentTimeMillis() / 1000;
                        if (msgJson.has("p")) {
                            JsonElement p = msgJson.get("p");
                            if (p != null) {
                                // The raw "p" and "cp" JSON are stored as text next to the parsed
                                // fields.
                                params = p.toString();
                                if (p.isJsonObject()) {
                                    if (p.getAsJsonObject().has("nf")) {
                                        notificationName = p.getAsJsonObject().get("nf").getAsString();
                                    }
                                    if (p.getAsJsonObject().has("uid")) {
                                        unitId = p.getAsJsonObject().get("uid").getAsLong();
                                    }
                                    if (p.getAsJsonObject().has("tm")) {
                                        time = p.getAsJsonObject().get("tm").getAsLong();
                                    }
                                }
                            }
                        }

                        // Stored before any account check, so messages for other users or servers
                        // are still saved.
                        NotificationsDbHelper.getInstance(this).insertNotification(serverHash, userId, unitId, text, params, customParams, notificationName, time);


                        Account account = WialonAccountGeneral.getAppActiveAccount(this, getString(R.string.wialon_account_type));
                        if (account != null && account.name != null) {
                            String accountName = account.name;
                            // Keeps only the part before the first backslash, e.g. "ab\cd" becomes
                            // "ab", for comparison with "un".
                            if (accountName.contains("\\")) {
                                accountName = accountName.split("\\\\")[0];
                            }
                            // Without a user id there is nothing to count or to notify under.
                            if (userName != null && userId != null && accountName.equals(userName)) {
                                AccountManager accountManager = AccountManager.get(this);
                                // A hash of 0 skips the server check. Otherwise it must equal the
                                // hashCode of the server URL stored with the account.
                                if (serverHash == 0 || serverHash == accountManager.getUserData(account, WialonAccountGeneral.KEY_SERVER_URL_EXTRA).hashCode()) {
                                    updateNotification(serverHash, userId, userName);
                                }
                            }
                        }
                    }
                }
            }

        }
        PushReceiver.completeWakefulIntent(intent);
    }

    /**
     * Builds an inbox-style notification from up to 20 unread items for this user and server. It
     * shows the first item's text when collapsed and uses the unread count as its number.
     */
    private void updateNotification(int serverHash, Long userId, String userName) {
        // Gets an instance of the NotificationManager service
        NotificationManager mNotifyMgr = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        // Builds the notification and issues it.


        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra(Constants.PUSH_NOTIFICATION_SHOW, true);
        // Clears activities above an existing MainActivity, so a tap returns to it with the push
        // extra.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and updates its extras
        // each time.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
        style.setBigContentTitle(userName);

        String content = null;
        NotificationsDbHelper.Notification[] notifications = NotificationsDbHelper.getInstance(this).getUnreadNotifications(serverHash, userId, 20);
        if (notifications != null) {
            for (NotificationsDbHelper.Notification notification : notifications) {
                if (content == null) {
                    content = notification.text;
                }
                style.addLine(notification.text);
            }
        }

        style.setSummaryText(getString(R.string.app_name));

        // The count is queried separately from the list, so it can exceed the 20 lines shown.
        int unreadNotificationsCount = NotificationsDbHelper.getInstance(this).getUnreadNotificationsCount(serverHash, userId.longValue());


        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.notification_large))
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(userName)
                .setStyle(style)
                .setColor(getResources().getColor(R.color.main_white))
                .setNumber(unreadNotificationsCount)
                .setAutoCancel(true)
                .setVibrate(new long[]{300, 300})
                .setContentText(content)
                .setContentIntent(contentIntent);
        // A sound is set only when the setting is not NO_SOUND and resolves to a nonzero raw
        // resource id.
        int soundNumber = LocalSettings.getNotificationSound(this);
        if (soundNumber != NO_SOUND) {
            int res = UIUtils.getSoundRawResource(this, soundNumber);
            if (res != 0) {
                // Refers to the raw resource by its numeric id within this package.
                mBuilder.setSound(Uri.parse("android.resource://" + this.getPackageName() + "/" + res));
            }
        }

        // The user id is the notification id, so later pushes for the same user update it.
        mNotifyMgr.notify(userId.intValue(), mBuilder.build());
    }
}
