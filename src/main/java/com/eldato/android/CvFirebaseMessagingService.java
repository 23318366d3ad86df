/*
 * Handles data-only push messages: a title or text in the payload raises a system notification
 * that opens the notification router activity, and a badge value updates the stored unread count.
 * The count lives in a static cache that is filled lazily from PreferencesStore and written back
 * to it on each change, and updateBellIcon reads it to pick an empty or a filled bell. When the
 * count moves between zero and non-zero while an activity is in front, the main activity is
 * restarted.
 */
package com.eldato.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.MenuItem;

import com.eldato.android.activity.NotificationRouterActivity;
import com.eldato.android.v2.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class CvFirebaseMessagingService extends FirebaseMessagingService {

    private static final String CHANNEL_ID = "eldato_messages";
    private static long lastUpdateTime = 0;
    /**
     * Null until first read, so getBadgeCount loads it once from preferences; setBadgeCount keeps
     * this copy and the stored one equal.
     */
    private static Integer badgeCount = null;

    public static int getBadgeCount(Context context)
    {
        if (badgeCount == null) {
            badgeCount = PreferencesStore.getInstance(context).getNotificationCount();
        }
        return badgeCount;
    }

    public static void setBadgeCount(int newCount, Context context)
    {
        badgeCount = newCount;
        PreferencesStore.getInstance(context).setNotificationCount(badgeCount);
    }

    /**
     * Does nothing for a null menu item; a count of 0 shows the outline bell, and any other count,
     * such as 3, shows the filled one.
     */
    public static void updateBellIcon(Context appContext, MenuItem bellIcon) {

        if (bellIcon != null) {
            int notificationCount = getBadgeCount(appContext);

            if (notificationCount == 0) {
                bellIcon.setIcon(appContext.getResources().getDrawable(R.drawable.bell_48));
            } else {
                bellIcon.setIcon(appContext.getResources().getDrawable(R.drawable.bell_filled_48));
            }
        }
    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.d("ELDATO-MSG", "(CvFirebaseMessagingService) From: " + remoteMessage.getFrom());

        // Only messages with a data payload and no notification payload are handled.
        if (remoteMessage.getNotification() == null && remoteMessage.getData() != null) {
            Log.d("ELDATO-MSG", "(CvFirebaseMessagingService) Data Content: " + buildDataString(remoteMessage.getData()));

            {
                String title = remoteMessage.getData().get("title");
                String notificationMessage = remoteMessage.getData().get("text");
                // A notification is shown if either field is present. A missing title falls back
                // to "Eldato" in showNotification.
                if (title != null || notificationMessage != null) {
                    showNotification(title, notificationMessage);
                }
            }

            // A badge value that is not a decimal integer makes parseInt throw, so the stored
            // count is left unchanged; any notification above has already been shown by then.
            if (remoteMessage.getData().containsKey("badge")) {
                int receivedBadgeValue = Integer.parseInt(remoteMessage.getData().get("badge"));

                Context context = getApplicationContext();

                int oldBadgeValue = getBadgeCount(context);
                // Restarts only on a change across zero: old 0 and new 4, or old 4 and new 0,
                // restart; old 2 and new 5, or equal values, do not, and nothing restarts when no
                // activity is resumed.
                if ((receivedBadgeValue == 0 || oldBadgeValue == 0) && receivedBadgeValue != oldBadgeValue && ActivityTracker.hasResumedActivity()) {
                    AndroidApplicationProvider.startMainActivity();
                }

                Log.d("ELDATO-MSG", "(CvFirebaseMessagingService) New notification count set: " + receivedBadgeValue);
                setBadgeCount(receivedBadgeValue, context);
            }
        }
    }

    /**
     * Joins every entry as key, colon, value and a newline, for the debug log only.
     */
    private String buildDataString(Map<String, String> data) {
        StringBuilder inMessage = new StringBuilder();
        for (String key : data.keySet()) {
            inMessage.append(key);
            inMessage.append(": ");
            inMessage.append(data.get(key));
            inMessage.append("\n");
        }
        return inMessage.toString();
    }

    private Uri getDefaultSoundUri() {
        return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    }

    private void showNotification(String title, String messageBody) {
        // CLEAR_TASK together with NEW_TASK makes a tap start the router in a fresh task, dropping
        // the activities already in it.
        Intent intent = new Intent(this, NotificationRouterActivity.getNotificationActivityClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across notifications;
        // FLAG_IMMUTABLE stops other apps from changing the intent.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, 0 /* Request code */, intent,
                                          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Log.d("ELDATO-MSG", "(CvFirebaseMessagingService) Sending notification.  PendingIntent class: " + ((pendingIntent == null) ? "null" : pendingIntent.getClass().getName()));

        // Auto-cancel removes the notification once it is tapped, and the default notification
        // sound plays with it.
        NotificationCompat.Builder notifyBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.bell_48)
                .setContentTitle(title == null ? "Eldato" : title)
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(getDefaultSoundUri())
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notification = notifyBuilder.build();
        // From Oreo on a notification is shown only on a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Notifications", NotificationManager.IMPORTANCE_DEFAULT));
            // The compat builder here sets no channel, so the built notification is turned back
            // into a platform builder only to add the channel id.
            notification = Notification.Builder.recoverBuilder(this, notification).setChannelId(CHANNEL_ID).build();
        }
        // The fixed id 0 means each new notification replaces the one before it rather than
        // stacking.
        notificationManager.notify(0 /* ID of notification */, notification);
    }
}
