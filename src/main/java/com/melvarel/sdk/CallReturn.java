package com.melvarel.sdk;

/**
 * The result of one call to the platform.
 */
class CallReturn {

    String message;
    Exception exception;
    String origin;
    int responseCode;
}
