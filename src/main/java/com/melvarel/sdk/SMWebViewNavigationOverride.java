package com.melvarel.sdk;

import android.app.Activity;

/**
 * Lets the app decide what happens with each URL loaded in the SDK's web view.
 */
public interface SMWebViewNavigationOverride {

    SMWebViewNavigationOption shouldHandleURL(Activity activity, String url);
}
