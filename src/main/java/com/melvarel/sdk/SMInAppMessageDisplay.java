package com.melvarel.sdk;

/**
 * Called before the SDK displays a message; returning false keeps the SDK from displaying it.
 */
public interface SMInAppMessageDisplay {

    boolean onBeforeDisplay(SMInAppMessage message);
}
