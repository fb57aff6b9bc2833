/*
 * A plain holder of options with public fields. Fields without an initializer start as null or
 * false.
 */
package com.melvarel.sdk;

/**
 * The settings given to SMManager.start and SMManager.reload.
 */
public class SMSettings {

    public String WebServiceUrl;
    public String ClientId;
    public String PrivateKey;
    public String GoogleApplicationId;
    public SMClearCache ClearCacheIntervalValue = SMClearCache.Auto;
    /**
     * There is no default for either refresh type, so both stay null unless the app sets them.
     */
    public SMInAppRefreshType InAppMessageRefreshType;
    public SMInAppRefreshType InAppContentRefreshType;
    public boolean ConfigureGeolocation = false;
    public boolean LoadCacheAsynchronously = false;
    public SMRemoteMessageDisplayType RemoteMessageDisplayType = SMRemoteMessageDisplayType.Automatic;
    public boolean DoNotFetchTheToken = false;
    public boolean DoNotListenToThePush = false;
    /**
     * This is the only boolean option here that defaults to true.
     */
    public boolean EnableNotifications = true;
    public boolean AddInAppMessageFromPushToInAppMessageList = false;
    public SMWebViewNavigationOverride WebViewNavigationOverride;
}
