package com.melvarel.sdk;

/**
 * What the web view does with a URL, as answered by an SMWebViewNavigationOverride.
 */
public enum SMWebViewNavigationOption {
    ResumeNavigation,
    StopNavigation,
    StopNavigationAndExecuteDeeplink
}
