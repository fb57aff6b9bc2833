package com.melvarel.sdk;

/**
 * Receives the result of an asynchronous operation of the SDK.
 */
interface GlobalCallback {

    void onAfterProcess(Object result);
}
