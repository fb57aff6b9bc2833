/*
 * Builds and posts Android notifications for SDK messages, and creates the default notification
 * channel. displayNotification fills a NotificationCompat.Builder kept in a field. It wires the
 * body and up to three buttons to PendingIntents from getPendingIntent, then posts through
 * buildAndDisplayNotification. When the media type is "3", it first downloads the media URL and
 * posts from the download callback, completing the optional worker completer there.
 * Package-private factory methods supply the intent, manager, download task, style and task stack
 * builder, so overriding them changes what the building steps use.
 */
package com.melvarel.sdk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.work.ListenableWorker;

class SMNotificationManager {

    static final String PROPERTY_DISPLAY_MESSAGE = "DisplayMessage";
    static final String PROPERTY_BUTTON_ID = "buttonId";
    static final String PROPERTY_NOTIFICATION_ID = "NotificationId";

    /**
     * Chosen when the private displayNotification gets a non-null channelId; both non-private
     * overloads pass null and so use DEFAULT_CHANNEL_ID.
     */
    final String SILENT_CHANNEL_ID = "SMChannel002";
    static final String DEFAULT_CHANNEL_ID = "SMChannel001";

    /**
     * A field, not a local, so the download callback can restyle and post this builder after
     * displayNotification has returned.
     */
    private NotificationCompat.Builder notifBuilder;

    Intent getIntent() {
        return new Intent();
    }

    SMManager getSMManager() {
        return SMManager.getInstance();
    }

    DownloadAsyncTask getDownloadAsyncTask(AfterDownload afterDownload) {
        return new DownloadAsyncTask(afterDownload);
    }

    NotificationCompat.BigPictureStyle getBigPictureStyle() {
        return new NotificationCompat.BigPictureStyle();
    }

    TaskStackBuilder getTaskBuilder(Context context) {
        return TaskStackBuilder.create(context);
    }

    /**
     * No completer here, so nothing is reported after an image download, and the returned callback
     * is dropped.
     */
    void displayNotification(final Context context, final NotificationMessage notifMessage, Bundle options) {
        displayNotification(context, notifMessage, options, null, null);
    }

    /**
     * Returns the download callback when an image download is started, else null; only in that
     * case does this class set the completer, to success, after the download.
     */
    AfterDownload displayNotification(final Context context, final NotificationMessage notifMessage, Bundle options, final CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer) {
        return displayNotification(context, notifMessage, options, null, completer);
    }

