package com.melvarel.sdk;

import java.util.ArrayList;

/**
 * Receives the usable in-app contents.
 */
public interface SMInAppContentReturn {

    void onRetrieve(ArrayList<SMInAppContent> contents);
}
