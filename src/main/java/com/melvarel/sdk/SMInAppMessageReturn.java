package com.melvarel.sdk;

import java.util.ArrayList;

/**
 * Receives the usable in-app messages.
 */
public interface SMInAppMessageReturn {

    void onRetrieve(ArrayList<SMInAppMessage> messages);
}
