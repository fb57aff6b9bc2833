package com.melvarel.sdk;

import android.os.Bundle;

/**
 * The message of a push, handed to the app in tracked mode by
 * SMManager.retrieveNotificationMessage.
 */
public class SMNotificationMessage extends NotificationMessage {

    static final long serialVersionUID = 1L;

    public SMNotificationMessage(Bundle bundle) {
        super(bundle);
    }
}
