package com.melvarel.sdk;

/**
 * Receives the result of a call to the platform.
 */
public interface SMCallback {

    void onSuccess(String data);

    void onError(int status, Exception error);
}
