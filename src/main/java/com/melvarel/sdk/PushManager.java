/*
 * Turns the extras of a received push into WorkManager input and enqueues one
 * SMNotificationListenableWorker to handle it. Once a message is read,
 * storeNotificationAndSendBroadcast caches it as the latest notification, broadcasts its arrival,
 * reports it received and, when the flag allows, adds it as an in-app message.
 */
package com.melvarel.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

/**
 * Hands a received push to SMNotificationListenableWorker, and records a push once its message is
 * read.
 */
class PushManager {

    SMManager getSMManager() {
        return SMManager.getInstance();
    }

    WebServiceManager getWebServiceManager() {
        return new WebServiceManager();
    }

    /**
     * The text extras of the push become the worker's input, with NeedsDecryption as a boolean.
     */
    void treatPush(Intent intent, Context context) {
        Bundle extras = intent.getExtras();
        if (extras == null) {
            SMLog.d("SM_SDK", "The push has no payload, nothing is done.");
            return;
        }

        Data.Builder data = new Data.Builder();
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            // Only String extras are passed on; values of other types are dropped.
            if (value instanceof String) {
                data.putString(key, (String) value);
            }
        }
        // This replaces the String flag with a boolean, which
        // NotificationMessage.transformIntoBundle turns back into "true" or "false".
        data.putBoolean(NotificationMessage.NEEDS_DECRYPTION, "true".equals(extras.getString(NotificationMessage.NEEDS_DECRYPTION)));

        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(SMNotificationListenableWorker.class).setInputData(data.build()).build();
        WorkManager.getInstance(context).enqueue(request);
    }

    void storeNotificationAndSendBroadcast(Context context, NotificationMessage message) {
        CacheManager cacheManager = getSMManager().getCacheManager();
        // The cache is written before the broadcast, so receivers can already find the message as
        // the latest notification.
        cacheManager.addToNotificationCache(context, message);

        SMLog.i("SM_SDK", "Sending broadcast SMReceivedRemoteNotification");
        SMLocalBroadcastManager.sendBroadcast(context, new Intent("SMReceivedRemoteNotification"));

        getWebServiceManager().sendEvent(context, new SMEventPushReceived(message.id, message.logicalType, message.data));

        // When the flag is set, a message whose id is already cached replaces that in-app message.
        if (SMManager.addInAppMessageFromPushToInAppMessageList) {
            cacheManager.addToInAppMessageCache(context, new SMInAppMessage(message));
        }
    }
}