    private AfterDownload displayNotification(final Context context, final NotificationMessage notifMessage, Bundle options, String channelId, final CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer) {

        SMManager smManager = getSMManager();

        final Bitmap largeIcon = smManager.getNotificationLargeIcon();
        // Request code of the body PendingIntent, also logged; the notification itself is posted
        // under the message id as tag.
        final int notificationId = notifMessage.id.hashCode();

        int notificationIconColor = smManager.getNotificationIconColor();

        AfterDownload afterDownload = null;

        try {

            try {

                // Older support libraries have no channel-aware constructor
                NotificationCompat.Builder.class.getConstructor(Context.class, String.class);

                // A non-null channelId selects the silent channel, and null selects the default
                // one created by createDefaultNotificationChannel.
                if (channelId != null) {
                    notifBuilder = new NotificationCompat.Builder(context, SILENT_CHANNEL_ID);
                } else {
                    notifBuilder = new NotificationCompat.Builder(context, DEFAULT_CHANNEL_ID);
                }

            } catch (Exception ignored) {

                notifBuilder = new NotificationCompat.Builder(context);

            }

            notifBuilder.setSmallIcon(smManager.getNotificationSmallIcon());

            if (largeIcon != null) {
                notifBuilder.setLargeIcon(largeIcon);
            }

            notifBuilder.setContentTitle(notifMessage.notificationTitle);
            // BigTextStyle lets a long body expand; a finished image download replaces it with
            // BigPictureStyle.
            notifBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(notifMessage.notificationBody));
            notifBuilder.setContentText(notifMessage.notificationBody);

            if (notificationIconColor != 0) {
                notifBuilder.setColor(notificationIconColor);
            }

            // Before Android 8 these are set per notification, while later versions take them from
            // the channel: the lights blink green 1000 ms on and 500 ms off, and {0, 250} waits 0
            // ms then vibrates 250 ms.
            if (channelId == null && DeviceManager.getAndroidVersion() < Build.VERSION_CODES.O) {

                notifBuilder.setLights(Color.GREEN, 1000, 500);
                notifBuilder.setVibrate(new long[]{0, 250});

                // Any non-empty sound value plays the device default sound, not a named one.
                if (notifMessage.sound != null && !notifMessage.sound.equals("")) {
                    notifBuilder.setDefaults(NotificationCompat.DEFAULT_SOUND);
                }

            }

            if (notifMessage.notificationButtons != null) {

                int nbButton = 0;

                for (SMNotificationButton notificationButton : notifMessage.notificationButtons) {
                    // At most three buttons are added: with five, the loop stops before the
                    // fourth.
                    if (nbButton >= 3) {
                        break;
                    }

                    // Each button's request code is its id hash, keeping its PendingIntent apart
                    // from the body's and from the other buttons'.
                    notifBuilder.addAction(0, notificationButton.label, getPendingIntent(context, true, notificationButton.id.hashCode(), notificationButton, notifMessage, options));

                    nbButton++;
                }
            }

            // The body tap follows the main action: a deep link opens its URI, and anything else
            // opens the SDK notification activity.
            notifBuilder.setContentIntent(getPendingIntent(context, false, notificationId, notifMessage.mainAction, notifMessage, options));
            notifBuilder.setAutoCancel(true);

            if (notifMessage.mediaUrl != null && !notifMessage.mediaUrl.equals("")) {

                // Only "3" creates a callback; "video", "sound" and other values leave
                // afterDownload null, so the text notification is posted at once below.
                String mediaType = notifMessage.mediaType.toLowerCase();

                switch (mediaType) {
                    case "3":
                        afterDownload = new AfterDownload() {

                            @Override
                            public void onAfterDownload(Bitmap image) {
                                SMLog.i("SM_SDK", "onAfterDownload...");

                                // With a null image nothing is posted, yet the completer is still
                                // set to success.
                                if (image != null) {

                                    SMLog.i("SM_SDK", "Image downloaded correctly");

                                    NotificationCompat.BigPictureStyle notificationStyle = getBigPictureStyle();
                                    notificationStyle.bigPicture(image);
                                    // The picture becomes the collapsed large icon, while
                                    // bigLargeIcon restores the configured icon in the expanded
                                    // view.
                                    notificationStyle.bigLargeIcon(largeIcon);

                                    notifBuilder.setLargeIcon(image);
                                    notifBuilder.setStyle(notificationStyle);

                                    buildAndDisplayNotification(context, notifBuilder, notifMessage.id, notificationId);
                                }


                                if (completer != null) {
                                    completer.set(ListenableWorker.Result.success());
                                }
                            }

                        };
                        break;
                    case "video":
                    case "sound":
                        break;
                }

                // Only images are downloaded before display
                if (afterDownload != null) {
                    try {
                        // If starting the download throws, the error is only logged, and since
                        // afterDownload stays set, the text notification below is not posted
                        // either.
                        getDownloadAsyncTask(afterDownload).execute(notifMessage.mediaUrl);
                    } catch (Exception e) {
                        SMLog.e("SM_SDK", "An error occurred while creating the notification", e);
                    }
                }

            }

            if (afterDownload == null) {
                buildAndDisplayNotification(context, notifBuilder, notifMessage.id, notificationId);
            }

        } catch (Exception e) {
            // Any exception while building is logged, and the method returns what afterDownload
            // held at that point.
            SMLog.e("SM_SDK", "An error occurred while creating the notification", e);
        }

