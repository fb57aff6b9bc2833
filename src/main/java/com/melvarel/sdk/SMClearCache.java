package com.melvarel.sdk;

/**
 * Time to live of the cached objects.
 */
public enum SMClearCache {
    Auto
}
