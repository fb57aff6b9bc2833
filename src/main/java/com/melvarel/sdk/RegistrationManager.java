/*
 * Records a newly received device token, reports it to the platform and announces it to the app.
 * storeRegistrationId first sets a default for the notification-enabled setting. It then uses the
 * static SMManager.newTokenAlreadyReceived flag as a guard: the flag is raised before a send and
 * lowered by the send callbacks or when nothing needs sending. While it is raised, later tokens
 * are only logged. Stored flags track whether the current token reached the platform, so a failed
 * send is retried on the next call.
 */
package com.melvarel.sdk;

import android.content.Context;
import android.content.Intent;

class RegistrationManager {
    SMManager getSMManager() {
        return SMManager.getInstance();
    }

    StorageManager getStorageManager() {
        return new StorageManager();
    }

    WebServiceManager getWebServiceManager() {
        return new WebServiceManager();
    }

    Intent getIntent() {
        return new Intent();
    }

    /**
     * Must be called with a non-null deviceToken. SMManager.googleToken is replaced on every call,
     * even when the guard below skips the send.
     */
    void storeRegistrationId(final Context context, final String deviceToken) {
        String notificationValue;
        StorageManager storageManager = getStorageManager();
        notificationValue = storageManager.read(context, SMManager.PROPERTY_NOTIFICATION_ENABLED);
        // Capture the previous token before overwriting it, because the resend decision compares
        // against it.
        String oldToken = SMManager.googleToken;
        SMManager.googleToken = deviceToken;

        // The setting is written only when nothing is stored yet, so a saved user choice is never
        // overwritten here.
        if (notificationValue.equals("") && SMManager.enableNotifications) {
            storageManager.write(context, SMManager.PROPERTY_NOTIFICATION_ENABLED, "true");
        } else if (notificationValue.equals("")) {
            storageManager.write(context, SMManager.PROPERTY_NOTIFICATION_ENABLED, "false");
        }

        if (!SMManager.newTokenAlreadyReceived) {
            SMManager.newTokenAlreadyReceived = true;

            // Send when there was no token, the token changed, or the last send of this token did
            // not succeed.
            if (oldToken == null || !oldToken.equals(deviceToken) || !storageManager.read(context, SMManager.PROPERTY_TOKEN_SENT).equals("true")) {
                SMEventSetInfo event = new SMEventSetInfo();

                storageManager.write(context, SMManager.PROPERTY_REG_ID, deviceToken);
                // Marked as not sent before the request, so a crash or error leaves "false" stored
                // and the next call resends.
                storageManager.write(context, SMManager.PROPERTY_TOKEN_SENT, "false");

                event.Callback = new SMCallback() {
                    public void onSuccess(String successString) {
                        SMLog.i("SM_SDK", "Token correctly sent to the platform");
                        storageManager.write(context, SMManager.PROPERTY_TOKEN_SENT, "true");
                        // Lowering the guard lets a later token be handled. Both callbacks do
                        // this, so the guard cannot stay raised once a send finishes.
                        SMManager.newTokenAlreadyReceived = false;
                    }

                    public void onError(int responseCode, Exception e) {
                        SMLog.e("SM_SDK", "Token could not be sent to the platform", e);
                        SMManager.newTokenAlreadyReceived = false;
                    }
                };
                getWebServiceManager().sendEvent(context, event);

                // The broadcast does not wait for the callbacks, so listeners hear about a token
                // that may not have reached the platform yet.
                broadcastToken(context, deviceToken);
            } else {
                SMLog.i("SM_SDK", "The token didn't change. Current value is " + deviceToken);
                SMManager.newTokenAlreadyReceived = false;
            }
        } else {
            SMLog.i("SM_SDK", "The new token is already being managed");
        }
    }

    /**
     * Announces the token two ways, through a local broadcast with action "SMReceivedGCMToken" and
     * extra "SMDataGCMToken", and through the token LiveData. postValue lets this run from a
     * background thread.
     */
    void broadcastToken(Context context, String token) {
        Intent registrationComplete = getIntent();
        registrationComplete.setAction("SMReceivedGCMToken");
        registrationComplete.putExtra("SMDataGCMToken", token);

        SMLog.i("SM_SDK", "Sending broadcast SMReceivedGCMToken");
        SMLocalBroadcastManager.sendBroadcast(context, registrationComplete);

        getSMManager().getObserverManager().getTokenLiveData().postValue(token);
    }
}
