package com.melvarel.sdk;

/**
 * Receives the message of a push in tracked mode.
 */
public interface OnSMNotificationMessageRetrieved {

    void onSuccess(SMNotificationMessage message);

    void onError(Exception error);
}
