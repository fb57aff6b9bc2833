package com.melvarel.sdk;

/**
 * Listener for the notifications.
 * @deprecated The broadcasts and SMObserverManager replace it.
 */
@Deprecated
public interface SMNotificationCallback {
}
