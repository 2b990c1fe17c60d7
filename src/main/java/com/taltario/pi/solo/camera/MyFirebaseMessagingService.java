/*
 * Receives Firebase Cloud Messaging messages and shows any notification payload as a system
 * notification that opens HomeActivity. On Android O and later, a high-importance channel is
 * created once before posting. On older versions, sound, vibration and priority are set on the
 * notification itself. A static 15-slot ring of title-plus-body keys, shared across the process,
 * gives each distinct message a slot. That slot's index doubles as the notification id, so a
 * repeat of the same text replaces its earlier notification instead of adding another.
 */
package com.taltario.pi.solo.camera;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.common.base.Preconditions;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.taltario.pi.solo.camera.home.HomeActivity;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = MyFirebaseMessagingService.class.getName();
    private static final String NOTIFICATION_CHANNEL_ID = "default_notification_channel";

    /**
     * Holds up to 15 keys; slots stay null until that many distinct messages have arrived.
     */
    public static String[] mPostIdArray = new String[15];
    /**
     * -1 means empty; the first insert pre-increments it to 0.
     */
    public static int mPostIdPointer = -1;

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());


        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // if current device running Android Oreo, we will put notification on channel
                createNotificationChannel(notificationManager, NOTIFICATION_CHANNEL_ID, "Announcement");
            }
            sendNotification(notificationManager, remoteMessage.getNotification());
        }
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void createNotificationChannel(NotificationManager notificationManager, String channelId, String channelName) {
        // first check if notification channel already exist
        NotificationChannel mNotificationChannel = Preconditions.checkNotNull(notificationManager).getNotificationChannel(channelId);
        // Channel settings are applied only when the channel is first created; once it exists on
        // the device, later runs leave its sound, vibration and importance unchanged.
        if (mNotificationChannel == null) {
            //create mNotificationChannel.
            mNotificationChannel = new NotificationChannel(channelId,
                    channelName,
                    NotificationManager.IMPORTANCE_HIGH);
            mNotificationChannel.setShowBadge(false);
            mNotificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            mNotificationChannel.enableVibration(true);
            // The pattern alternates off and on durations in milliseconds, starting with 100 ms of
            // silence; the trailing zeros add nothing.
            mNotificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 0, 0, 0, 0});

            AudioAttributes mAudioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build();
            mNotificationChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                    mAudioAttributes);

            notificationManager.createNotificationChannel(mNotificationChannel);
        }
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param notificationManager for getting notification manager.
     * @param notification          FCM notification payload received.
     */
    private void sendNotification(final NotificationManager notificationManager, final RemoteMessage.Notification notification) {
        // The dedupe key joins title and body, so two messages match only when both are equal; a
        // null title becomes the text "null".
        String postNumString = notification.getTitle() + "\n" + notification.getBody();
        int postIndex = containsPostId(mPostIdArray, postNumString);

        // A key that is already present keeps its old slot, and the ring does not advance.
        if (postIndex == -1) {
            // Ring wrap: with slots 0 to 14 full, the 16th distinct key overwrites slot 0, the
            // 17th overwrites slot 1, and so on.
            if (mPostIdPointer == 14) {
                mPostIdPointer = 0; // loop back to position 0
                mPostIdArray[mPostIdPointer] = postNumString;
            } else {
                mPostIdArray[++mPostIdPointer] = postNumString;
            }
        }

        Intent intent = new Intent();
        intent.setClass(this, HomeActivity.class);
        // If HomeActivity is already on top, it is reused and gets the intent through onNewIntent
        // instead of a new instance being started.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        // Request code 0 and an identical intent make every notification share one PendingIntent,
        // which FLAG_UPDATE_CURRENT keeps in place.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        String strTitle = notification.getTitle();
        String strBody = notification.getBody();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder notificationBuilder;
            // The channel id ties this notification to the channel set up in onMessageReceived,
            // which supplies its sound and vibration.
            notificationBuilder = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setLargeIcon(largeIcon)
                    .setSmallIcon(R.drawable.icn_app)
                    .setColor(Color.WHITE)
                    .setContentTitle(strTitle)
                    .setContentText(strBody)
                    .setWhen(System.currentTimeMillis())
                    .setStyle(new Notification.BigTextStyle().bigText(strBody))
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .setNumber(0)
                    .setTicker(strBody);
            // The lookup runs after the insert above, so it returns the key's slot (0 to 14), and
            // posting with that id replaces any shown notification with the same text.
            Preconditions.checkNotNull(notificationManager).notify(containsPostId(mPostIdArray, postNumString), notificationBuilder.build());
        } else {
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder notificationBuilder;
            // Below O the channel id is ignored, so priority, sound and vibration are set on the
            // notification directly.
            notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setLargeIcon(largeIcon)
                    .setSmallIcon(R.drawable.icn_app)
                    .setColor(Color.WHITE)
                    .setContentTitle(strTitle)
                    .setContentText(strBody)
                    .setWhen(System.currentTimeMillis())
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(strBody))
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setNumber(0)
                    .setTicker(strBody)
                    .setSound(defaultSoundUri)
                    .setVibrate(new long[] {0, 200});
            // Same slot-as-id lookup as in the O branch.
            Preconditions.checkNotNull(notificationManager).notify(containsPostId(mPostIdArray, postNumString), notificationBuilder.build());

        }
        Log.d(TAG, "sendNotification: " + notification.getBody());
    }

    /**
     * Linear scan that returns the first index whose entry equals strItemId, skipping null slots;
     * a null or empty array, or no match, gives -1.
     */
    private int containsPostId(String []array, String strItemId) {
        int rlt = -1;
        if (array != null && array.length > 0) {
            for (int i = 0; i < array.length; i++) {
                if (array[i] != null && array[i].equals(strItemId)) {
                    rlt = i;
                    break;
                }
            }
        }
        return rlt;
    }

}