        return afterDownload;
    }

    /**
     * Posts under the message id as tag with id 0, so a second notification for the same message
     * id replaces the first while different ids stack. notificationId is only logged.
     */
    void buildAndDisplayNotification(final Context context, NotificationCompat.Builder builder, String tag, int notificationId) {
        try {
            // getting the notification manager
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            // publishing the notification...
            Notification notification = builder.build();
            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            SMLog.d("SM_SDK", "Displaying the notification " + notificationId);

            notificationManager.notify(tag, 0, notification);
        } catch (Exception e) {
            SMLog.e("SM_SDK", "Error while trying to display the notification", e);
        }
    }

    /**
     * Builds the tap intent for the notification body (isButton false) or for one button. The
     * deep-link button action opens its value through ACTION_VIEW; every other case opens the SDK
     * notification activity.
     */
    PendingIntent getPendingIntent(final Context context, boolean isButton, int notificationId, SMNotificationButton smButton, NotificationMessage notifMessage, Bundle options) {

        // Create the intent for the route
        Intent buttonClick = getIntent();

        // The deep-link action opens the button value as a deeplink
        if (smButton != null && smButton.action == ButtonFactory.BUTTON_ACTION_DEEP_LINK) {
            buttonClick.setAction(Intent.ACTION_VIEW);
            buttonClick.setData(Uri.parse(smButton.value));
        } else {
            buttonClick.setClass(context, SMManager.NOTIFICATION_ACTIVITY);
        }

        if (isButton && smButton != null) {
            buttonClick.putExtra(PROPERTY_BUTTON_ID, smButton.id);
        }

        // A body tap with a null displayType gives true, a button tap with a null displayType
        // gives false, and a ShowDialog displayType gives true for either.
        buttonClick.putExtra(PROPERTY_DISPLAY_MESSAGE, (!isButton && notifMessage.displayType == null) || notifMessage.displayType == NotificationMessage.DisplayType.ShowDialog);
        buttonClick.putExtra(PROPERTY_NOTIFICATION_ID, notifMessage.id);

        // Caller options are merged last, so an option using one of the keys above replaces the
        // value just written.
        buttonClick.putExtras(options);

        PendingIntent pending;

        // ONE_SHOT lets the PendingIntent be sent once; the immutable flag is added only from API
        // 23.
        int pendingIntentFlag = PendingIntent.FLAG_ONE_SHOT;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntentFlag = pendingIntentFlag | PendingIntent.FLAG_IMMUTABLE;
        }

        boolean isBackground = getSMManager().getApplicationStateHandler().isBackground();

        // SINGLE_TOP reuses the activity when it is already on top; setFlags replaces any flags,
        // though none were set before.
        buttonClick.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // In the background, the target's declared parent activities are rebuilt beneath it so
        // that Back stays in the app; in the foreground, the activity is simply started.
        if (isBackground) {

            // Create a TaskStackBuilder and add the intent, which inflates the back stack
            TaskStackBuilder stackBuilder = getTaskBuilder(context);
            stackBuilder.addNextIntentWithParentStack(buttonClick);

            // Intents that differ only in extras match the same PendingIntent, so the distinct
            // request code keeps body and button intents apart.
            pending = stackBuilder.getPendingIntent(notificationId, pendingIntentFlag);

        } else {
            pending = PendingIntent.getActivity(context, notificationId, buttonClick, pendingIntentFlag);
        }

        return pending;
    }

    PendingIntent getPlayBackPendingIntent(final Context context, int requestCode, String action, Bundle options) {

        // Create the intent for the route
        Intent playbackIntent = getIntent();
        playbackIntent.setClass(context, SMMediaPlayerService.class);
        playbackIntent.setAction(action);
        playbackIntent.putExtras(options);

        return null;
    }

    PendingIntent getDeletePendingIntent(final Context context, int requestCode, Bundle options) {
        // Create the intent for the route
        Intent deleteIntent = getIntent();
        deleteIntent.setClass(context, SMMediaPlayerService.class);
        deleteIntent.putExtras(options);

        // FLAG_CANCEL_CURRENT replaces any earlier intent with the same request code, so the
        // newest extras are delivered. As in getPendingIntent, Android 12 and later require an
        // explicit mutability flag, and FLAG_IMMUTABLE exists from API 23.
        return PendingIntent.getService(context, requestCode + 4, deleteIntent, PendingIntent.FLAG_CANCEL_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
    }

    // Create a notification channel.
    void createDefaultNotificationChannel(Context context) {

        // Channels exist only from Android 8.
        if (DeviceManager.getAndroidVersion() < Build.VERSION_CODES.O) {
            return;
        }

        // We need to check the class exists ONLY when the app is running on Android 8 or greater
        boolean found = false;
        try {
            Class.forName("android.app.NotificationChannel");
            found = true;
        } catch (Exception ignored) {
            // We checked if the class was here
        }

        if (!found) {
            return;
        }

        // Create the NotificationChannel, but only on API 26+
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

        // Created only when missing; an existing channel keeps its settings, so the lights and
        // vibration below apply only on first creation.
        if (notificationManager.getNotificationChannel(DEFAULT_CHANNEL_ID) == null) {
            int importance = NotificationManagerCompat.IMPORTANCE_DEFAULT;

            NotificationChannel channel = new NotificationChannel(DEFAULT_CHANNEL_ID, "SMDefaultChannel", importance);

            channel.enableLights(true);
            channel.setLightColor(Color.GREEN);

            channel.enableVibration(true);
            channel.setVibrationPattern(new long[]{0, 250});

            // Register the notification channel
            notificationManager.createNotificationChannel(channel);
        }

    }

    void createSilentNotificationChannel() {
    }

}
