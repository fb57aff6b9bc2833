package com.melvarel.sdk;

/**
 * Automatic: the SDK shows the message of a tapped notification. Manual: the app shows it by
 * calling SMManager.checkAndDisplayMessage.
 */
public enum SMRemoteMessageDisplayType {
    Automatic,
    Manual
}
