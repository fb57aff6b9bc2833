package com.melvarel.sdk;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.google.firebase.messaging.FirebaseMessaging;
import com.plotprojects.retail.android.Plot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Class to use for all the public code. It is also used within the library, so acts also as a common point for all the different
 * classes if needed.
 */
public class SMManager {


    /**
     * A broadcast action used by the SDK to notify that a click on a button occurred.
     * @deprecated
     */
    @Deprecated
    public final static String BROADCAST_EVENT_BUTTON_CLICKED = "SMEventButtonClicked";
    /**
     * A broadcast action used by the SDK to notify that the user is about to dismiss the notification.
     * @deprecated
     */
    @Deprecated
    public final static String BROADCAST_EVENT_WILL_DISMISS_NOTIFICATION = "SMEventWillDismissNotification";
    /**
     * A broadcast action used by the SDK to notify that the user is about to display the notification.
     * @deprecated
     */
    @Deprecated
    public final static String BROADCAST_EVENT_WILL_DISPLAY_NOTIFICATION = "SMEventWillDisplayNotification";
    /**
     * A broadcast action used by the SDK to notify that a new remote message was received.
     * @deprecated
     */
    @Deprecated
    public final static String BROADCAST_EVENT_RECEIVED_REMOTE_NOTIFICATION = "SMReceivedRemoteNotification";
    /**
     * A broadcast action used by the SDK to notify that a new in-app message was received.
     * @deprecated
     */
    @Deprecated
    public final static String BROADCAST_EVENT_RECEIVED_IN_APP_MESSAGE = "SMReceivedInAppMessage";
    /**
     * A broadcast action used by the SDK to notify that a new set of in-app contents were received.
     * @deprecated
     */
    @Deprecated
    public final static String BROADCAST_EVENT_RECEIVED_IN_APP_CONTENTS = "SMReceivedInAppContent";
    /**
     * A broadcast action used by the SDK to notify that a new Google token was received.
     * @deprecated
     */
    @Deprecated
    public final static String BROADCAST_EVENT_RECEIVED_GCM_TOKEN = "SMReceivedGCMToken";

    /**
     * A broadcast action to know which SMButton was clicked in a MainActivity. Should be put as action in the <intent-filter> of the
     * activity to handle the event.
     * @deprecated
     */
    @Deprecated
    public final static String BROADCAST_DATA_BUTTON = "SMDataButton";
    /**
     * A broadcast action to get the last received set of in-app messages in a MainActivity. Should be put as action in the
     * <intent-filter> of the activity to receive it.
     * @deprecated
     */
    @Deprecated
    public final static String BROADCAST_DATA_IN_APP_MESSAGES = "SMDataInAppMessages";
    /**
     * A broadcast action to get the last received set of in-app contents in a MainActivity. Should be put as action in the
     * <intent-filter> of the activity to receive it.
     * @deprecated
     */
    @Deprecated
    public final static String BROADCAST_DATA_IN_APP_CONTENTS = "SMDataInAppContents";
    /**
     * A broadcast action to get the last received Google token in a MainActivity. Should be put as action in the <intent-filter>
     * of the activity to receive it.
     * @deprecated
     */
    @Deprecated
    public final static String BROADCAST_DATA_GCM_TOKEN = "SMDataGCMToken";

    /**
     * Tag used for the logs of the SDK.
     */
    static final String TAG = "SM_SDK";

    /**
     * Storage key.
     */
    static final String PROPERTY_REG_ID = "RegistrationID";
    /**
     * Storage key.
     */
    static final String PROPERTY_TOKEN_SENT = "SMTokenSent";
    /**
     * Storage key.
     */
    static final String PROPERTY_UNIQUE_ID = "SMUniqueID";
    /**
     * Storage key.
     */
    static final String PROPERTY_IN_APP_MESSAGE_ENABLED = "InAppMessageEnabled";
    /**
     * Storage key.
     */
    static final String PROPERTY_LOCATION_ENABLED = "SMLocationEnabled";
    /**
     * Storage key.
     */
    static final String PROPERTY_LOCATION_PERMISSION = "SMLocationPermission";
    /**
     * Storage key.
     */
    static final String PROPERTY_NOTIFICATION_ENABLED = "NotificationEnabled";
    /**
     * Storage key.
     */
    static final String PROPERTY_NOTIFICATION_ALLOWED_BY_OS = "NotificationAllowedByOS";
    /**
     * Storage key.
     */
    static final String PROPERTY_IN_APP_MESSAGE_REFRESH_TYPE = "InAppMessageRefreshType";

    /**
     * Storage key.
     */
    static final String PROPERTY_EXTERNAL_ID = "SMExternalId";

    /**
     * Url to append to the web service for the regions.
     */
    static final String END_POINT_REGION = "/regions";

    /**
     * Url to append to the web service for the triggers.
     */
    static final String END_POINT_TRIGGERS = "/triggers";

    /**
     * Url to append to the web service for the devices.
     */
    static final String END_POINT_DEVICES = "/Devices";

    /**
     * Url to append by the final user to the web service.
     * This url is for the registration of the device.
     */
    static final String END_POINT_DEVICE_REGISTER = END_POINT_DEVICES + "/Register";

    /**
     * Url to append by the final user to the web service.
     * This url is for the events.
     */
    static final String END_POINT_EVENT = "/Events";

    /**
     * Url to append by the final user to the web service.
     * This url is for the In-App Message.
     */
    static final String END_POINT_MESSAGE = "/IAM";

    /**
     * Url to append by the final user to the web service.
     * This url is for the In-App Content.
     */
    static final String END_POINT_CONTENT = "/IAC";

    /**
     * Private for SMManager, used in the "Get instance".
     */
    private static final SMManager INSTANCE = new SMManager();

    /**
     * Android app's unique id.
     */
    static String GOOGLE_APPLICATION_ID = "";

    /**
     * Client secret id.
     */
    static String SECURITY_PRIVATE_KEY = "";

    /**
     * Client key id.
     */
    static String SECURITY_PUBLIC_KEY = "";

    /**
     * Key for decrypting (if needed) the push messages sent by Melvarel.
     */
    static String SECURITY_DECRYPTION_KEY = "";

    /**
     * WEB Services url.
     */
    static String WEB_SERVICE_URL = "";

    /**
     * Time to live for caching objects.
     */
    static SMClearCache CACHE_ITEM_LIFE_SPAN = SMClearCache.Auto;

    /**
     * Refresh type for In-App Messages/Campaigns.
     */
    static SMInAppRefreshType IN_APP_MESSAGES_REFRESH_TYPE = SMInAppRefreshType.None;

    /**
     * Refresh type for In-App Contents/Redirect
     */
    static SMInAppRefreshType IN_APP_CONTENT_REFRESH_TYPE = SMInAppRefreshType.None;

    /**
     * Time between each location update in milliseconds (time is fixed).
     */
    @Deprecated
    public static long MIN_TIME_BW_UPDATES = 15 * 1000;

    /**
     * Distance in meters that is used for each location update.
     */
    @Deprecated
    public static float MIN_DISTANCE_CHANGE_FOR_UPDATES = 5;

    /**
     * User Agent of the application, used for the requests sent by the SDK.
     */
    static String userAgent;

    /**
     * Deprecated location tracker flag.
     */
    @Deprecated
    public static boolean IS_LOCATIONTRACKER_ACTIF = false;

    /**
     * Deprecated flag about the display of error messages.
     */
    @Deprecated
    public static boolean DISPLAY_ERROR_MESSAGE = false;

    /**
     * Used to define if the error messages must be logged (and sent to the console debug) or not.
     */
    public static boolean DEBUG = false;

    /**
     * Activity used by the library to display the notification messages.
     */
    public static Class<? extends Activity> NOTIFICATION_ACTIVITY = SMNotificationActivity.class;

    /**
     * Needed by the library to start the MainActivity when the app has been killed and the notification button is used.
     */
    public static Class<? extends Activity> MAIN_ACTIVITY = null;

    /**
     * Default resource of the small icon of the notification.
     */
    int notificationSmallIconResource = R.drawable.ic_stat_name;

    /**
     * Resource of the large icon of the notification.
     */
    int notificationLargeIconResource;

    /**
     * Resource of the icon color of the notification.
     */
    int notificationColorIconResource;

    /**
     * Overwritten from the settings on every start and every reload.
     */
    static SMRemoteMessageDisplayType REMOTE_MESSAGE_DISPLAY_TYPE = SMRemoteMessageDisplayType.Automatic;

    /**
     * Copied from SMSettings on start. reload does not change enableNotifications or
     * geolocationActivated.
     */
    static boolean enableNotifications = true;
    /**
     * Mirrors whether the stored FIRST_SET_INFO_STATUS equals STATUS_SENT. It is set true only by
     * afterFirstSetInfo.
     */
    static boolean firstSetInfoSent = false;
    static boolean inAppContentActivated = false;
    static boolean inAppMessagesActivated = false;
    static boolean geolocationActivated = false;

    /**
     * The geolocation methods do nothing unless this flag and geolocationActivated are both true.
     */
    static boolean plotApiStarted = false;
    static boolean loadCacheAsynchronously = false;
    static boolean doNotFetchTheToken = false;
    static boolean doNotListenToThePush = false;
    static boolean addInAppMessageFromPushToInAppMessageList = false;
    /**
     * Holds the connection status code of a repairable Play Services failure during the security
     * provider update. It stays 0 otherwise.
     */
    static int securityProviderUpdateErrorCode = 0;
    /**
     * Loaded from storage under PROPERTY_REG_ID at each correct start.
     */
    static String googleToken = "";
    static boolean newTokenAlreadyReceived = false;

    static SMWebViewNavigationOverride webViewNavigationOverride = null;

    /**
     * the application used for the SDK
     */
    Application application;

    /**
     * True when the SDK was started with a valid configuration.
     */
    boolean correctlyStarted;

    /**
     * Used to know if we have access to a valid network or not.
     */
    boolean noConnectivity = false;

    /**
     * Listener to set with the library to be notified of an event concerning the notifications
     */
    SMNotificationCallback notificationCallback;

    /**
     * The observer manager (also available through its getter).
     */
    SMObserverManager observerManager = new SMObserverManager();

    /**
     * These managers are created on first use and reused. The other get methods build a new
     * instance on every call.
     */
    private CacheManager cacheManager;
    private NotificationManagerCompat notificationManager;
    private ApplicationStateHandler applicationStateHandler;
    private WebServiceManager webServiceManager;
    private InAppContentManager inAppContentManager;
    private StorageManager storageManager;

    // ************* Managers *************** //

    SMManager() {

    }

    /**
     * Get the time zone used by the device.
     *
     * @return A TimeZone instance.
     */
    TimeZone getTimeZone() {
        return TimeZone.getDefault();
    }

    /**
     * Get current version of the operating system.
     *
     * @return The version related to the operating system.
     */
    String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Get the StorageManager instance.
     *
     * @return The StorageManager instance.
     */
    StorageManager getStorageManager() {
        if ( storageManager == null ) {
            storageManager = new StorageManager();
        }
        return storageManager;
    }

    /**
     * Get the WebServiceManager instance.
     *
     * @return The WebServiceManager instance.
     */
    WebServiceManager getWebServiceManager() {
        if ( webServiceManager == null ) {
            webServiceManager = new WebServiceManager();
        }
        return webServiceManager;
    }

    /**
     * Get the RegistrationManager instance.
     *
     * @return The RegistrationManager instance.
     */
    RegistrationManager getRegistrationManager() {
        // A new instance on every call, so it holds no state between calls.
        return new RegistrationManager();
    }

    /**
     * Get the ApplicationStateHandler instance.
     *
     * @return The ApplicationStateHandler instance.
     */
    ApplicationStateHandler getApplicationStateHandler() {
        if ( applicationStateHandler == null ) {
            applicationStateHandler = new ApplicationStateHandler();
        }
        return applicationStateHandler;
    }

    /**
     * Get the NotificationManager instance.
     *
     * @return The NotificationManager instance.
     */
    NotificationManagerCompat getNotificationManager() {
        if ( notificationManager == null ) {
            // Built from application, so this needs start or setApplication to have run first.
            notificationManager = NotificationManagerCompat.from(application);
        }
        return notificationManager;
    }

    /**
     * Get the InAppMessageManager instance.
     *
     * @return The InAppMessageManager instance.
     */
    InAppMessageManager getInAppMessageManager() {
        return new InAppMessageManager();
    }

    /**
     * Get the InAppContentManager instance.
     *
     * @return The InAppContentManager instance.
     */
    InAppContentManager getInAppContentManager() {
        if ( inAppContentManager == null ) {
            inAppContentManager = new InAppContentManager();
        }
        return inAppContentManager;
    }

    /**
     * Get the PermissionManager instance.
     *
     * @return The PermissionManager instance.
     */
    PermissionManager getPermissionManager() {
        return new PermissionManager();
    }

    /**
     * Get the NotificationMessageDisplayer instance.
     *
     * @return The NotificationMessageDisplayer instance.
     */
    NotificationMessageDisplayer getNotificationMessageDisplayer() {
        return new NotificationMessageDisplayer();
    }

    /**
     * Get the CacheManager instance.
     *
     * @return The CacheManager instance.
     */
    CacheManager getCacheManager() {
        if ( cacheManager == null ) {
            cacheManager = new CacheManager();
        }
        return cacheManager;
    }

    /**
     * Get the DeviceManager instance.
     *
     * @return The DeviceManager instance.
     */
    DeviceManager getDeviceManager() {
        return new DeviceManager();
    }

    /**
     * Get the SMEventPushOpened instance.
     *
     * @param messageId   The ID of the message.
     * @param parameters  Specific data related to the message.
     * @param displayMode The display mode of the message
     * @return The SMEventPushOpened instance.
     */
    SMEventPushOpened getEventPushOpened(String messageId, Hashtable<String, String> parameters, SMInAppContent.DisplayMode displayMode) {
        return new SMEventPushOpened(messageId, parameters, displayMode);
    }

    /**
     * Get the SMEventPushOpened instance.
     *
     * @param pushId   The ID of the push.
     * @param data Data of the push.
     * @return The SMEventPushOpened instance.
     */
    SMEventPushOpened getEventPushOpened(String pushId, Hashtable<String, String> data) {
        return new SMEventPushOpened(pushId, BaseMessage.LogicalType.inAppMessage, data);
    }

    /**
     * Get the ButtonFactory instance.
     *
     * @return The ButtonFactory instance.
     */
    ButtonFactory getButtonFactory() {
        return new ButtonFactory();
    }

    /**
     * Get the SMNotificationManager instance.
     *
     * @return The SMNotificationManager instance.
     */
    SMNotificationManager getSMNotificationManager() {
        return new SMNotificationManager();
    }

    /**
     * Get the PushManager instance.
     *
     * @return The PushManager instance.
     */
    PushManager getPushManager() {
        return new PushManager();
    }

    /**
     * Get the FirebaseMessaging instance.
     *
     * @return The FirebaseMessaging instance.
     */
    FirebaseMessaging getFirebaseMessaging() {
        return FirebaseMessaging.getInstance();
    }

    /**
     * Get the observer manager.
     *
     * @return the observer manager.
     */
    public SMObserverManager getObserverManager() {
        // observerManager is created with the instance. This only matters if the field was set to
        // null.
        if ( observerManager == null ) {
            observerManager = new SMObserverManager();
        }
        return observerManager;
    }

    /**
     * Get instance to important methods.
     *
     * @return An instance of SMManager.
     */
    public static SMManager getInstance() {
        // The single instance is created when the class loads. Its constructor touches no static
        // settings.
        return INSTANCE;
    }


    // ************* Start *************** //

    /**
     * Initialize the library.
     * Always needs to be called, and is on the responsibility of the final user (eg in the MainActivity onCreate)
     * This should be done as soon as possible (eg in the onCreate).
     *
     * @param smSettings The SMSettings instance.
     */
    public void start(SMSettings smSettings) {
        // A null application is passed here, so setApplication must have been called first for
        // this start to succeed.
        this.start(smSettings, null);
    }

    /**
     * Start the SDK.
     *
     * @param smSettings  The SMSettings instance used for configuration.
     * @param application The application.
     */
    public void start(SMSettings smSettings, Application application) {
        try {
            SMLog.i(TAG, "Starting Melvarel SDK...");

            // These four settings are only filled while still empty or null, or still Auto for the
            // cache span. A second start call therefore keeps the first URL and keys. reload is
            // the method that replaces them unconditionally.
            if ( WEB_SERVICE_URL == null || WEB_SERVICE_URL.equals("") ) {
                if ( smSettings.WebServiceUrl.lastIndexOf("/") == smSettings.WebServiceUrl.length() - 1 ) {
                    WEB_SERVICE_URL = smSettings.WebServiceUrl.substring(0, smSettings.WebServiceUrl.length() - 1);
                } else {
                    WEB_SERVICE_URL = smSettings.WebServiceUrl;
                }
            }
            if ( SECURITY_PUBLIC_KEY == null || SECURITY_PUBLIC_KEY.equals("") ) {
                SECURITY_PUBLIC_KEY = smSettings.ClientId;
            }
            if ( SECURITY_PRIVATE_KEY == null || SECURITY_PRIVATE_KEY.equals("") ) {
                SECURITY_PRIVATE_KEY = smSettings.PrivateKey;
            }

            if ( CACHE_ITEM_LIFE_SPAN == null || CACHE_ITEM_LIFE_SPAN.equals(SMClearCache.Auto) ) {
                CACHE_ITEM_LIFE_SPAN = smSettings.ClearCacheIntervalValue;
            }

            if ( smSettings.InAppContentRefreshType != null ) {
                IN_APP_CONTENT_REFRESH_TYPE = smSettings.InAppContentRefreshType;
            }

            geolocationActivated = smSettings.ConfigureGeolocation;
            loadCacheAsynchronously = smSettings.LoadCacheAsynchronously;
            REMOTE_MESSAGE_DISPLAY_TYPE = smSettings.RemoteMessageDisplayType;
            doNotFetchTheToken = smSettings.DoNotFetchTheToken;
            doNotListenToThePush = smSettings.DoNotListenToThePush;
            enableNotifications = smSettings.EnableNotifications;
            addInAppMessageFromPushToInAppMessageList = smSettings.AddInAppMessageFromPushToInAppMessageList;
            webViewNavigationOverride = smSettings.WebViewNavigationOverride;

            // Without an Application, isCorrectlyStarted fails unless setApplication was called
            // before. The one-argument start passes null here.
            if ( application != null ) {
                this.application = application;
                // The lifecycle callbacks are registered only through this path. setApplication
                // does not register them.
                this.application.registerActivityLifecycleCallbacks(getApplicationStateHandler());
            }

            // Verification in order to start correctly
            if ( isCorrectlyStarted() ) {
                // A correct check sets the flag. A failed check does not clear a flag set by an
                // earlier run.
                correctlyStarted = true;
                SMLog.i(TAG, "Melvarel Mobile SDK started correctly.");
            } else {
                SMLog.d(TAG, "Melvarel Mobile SDK is not correctly started! Please check the documentation or contact the support.");
            }

            if ( correctlyStarted ) {

                // Retrieve agent
                setUserAgent();

                // Update the security provider on older Android versions
                if ( DeviceManager.getAndroidVersion() < 21 ) {
                    try {
                        Class.forName("com.google.android.gms.security.ProviderInstaller");
                        ProviderInstaller.installIfNeeded(this.application);
                    } catch (GooglePlayServicesRepairableException exception) {
                        // A repairable failure only records its status code. The start continues
                        // either way.
                        securityProviderUpdateErrorCode = exception.getConnectionStatusCode();
                    } catch (GooglePlayServicesNotAvailableException exception) {
                        SMLog.e(TAG, "SecurityException --- Google Play Services not available.", exception);
                    } catch (Exception exception) {
                        SMLog.e(TAG, "Erro while trying to update the security provider.", exception);
                    }
                }

                /*
                 * We use local variables for the callbacks.
                 * If we don't, the possibility of a NullPointerException is too big.
                 */
                final WebServiceManager webServiceManagerCopy = getWebServiceManager();
                final StorageManager storageManagerCopy = getStorageManager();

                // Getting the token from storage
                googleToken = storageManagerCopy.read(this.application, PROPERTY_REG_ID);
                // Restores, from storage, whether the first SetInfo was already confirmed.
                // afterFirstSetInfo writes STATUS_SENT under this key.
                firstSetInfoSent = storageManagerCopy.read(this.application, FIRST_SET_INFO_STATUS).equals(STATUS_SENT);
                final Application applicationCopy = this.application;

                /*
                 * Load the cache asynchronously if wanted to avoid blocking on
                 * application launch time or if the cache has become too big. This can speed up the start of the Library.
                 */
                if ( loadCacheAsynchronously ) {
                    // In asynchronous mode, the retry waits for the event cache to be loaded so
                    // that it sees the cached events. In synchronous mode, loadCache returns first
                    // and the retry follows right after.
                    getCacheManager().asyncLoadEventCache(this.application, cache -> {
                        SMLog.i(TAG, "...starting SDK => will check and retry sending events");
                        webServiceManagerCopy.retry(applicationCopy);
                    });

                    getCacheManager().asyncLoadNotificationCache(this.application, null);
                } else {
                    getCacheManager().loadCache(this.application);

                    SMLog.i(TAG, "...starting SDK => will check and retry sending events");
                    // Retry to send what was not sent.
                    webServiceManagerCopy.retry(this.application);
                }

                // Retrieve the infos that may have changed and were not able to be sent
                // Check if sending SetInfo is needed
                HashMap<String, String> infos = new HashMap<>();
                infos.put(FIRST_LAUNCH, "false");
                infos.put(SDK_VERSION, getSDKVersion());
                infos.put(SYSTEM_VERSION, getSystemVersion());
                infos.put(COUNTRY, getDeviceManager().getLocale(this.application));
                // The long standard-time name in English is used. It does not switch with daylight
                // saving time, so it does not count as a change twice a year.
                infos.put(TIME_ZONE, getTimeZone().getDisplayName(Locale.ENGLISH));
                // Storage holds strings, and checkStoredInfos compares strings, so booleans are
                // written as "true" or "false".
                infos.put(SMManager.PROPERTY_LOCATION_PERMISSION, getPermissionManager().hasPermissions(this.application, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}) ? "true" : "false");
                infos.put(PROPERTY_NOTIFICATION_ALLOWED_BY_OS, getDeviceManager().areNotificationsAllowedByOS(this.application) ? "true" : "false");
                HashMap<String, String> toBeSent = checkStoredInfos(infos);

                // A SetInfo is needed when any tracked value differs from storage, or when the
                // first SetInfo was never confirmed. On the very first run, FIRST_LAUNCH "false"
                // differs from the empty stored value, so it always counts as changed.
                if ( toBeSent.size() > 0 || !firstSetInfoSent ) {
                    // The new values are stored before sending. The next start compares against
                    // them even if this send does not reach the server.
                    storeNewInfos(toBeSent);

                    SMLog.i(TAG, "Sending setInfo...");
                    // Registering the user and, if needs sending SetInfo and other informations.
                    if ( firstSetInfoSent ) {
                        // A change of the OS permission alone is reported only while the
                        // user-level notification switch is stored as "true". Any other change is
                        // always sent.
                        if ( toBeSent.size() == 1 && toBeSent.containsKey(PROPERTY_NOTIFICATION_ALLOWED_BY_OS) ) {
                            if ( storageManagerCopy.read(this.application, PROPERTY_NOTIFICATION_ENABLED).equals("true") ) {
                                webServiceManagerCopy.sendEvent(this.application, new SMEventSetInfo());
                            }
                        } else {
                            webServiceManagerCopy.sendEvent(this.application, new SMEventSetInfo());
                        }
                    } else {
                        // The first SetInfo goes through executeFirstSetInfo so that the returned
                        // device id gets stored. Until that succeeds, firstSetInfoSent stays false
                        // and every start tries again.
                        executeFirstSetInfo(null);
                    }
                } else {
                    SMLog.i(TAG, "Infos did not change, setInfo not sent.");
                    SMLog.i(TAG, "Currently stored token is: " + storageManagerCopy.read(this.application, PROPERTY_REG_ID));
                }

                // The token is fetched after the SetInfo decision. When doNotFetchTheToken is set,
                // fetchFCMToken does nothing.
                fetchFCMToken(this.application);

                // The stored choice wins over the settings. "true" restores the stored refresh
                // type. "" means nothing was ever stored, so a refresh type given in the settings
                // turns messages on. A stored "false" keeps them off whatever the settings say.
                String iamIsEnabled = storageManagerCopy.read(this.application, SMManager.PROPERTY_IN_APP_MESSAGE_ENABLED);
                if ( iamIsEnabled.equals("true") ) {
                    inAppMessagesActivated = true;
                    // valueOf throws on a stored string that is not an SMInAppRefreshType name.
                    // That ends in the outer catch and a failed start. The values written by
                    // enableInAppMessages and disableInAppMessages are enum names.
                    IN_APP_MESSAGES_REFRESH_TYPE = SMInAppRefreshType.valueOf(storageManagerCopy.read(this.application, SMManager.PROPERTY_IN_APP_MESSAGE_REFRESH_TYPE));
                } else if ( iamIsEnabled.equals("") && smSettings.InAppMessageRefreshType != null ) {
                    inAppMessagesActivated = true;
                    IN_APP_MESSAGES_REFRESH_TYPE = smSettings.InAppMessageRefreshType;
                }

                // In-app contents are switched on by the settings alone. Nothing in start turns
                // the flag off again.
                if ( smSettings.InAppContentRefreshType != null ) {
                    inAppContentActivated = true;
                }

                // The notification channels are created on every correct start, after all the
                // settings are applied.
                getSMNotificationManager().createDefaultNotificationChannel(this.application);
                getSMNotificationManager().createSilentNotificationChannel();
            }
        } catch (Exception e) {
            // Any exception during start leaves the SDK marked as not started, and the public
            // methods that check correctlyStarted then only log.
            correctlyStarted = false;
            SMLog.e(TAG, "Melvarel Mobile SDK is not correctly started! Please check the documentation or contact the support.", e);
        }
    }

    /**
     * Check if the SDK was started in a correct way.
     *
     * @return True if the SDK started in a correct way, false otherwise.
     */
    boolean isCorrectlyStarted() {
        boolean correct = true;

        // Every check runs, so each missing item is logged rather than only the first one.
        if ( application == null ) {
            SMLog.d(TAG, "The instance of Application is missing, the Melvarel Mobile SDK will not start correctly");
            correct = false;
        }

        if ( WEB_SERVICE_URL == null || WEB_SERVICE_URL.equals("") ) {
            SMLog.d(TAG, "The web service URL is missing, the Melvarel Mobile SDK will not start correctly");
            correct = false;
        }
        if ( SECURITY_PUBLIC_KEY == null || SECURITY_PUBLIC_KEY.equals("") ) {
            SMLog.d(TAG, "The client id is missing, the Melvarel Mobile SDK will not start correctly");
            correct = false;
        }
        if ( SECURITY_PRIVATE_KEY == null || SECURITY_PRIVATE_KEY.equals("") ) {
            SMLog.d(TAG, "The private key is missing, the Melvarel Mobile SDK will not start correctly");
            correct = false;
        }

        return correct;
    }

    /**
     * Get user agent of device to send the informations.
     */
    void setUserAgent() {
        // The user agent is read from a WebView only below API 18. On newer versions, userAgent is
        // not set by this method. A WebView has to be created on the main thread.
        if ( DeviceManager.getAndroidVersion() < 18 ) {
            WebView wv = new WebView(application);
            userAgent = wv.getSettings().getUserAgentString();
        }
    }

    /**
     * Accessible for children through SMManager.
     * Check the infos in the properties and returns the infos which changed
     *
     * @param infos The infos to check.
     * @return The infos that changed.
     */
    HashMap<String, String> checkStoredInfos(HashMap<String, String> infos) {
        HashMap<String, String> changedInfos = new HashMap<>();

        StorageManager storageManagerCopy = getStorageManager();

        for ( Map.Entry<String, String> entry : infos.entrySet() ) {
            // Values are compared as strings with the stored value, and only differing entries are
            // returned. For example, {"SMCountry":"BE"} against a stored "BE" returns an empty
            // map.
            if ( !entry.getValue().equals(storageManagerCopy.read(application, entry.getKey())) ) {
                changedInfos.put(entry.getKey(), entry.getValue());
            }
        }

        return changedInfos;
    }

    /**
     * Accessible for children through SMManager.
     * Store all added/changed infos in the file.
     *
     * @param newInfos The infos to check.
     */
    void storeNewInfos(HashMap<String, String> newInfos) {
        StorageManager storageManagerCopy = getStorageManager();

        for ( Map.Entry<String, String> entry : newInfos.entrySet() ) {
            storageManagerCopy.write(application, entry.getKey(), entry.getValue());
        }
    }

    /**
     * Accessible for children through SMManager.
     * Sends informations to the server.
     *
     * @param callback The method to use by the caller for the callback.
     */
    void executeFirstSetInfo(final SMCallback callback) {
        SMLog.d(TAG, "Sending first SetInfo...");

        // On success the caller's callback receives "" rather than the server's response. The
        // response itself is handled by afterFirstSetInfo.
        getWebServiceManager().sendEvent(application, new SMEventSetInfo(new SMCallback() {
            @Override
            public void onSuccess(String data) {
                afterFirstSetInfo(data);
                if ( callback != null ) {
                    callback.onSuccess("");
                }
            }

            @Override
            public void onError(int status, Exception error) {
                if ( callback != null ) {
                    callback.onError(status, error);
                }
            }
        }, true));
    }

    /**
     * Accessible for children through SMManager.
     * Contains what needs to be done after a first setInfos.
     *
     * @param data The data to parse (here, just verifying).
     */
    void afterFirstSetInfo(String data) {
        StorageManager storageManagerCopy = getStorageManager();
        String deviceID = getDeviceIdFromJson(data);
        // An empty id, whether from a missing "Id" or an unparsable response, leaves
        // firstSetInfoSent false. Nothing is stored, so the next start sends the first SetInfo
        // again.
        if ( !"".equals(deviceID) ) {
            firstSetInfoSent = true;

            // Store the device id and the fact that the first set info was sent
            storageManagerCopy.write(application, PROPERTY_UNIQUE_ID, deviceID);
            storageManagerCopy.write(application, FIRST_SET_INFO_STATUS, STATUS_SENT);

            // postValue can be called from any thread. Observers receive the new id on the main
            // thread.
            getObserverManager().getDeviceIdLiveData().postValue(deviceID);

            // Retry to send what was not sent
            getWebServiceManager().retry(application);

            // Fetch the new In-App content if available
            getInAppContentManager().fetchNewContent(application);

            // Fetch the new In-App messages/campaigns if available
            getInAppMessageManager().fetchNewMessages(application);

            if ( geolocationActivated && plotApiStarted ) {
                try {
                    // Class.forName fails with a caught ClassNotFoundException when the Plot
                    // library is absent, before Plot itself is touched.
                    Class.forName("com.plotprojects.retail.android.Plot");
                    Plot.setStringSegmentationProperty("MelvarelId", deviceID);
                } catch (ClassNotFoundException e) {
                    SMLog.d(TAG, "WARNING: The SDK tried use geolocation but it cannot find the necessary API. Are you missing a dependency to plot-android from PlotProjects? (cf. document 'Using the SDK')");
                } catch (Exception e) {
                    SMLog.e(TAG, "WARNING: an error occured when using the PlotProjects API.", e);
                }
            }
        }
    }

    /**
     * Accessible for children through SMManager.
     * Gets the Id from the json.
     *
     * @param data The json returned by the server.
     * @return The Id of the device.
     */
    String getDeviceIdFromJson(String data) {
        String deviceUnique = "";
        try {
            JSONObject dataObject = new JSONObject(data);
            // Invalid JSON or a missing "Id" key gives "".
            deviceUnique = dataObject.getString("Id");
        } catch (Exception e) {
            SMLog.e(TAG, "Error while parsing the json returned by the SetInfo", e);
        }
        return deviceUnique;
    }

    // ************* Security *************** //

    /**
     * Accessible for children through SMManager.
     * Used to retrieve the new key used to decrypt the data if the push is encrypted
     *
     * @param callback The callback receiving the decryption key.
     */
    void fetchDecryptionKey(final SMCallback callback) {
        getWebServiceManager().getSecurityKey(application, new SMCallback() {
            @Override
            public void onSuccess(String data) {
                // The key is stored globally before the callback runs. A response without
                // "EncryptionKey" stores "" and still calls onSuccess. callback is used without a
                // null check.
                SMManager.SECURITY_DECRYPTION_KEY = getDecryptionKeyFromJson(data);
                callback.onSuccess(SMManager.SECURITY_DECRYPTION_KEY);
            }

            @Override
            public void onError(int status, Exception error) {
                SMLog.e(TAG, "Could not retrieve the security key", error);
                callback.onError(status, error);
            }
        });

    }

    /**
     * Accessible for children through SMManager.
     * Get the decryption key from the json.
     *
     * @param data The json to parse.
     * @return The decryption key.
     */
    String getDecryptionKeyFromJson(String data) {
        String responseMessage = "";
        try {
            JSONObject dataObject = new JSONObject(data);
            responseMessage = dataObject.getString("EncryptionKey");
        } catch (Exception e) {
            SMLog.e(TAG, "Error while parsing the json containing the security key", e);
        }
        return responseMessage;
    }

    /**
     * Accessible for children through SMManager.
     * Fetches the Firebase token and stores it.
     *
     * @param context The Context.
     */
    void fetchFCMToken(final Context context) {
        if ( !doNotFetchTheToken ) {
            try {
                // getToken is looked up by reflection first. A Firebase library without it ends in
                // the catch below instead of failing at the call.
                Class.forName("com.google.firebase.messaging.FirebaseMessaging").getMethod("getToken");

                SMLog.i(TAG, "Fetching Firebase token...");

                // The listener runs on the main thread. A null or failed result stores nothing.
                getFirebaseMessaging().getToken().addOnCompleteListener(task -> {
                    if ( !task.isSuccessful() ) {
                        SMLog.e(TAG, "Token not retrieved", task.getException());
                        return;
                    }

                    String token = task.getResult();
                    if ( token != null ) {
                        getRegistrationManager().storeRegistrationId(context, token);
                    } else {
                        SMLog.d(TAG, "Result of token fetch is null");
                    }

                });
            } catch (Exception e) {
                SMLog.d(TAG, "Cannot retrieve token using FirebaseMessaging.getInstance().getToken(), Firebase dependency probably too old or the app is minified and a ProGuard rule is missing");
            }
        }
    }

    /**
     * If you need to change the config, you can use the reload property to change the parameters of the SDK without
     * killing the app.
     *
     * @param newSettings The new SMSettings.
     * @param sdkActivity Reference to the Activity caller.
     * @deprecated use the public void reload(SMSettings newSettings, SMCallback callback) method instead
     */
    @Deprecated
    public void reload(SMSettings newSettings, Activity sdkActivity) {
        SMLog.d(TAG, "This method has been deprecated, use the overload instead");
    }

    /**
     * If you need to change the config, you can use the reload property to change the parameters of the SDK without
     * killing the app.
     *
     * @param newSettings The new SMSettings.
     * @param callback    Callback which gets called after reload
     */
    public void reload(SMSettings newSettings, SMCallback callback) {
        SMLog.i(TAG, "Reloading...");
        try {
            // A null ClientId never equals the current key, so it counts as a change. The null
            // then fails isCorrectlyStarted further down.
            boolean clientIdChanged = !SMManager.SECURITY_PUBLIC_KEY.equals(newSettings.ClientId);
            StorageManager storageManagerCopy = getStorageManager();
            if ( clientIdChanged ) {
                // Clearing the custom-event parameters restarts the deduplication in sendSMEvent
                // for the new client id. Clearing the stored device id makes getDeviceId return ""
                // until the next first SetInfo succeeds.
                SharedPreferences prefs = application.getSharedPreferences("SMEventParams", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.clear();
                editor.apply();
                storageManagerCopy.write(application, PROPERTY_UNIQUE_ID, "");
                getCacheManager().clearEventsCache(application);
            }
            // Same trailing-slash trimming as in start, including the exception on an empty URL,
            // which is caught below.
            if ( newSettings.WebServiceUrl.lastIndexOf("/") == newSettings.WebServiceUrl.length() - 1 ) {
                WEB_SERVICE_URL = newSettings.WebServiceUrl.substring(0, newSettings.WebServiceUrl.length() - 1);
            } else {
                WEB_SERVICE_URL = newSettings.WebServiceUrl;
            }
            // Unlike start, reload overwrites every value, even with null. ConfigureGeolocation,
            // EnableNotifications and WebViewNavigationOverride are not reapplied here.
            SMManager.SECURITY_PUBLIC_KEY = newSettings.ClientId;
            SMManager.SECURITY_PRIVATE_KEY = newSettings.PrivateKey;
            GOOGLE_APPLICATION_ID = newSettings.GoogleApplicationId;
            CACHE_ITEM_LIFE_SPAN = newSettings.ClearCacheIntervalValue;
            REMOTE_MESSAGE_DISPLAY_TYPE = newSettings.RemoteMessageDisplayType;
            IN_APP_MESSAGES_REFRESH_TYPE = newSettings.InAppMessageRefreshType;
            IN_APP_CONTENT_REFRESH_TYPE = newSettings.InAppContentRefreshType;
            loadCacheAsynchronously = newSettings.LoadCacheAsynchronously;
            doNotFetchTheToken = newSettings.DoNotFetchTheToken;
            doNotListenToThePush = newSettings.DoNotListenToThePush;
            addInAppMessageFromPushToInAppMessageList = newSettings.AddInAppMessageFromPushToInAppMessageList;

            if ( !isCorrectlyStarted() ) {
                SMLog.d(TAG, "Melvarel Mobile SDK is not correctly started! Please check the documentation or contact the support.");
            } else {
                // reload can mark the SDK as started even when start had failed, as long as the
                // new settings pass the checks.
                correctlyStarted = true;
                SMLog.i(TAG, "Melvarel Mobile SDK started correctly.");
                // Only a new client id re-registers the device through the first SetInfo. If the
                // client id is unchanged, the callback is never called. If the configuration is
                // invalid, it is not called either.
                if ( clientIdChanged ) {
                    // IN_APP_MESSAGES_REFRESH_TYPE was just set from newSettings, so this tests
                    // the new setting. The stored flag and type are what start reads back on the
                    // next launch.
                    if ( IN_APP_MESSAGES_REFRESH_TYPE != null ) {
                        storageManagerCopy.write(application, SMManager.PROPERTY_IN_APP_MESSAGE_ENABLED, "true");
                        storageManagerCopy.write(application, SMManager.PROPERTY_IN_APP_MESSAGE_REFRESH_TYPE, newSettings.InAppMessageRefreshType.toString());
                    } else {
                        storageManagerCopy.write(application, SMManager.PROPERTY_IN_APP_MESSAGE_ENABLED, "false");
                    }
                    executeFirstSetInfo(callback);
                }
            }

        } catch (Exception e) {
            correctlyStarted = false;
            SMLog.e(TAG, "Melvarel Mobile SDK is not correctly started! Please check the documentation or contact the support.", e);
        }
    }

    /**
     * Set the Application if the startup has failed.
     *
     * @param application The Application.
     */
    public void setApplication(Application application) {
        // Only the reference is set. The lifecycle callbacks registered by start are not added.
        this.application = application;
    }

    /**
     * Get the deviceId of the application. Please note that the ID may only be available after the initial SetInfo has been sent
     * to the server in which case this method will be returning an empty string instead.
     *
     * @return the device id of the application, or an empty String in case the ID is not available at the moment.
     */
    public String getDeviceId() {
        String deviceId;
        try {
            // This stays "" until the first SetInfo stores the device id, and again after a reload
            // with a new client id.
            deviceId = getStorageManager().read(application, PROPERTY_UNIQUE_ID);
        } catch (Exception e) {
            SMLog.e(TAG, "An error occurred while retrieving the stored device id", e);
            deviceId = "";
        }
        return deviceId;
    }

    /**
     * Does nothing anymore, the registration to Firebase Messaging is managed internally by the SDK.
     *
     * @param activity The Activity.
     * @deprecated Use {@link #setFirebaseToken(String)} instead.
     */
    @Deprecated
    public void registerDevice(Context activity) {
        SMLog.d(TAG, "This method is deprecated and should not be called anymore. Registration to Firebase Messaging is managed internally by the Melvarel SDK.");
    }

    /**
     * Get the registration id to send back to the server.
     *
     * @return The registration id required by the server to link Google and Melvarel.
     */
    public String getGCMToken() {
        String registrationId;
        try {
            // Returns the token last stored under PROPERTY_REG_ID, or "" if reading fails.
            registrationId = getStorageManager().read(application, PROPERTY_REG_ID);
        } catch (Exception e) {
            SMLog.e(TAG, "An error occurred while retrieving the stored GCM token", e);
            registrationId = "";
        }
        return registrationId;
    }

    /**
     * This method is used to define the token to the SDK.
     *
     * @param firebaseToken The Firebase token.
     */
    public void setFirebaseToken(String firebaseToken) {
        try {
            // With doNotFetchTheToken set, fetchFCMToken does nothing, so this is the way shown
            // here to hand a token to the SDK.
            getRegistrationManager().storeRegistrationId(application, firebaseToken);
        } catch (Exception e) {
            SMLog.e(TAG, "An error occured while seeting the token", e);
        }
    }

    // ************* Messages *************** //

    /**
     * Displays the message directly present in the extra of the Intent when it is given to the context.
     * <br>This will not execute the actions associated to the message, only know if there is a notification to display and display
     * it.
     * <br/>**Must** be called in the onResume() of an activity if RemoteMessageDisplayType is set to Manual.
     * <br/>**Must** be called in the onNewIntent() of an activity if RemoteMessageDisplayType is set to Manual and the
     * launchMode of the activity is set to singleTask, singleTop, singleInstance or singleInstancePerTask.
     *
     * @param intent The intent to use to display.
     * @param context The context.
     */
    public void checkAndDisplayMessage(Intent intent, Context context) {
        checkAndDisplayMessage(intent, context, null);
    }

    /**
     * Displays the message directly present in the extra of the Intent when it is given to the context.
     * <br>This will not execute the actions associated to the message, only know if there is a notification to display and display
     * it.
     * <br/>**Must** be called in the onResume() of an activity if RemoteMessageDisplayType is set to Manual.
     * <br/>**Must** be called in the onNewIntent() of an activity if RemoteMessageDisplayType is set to Manual and the
     * launchMode of the activity is set to singleTask, singleTop, singleInstance or singleInstancePerTask.
     * <p>
     * <p>Allows the developer to interact with the SMInAppMessage before it is displayed by the SDK.
     *
     * @param intent The intent used to display.
     * @param context Activity context to display on.
     * @param listener A <code>SMInAppMessageDisplay</code> implementation which is called when a message is
     * about to be displayed in the foreground.
     * @see SMManager#checkAndDisplayMessage(Intent, Context)
     */
    public void checkAndDisplayMessage(Intent intent, Context context, SMInAppMessageDisplay listener) {
        String tag = intent.getStringExtra(SMNotificationManager.PROPERTY_NOTIFICATION_ID);
        if ( tag != null && !tag.equals("") ) {
            // A notification intent reopened from the recent-apps list still carries its extras.
            // Skipping FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY keeps it from being displayed and
            // counted a second time.
            if ( (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY ) {
                // The notification is looked up by its tag with id 0, so it must have been posted
                // with that tag and id 0 for this cancel to remove it.
                getNotificationManager().cancel(tag, 0);
                Bundle extras = intent.getExtras();

                try {
                    if ( extras != null ) {
                        NotificationMessage message = new NotificationMessage(extras);
                        String buttonId = extras.getString(SMNotificationManager.PROPERTY_BUTTON_ID, "");
                        boolean needsDisplaying = extras.getBoolean(SMNotificationManager.PROPERTY_DISPLAY_MESSAGE);
                        boolean sendOpenedEvent = true;
                        // The message is shown only when the payload asks for display and the tap
                        // was not on a notification button. A button tap goes straight to the
                        // button handling below.
                        if ( needsDisplaying && buttonId.equals("") ) {
                            SMInAppMessage smInAppMessage = new SMInAppMessage(message);
                            boolean displayMessage = true;
                            if ( listener != null ) {
                                SMLog.i(TAG, "In-app message given to the app");
                                displayMessage = listener.onBeforeDisplay(smInAppMessage);
                            }
                            if ( displayMessage ) {
                                SMLog.i(TAG, "In-app message displayed by the SDK");
                                // When the SDK displays the message itself, the opened event is
                                // not sent from here. It is sent when nothing was displayed,
                                // including when onBeforeDisplay returns false.
                                sendOpenedEvent = false;
                                // context must be an Activity here. Any other Context throws a
                                // ClassCastException, which is caught and logged below.
                                getNotificationMessageDisplayer().displayMessage((Activity) context, message);
                            } else {
                                SMLog.i(TAG, "In-app message not displayed by the SDK because onBeforeDisplay returned false");
                            }
                        }
                        // Send the opened event if no message was displayed
                        if ( sendOpenedEvent ) {
                            // Opened events go through the web service manager directly, bypassing
                            // sendSMEvent.
                            getWebServiceManager().sendEvent(application, new SMEventPushOpened(message.id, message.logicalType, message.data));
                        }
                        // A button id in the extras selects the matching button, and only the
                        // first match is handled. Without one, the main action is used. With
                        // the deep-link action, only a click event with empty button id and
                        // label is sent.
                        if ( !buttonId.equals("") && message.notificationButtons != null ) {
                            for ( SMNotificationButton b : message.notificationButtons ) {
                                if ( b.id.equals(buttonId) ) {
                                    // Deep-link action: only the click event is sent
                                    if ( b.action == ButtonFactory.BUTTON_ACTION_DEEP_LINK ) {
                                        SMEventButtonClick smEventButtonClick = new SMEventButtonClick(buttonId, b.label, message.id, BaseMessage.LogicalType.push, message.data, b.data);
                                        getWebServiceManager().sendEvent(application, smEventButtonClick);
                                    } else {
                                        getButtonFactory().onButtonClick(context, b, message);
                                    }
                                    break;
                                }
                            }
                        } else if ( message.mainAction != null && message.mainAction.action != ButtonFactory.BUTTON_ACTION_DEEP_LINK ) {
                            getButtonFactory().onButtonClick(context, message.mainAction, message);
                        } else if ( message.mainAction != null ) {
                            SMEventButtonClick smEventButtonClick = new SMEventButtonClick("", "", message.id, BaseMessage.LogicalType.push, message.data, null);
                            getWebServiceManager().sendEvent(this.application, smEventButtonClick);
                        }

                    }

                    // The extras are cleared so that a later onResume or onNewIntent on the same
                    // intent finds no NotificationId and does nothing. This is reached only when
                    // no exception was thrown above. If the cast to Activity or the displayer
                    // fails, the extras stay in place.
                    intent.replaceExtras((Bundle) null);
                } catch (Exception e) {
                    SMLog.e(TAG, "An error occurred while trying to display a message", e);
                }
            }
        }
    }

    // ************* Notifications *************** //

    /**
     * Enable the notifications.
     * By default, the notification are enabled.
     */
    public void enableNotifications() {
        try {
            // Enabling needs a correct start, but disabling does not. Either one sends a SetInfo
            // only when the stored state actually changes.
            if ( correctlyStarted ) {
                StorageManager storageManagerCopy = getStorageManager();
                // Notifications count as enabled only when the stored value is "true". A value
                // never stored counts as disabled.
                boolean notificationEnabled = storageManagerCopy.read(application, PROPERTY_NOTIFICATION_ENABLED).equals("true");
                if ( !notificationEnabled ) {
                    SMLog.i(TAG, "Enabling notifications...");
                    storageManagerCopy.write(application, PROPERTY_NOTIFICATION_ENABLED, "true");
                    getWebServiceManager().sendEvent(application, new SMEventSetInfo());
                } else {
                    SMLog.i(TAG, "Notifications already enabled.");
                }
            } else {
                SMLog.d(TAG, "Melvarel Mobile SDK is not correctly started! Please check the documentation or contact the support.");
            }
        } catch (Exception e) {
            SMLog.e(TAG, "An error occurred while enabling the notifications", e);
        }
    }

    /**
     * Disable the notifications.
     * By default, the notification are enabled.
     */
    public void disableNotifications() {
        try {
            StorageManager storageManagerCopy = getStorageManager();
            // Disabling reads and writes storage even before a correct start.
            boolean notificationEnabled = storageManagerCopy.read(application, PROPERTY_NOTIFICATION_ENABLED).equals("true");
            if ( notificationEnabled ) {
                SMLog.i(TAG, "Disabling notifications...");
                storageManagerCopy.write(application, PROPERTY_NOTIFICATION_ENABLED, "false");
                getWebServiceManager().sendEvent(application, new SMEventSetInfo());
            } else {
                SMLog.i(TAG, "Notifications already disabled.");
            }
        } catch (Exception e) {
            SMLog.e(TAG, "An error occurred while disabling the notifications", e);
        }
    }

    /**
     * Get the status of the notifications: enabled or disabled.
     * Status is only on/off, eg it does not take into account what the OS tells the SDK.
     *
     * @return Notifications are enabled or not.
     */
    public boolean areNotificationEnabled() {
        boolean notificationEnabled = false;
        try {
            // Only the SDK's own switch is read here. The OS permission is checked by
            // areNotificationsAllowedByOS.
            notificationEnabled = getStorageManager().read(application, PROPERTY_NOTIFICATION_ENABLED).equals("true");
        } catch (Exception e) {
            SMLog.e(TAG, "An error occurred while retrieving the notifications status", e);
        }
        return notificationEnabled;
    }

    /**
     * Get the status of the notification allowed by the OS.
     *
     * @return Notifications are enabled or not by the OS.
     */
    public boolean areNotificationsAllowedByOS() {
        boolean notificationEnabled = false;
        try {
            notificationEnabled = getDeviceManager().areNotificationsAllowedByOS(application);
        } catch (Exception e) {
            SMLog.e(TAG, "An error occurred while retrieving the notifications status", e);
        }
        return notificationEnabled;
    }

    /**
     * Set the small icon notification used when displaying the notification.
     * Note that on newer Android versions, the small icon should only be white pixels on a transparent background.
     *
     * @param resource The small icon resource.
     */
    public void setNotificationSmallIcon(int resource) {
        notificationSmallIconResource = resource;
    }

    /**
     * Get the small icon notification used when displaying the notification.
     *
     * @return The small icon resource.
     */
    public int getNotificationSmallIcon() {
        return notificationSmallIconResource;
    }

    /**
     * Set the large icon of the notification used when displaying the notification.
     *
     * @param resource The large icon resource.
     */
    public void setNotificationLargeIcon(int resource) {
        notificationLargeIconResource = resource;
    }

    /**
     * Get the large icon of the notification used when displaying the notification.
     *
     * @return The large icon as a Bitmap.
     */
    public Bitmap getNotificationLargeIcon() {
        Bitmap bitmap;
        try {
            // Returns null if decoding throws. No large icon resource is set by default.
            bitmap = BitmapFactory.decodeResource(application.getResources(), notificationLargeIconResource);
        } catch (Exception e) {
            bitmap = null;
            SMLog.e(TAG, "An error occurred while decoding the resource for the notification large icon", e);
        }
        return bitmap;
    }

    /**
     * Set the icon color notification used when displaying the notification.
     *
     * @param resource The icon color resource.
     */
    public void setNotificationIconColor(int resource) {
        notificationColorIconResource = resource;
    }

    /**
     * Get the icon color notification used when displaying the notification.
     *
     * @return The icon color resource.
     */
    public int getNotificationIconColor() {
        return notificationColorIconResource;
    }

    /**
     * Set this callback to be notified when actions are done on your MainActivity. Those actions allow for example to use
     * different URL, call another Activity, etc.
     *
     * @param callback The callback to use.
     * @deprecated
     */
    @Deprecated
    public void setNotificationCallback(SMNotificationCallback callback) {
        notificationCallback = callback;
    }

    /**
     * Get the callback.
     *
     * @return The callback (may be null).
     */
    SMNotificationCallback getNotificationCallback() {
        return notificationCallback;
    }

    /**
     * Display the last received remote notification.
     *
     * @param activity The Activity.
     */
    public void displayLastReceivedRemotePushNotification(Activity activity) {
        try {
            // Does nothing when no notification is cached.
            NotificationMessage message = getCacheManager().getLatestNotification();
            if ( message != null ) {
                getNotificationMessageDisplayer().displayMessage(activity, message);
            }
        } catch (Exception e) {
            SMLog.e(TAG, "An error occurred while trying to display a message", e);
        }
    }

    /**
     * Get the last remote message received.
     * Return a HashMap with the keys "id" for the id of the message and "title" for the title of the message.
     * If no message received before, then returns null.
     *
     * @return The last remote message received.
     */
    public HashMap<String, String> getLastRemotePushNotification() {
        HashMap<String, String> jsonMessage = null;
        try {
            NotificationMessage message = getCacheManager().getLatestNotification();
            if ( message != null ) {
                // Returns null when no notification was cached, and a map with "id" and "title"
                // otherwise.
                jsonMessage = new HashMap<>();
                jsonMessage.put("id", message.id);
                jsonMessage.put("title", message.notificationTitle);
            }
        } catch (Exception e) {
            SMLog.e(TAG, "An error occurred while retrieving the latest notification", e);
        }
        return jsonMessage;
    }

    /**
     * Get the remote message display type.
     *
     * @return The remote message display type.
     */
    public SMRemoteMessageDisplayType getRemoteMessagesDisplayType() {
        return REMOTE_MESSAGE_DISPLAY_TYPE;
    }

    // ************* Push (Tracked mode) *************** //

    /**
     * Create the notification with the content of the Intent.
     *
     * @param intent  The Intent.
     * @param context The context.
     */
    public void displayNotification(Context context, Intent intent) {
        try {
            getPushManager().treatPush(intent, context);
        } catch (Exception e) {
            SMLog.e(TAG, "An error occured while treating the push.", e);
        }
    }

    /**
     * This method should be used if the *Tracked mode* (ie. interactive push and/or statistics about push opened) is needed.
     * It transforms the content of the Intent into the SMNotificationMessage.
     *
     * @param intent                       The Intent.
     * @param notificationMessageRetrieved The callback to use when finished.
     */
    public void retrieveNotificationMessage(Intent intent, final OnSMNotificationMessageRetrieved notificationMessageRetrieved) {
        // Null arguments are logged and the method returns without calling the callback.
        if ( intent == null ) {
            SMLog.e(TAG, "The intent cannot be null", new IllegalArgumentException("The intent cannot be null"));
            return;
        }
        if ( notificationMessageRetrieved == null ) {
            SMLog.e(TAG, "The notificationMessageRetrieved cannot be null", new IllegalArgumentException("The notificationMessageRetrieved cannot be null"));
            return;
        }
        try {
            final Bundle extras = intent.getExtras();
            SMNotificationMessage message = null;

            if ( extras != null ) {
                message = new SMNotificationMessage(extras);
            }

            // An intent without a message id is treated as not coming from the SDK, and neither
            // callback is called.
            if ( message == null || message.id == null || message.id.equals("") ) {
                SMLog.d(TAG, "Not the payload of a Melvarel push, nothing is done.");
                return;
            }

            if ( message.needsDecryption ) {
                SMLog.i(TAG, "The message needs decrypting");

                fetchDecryptionKey(new SMCallback() {
                    @Override
                    public void onSuccess(String data) {
                        // The message is rebuilt from the same extras once SECURITY_DECRYPTION_KEY
                        // holds the fetched key. The first, undecrypted instance is discarded.
                        SMNotificationMessage decryptedMessage = new SMNotificationMessage(extras);
                        notificationMessageRetrieved.onSuccess(decryptedMessage);
                    }

                    @Override
                    public void onError(int status, Exception error) {
                        SMLog.e(TAG, "Error while retrieving the security key", error);
                        notificationMessageRetrieved.onError(error);
                    }
                });
            } else {
                notificationMessageRetrieved.onSuccess(message);
            }
        } catch (Exception e) {
            notificationMessageRetrieved.onError(e);
        }
    }

    /**
     * If push statistics check is used, this method must be called to notify that the notification has been received and
     * assimilated.
     *
     * @param notificationMessage The SMNotificationMessage to notify the machine that the push has been received.
     */
    public void setNotificationMessageAsReceived(SMNotificationMessage notificationMessage) {
        if ( notificationMessage == null ) {
            SMLog.e(TAG, "notificationMessage cannot be null", new IllegalArgumentException("notificationMessage cannot be null"));
            return;
        }
        try {
            // The same SMEventPushReceived goes through sendSMEvent. It is not a UserCustomEvent,
            // so it is never deduplicated.
            sendSMEvent(new SMEventPushReceived(notificationMessage.id, notificationMessage.logicalType, notificationMessage.data));
        } catch (Exception e) {
            SMLog.e(TAG, "An error occurred when sending the pushReceived event", e);
        }
    }

    /**
     * If push statistics check is used, this method must be called when the notification has been seen by the user.
     *
     * @param notificationMessage The SMNotificationMessage to notify the machine that the push has been shown.
     */
    public void setNotificationMessageAsSeen(SMNotificationMessage notificationMessage) {
        if ( notificationMessage == null ) {
            SMLog.e(TAG, "notificationMessage cannot be null", new IllegalArgumentException("notificationMessage cannot be null"));
            return;
        }
        try {
            // The seen state is reported with an opened event.
            sendSMEvent(new SMEventPushOpened(notificationMessage.id, notificationMessage.logicalType, notificationMessage.data));
        } catch (Exception e) {
            SMLog.e(TAG, "An error occurred when sending the pushReceived event", e);
        }
    }

    /**
     * Method to call when the user clicked on a button (and the SDK is not used automatically), in order to send a corresponding
     * click event to the server.
     *
     * @param message The SMNotificationMessage to use for the click event.
     * @param button  The SMNotificationButton to use for the click event.
     */
    public void setButtonAsClicked(SMNotificationMessage message, SMNotificationButton button) {
        if ( message == null ) {
            SMLog.e(TAG, "notificationMessage cannot be null", new IllegalArgumentException("notificationMessage cannot be null"));
            return;
        }
        if ( button == null ) {
            SMLog.e(TAG, "notificationButton cannot be null", new IllegalArgumentException("notificationButton cannot be null"));
            return;
        }
        try {
            sendSMEvent(new SMEventButtonClick(button.id, button.label, message.id, message.logicalType, message.data, button.data));
        } catch (Exception e) {
            SMLog.e(TAG, "An error occurred when sending the pushReceived event", e);
        }
    }

    // ************* In-App Messages *************** //

    /**
     * Enable the automatic check of In-App Messages.
     *
     * @param type The type of refresh to use.
     */
    public void enableInAppMessages(SMInAppRefreshType type) {
        try {
            if ( correctlyStarted ) {
                StorageManager storageManagerCopy = getStorageManager();
                // Only the first enabling sends the events. The refresh type below is stored and
                // applied, and messages are fetched, on every call, so calling again with another
                // type switches the type.
                boolean iamEnabled = storageManagerCopy.read(application, SMManager.PROPERTY_IN_APP_MESSAGE_ENABLED).equals("true");
                if ( !iamEnabled ) {
                    SMLog.i(TAG, "Enabling In-App messages..");

                    WebServiceManager webServiceManagerCopy = getWebServiceManager();

                    storageManagerCopy.write(application, SMManager.PROPERTY_IN_APP_MESSAGE_ENABLED, "true");

                    // SMEventInAppOptOut is sent on both enabling and disabling, after the stored
                    // flag has been updated.
                    webServiceManagerCopy.sendEvent(application, new SMEventInAppOptOut());
                    webServiceManagerCopy.sendEvent(application, new SMEventSetInfo());
                } else {
                    SMLog.i(TAG, "In-App messages already enabled.");
                }

                storageManagerCopy.write(application, SMManager.PROPERTY_IN_APP_MESSAGE_REFRESH_TYPE, type.toString());

                inAppMessagesActivated = true;
                IN_APP_MESSAGES_REFRESH_TYPE = type;

                getInAppMessageManager().fetchNewMessages(application);
            } else {
                SMLog.d(TAG, "Melvarel Mobile SDK is not correctly started! Please check the documentation or contact the support.");
            }
        } catch (Exception e) {
            SMLog.e(TAG, "An error occurred while enabling the In App Messages", e);
        }
    }

    /**
     * Get the status of the automatic check of in-app messages.
     *
     * @return automatic check for in-app messages is enabled/disabled.
     */
    public boolean areInAppMessagesEnabled() {
        // This reflects the stored flag, not inAppMessagesActivated.
        boolean iamEnabled = false;
        try {
            iamEnabled = getStorageManager().read(application, SMManager.PROPERTY_IN_APP_MESSAGE_ENABLED).equals("true");
        } catch (Exception e) {
            SMLog.e(TAG, "An error occurred while retrieving the In App Messages status", e);
        }
        return iamEnabled;
    }

    /**
     * Disable the automatic check for In-App messages.
     */
    public void disableInAppMessages() {
        try {
            StorageManager storageManagerCopy = getStorageManager();
            WebServiceManager webServiceManagerCopy = getWebServiceManager();

            // Disabling also resets the in-memory type to None, so the refresh stops in this
            // process as well.
            boolean iamEnabled = storageManagerCopy.read(application, SMManager.PROPERTY_IN_APP_MESSAGE_ENABLED).equals("true");
            if ( iamEnabled ) {
                SMLog.i(TAG, "Disabling In-App messages...");
                storageManagerCopy.write(application, SMManager.PROPERTY_IN_APP_MESSAGE_ENABLED, "false");
                // "None" is stored as an enum name, so valueOf in start can read it back.
                storageManagerCopy.write(application, SMManager.PROPERTY_IN_APP_MESSAGE_REFRESH_TYPE, "None");

                inAppMessagesActivated = false;
                IN_APP_MESSAGES_REFRESH_TYPE = SMInAppRefreshType.None;

                webServiceManagerCopy.sendEvent(application, new SMEventInAppOptOut());
                webServiceManagerCopy.sendEvent(application, new SMEventSetInfo());
            } else {
                SMLog.i(TAG, "In-App messages already disabled.");
            }
        } catch (Exception e) {
            SMLog.e(TAG, "An error occurred while disabling the In App Messages", e);
        }
    }

    /**
     * Method to display the In-App message with the given id.
     *
     * @param messageId The id of the message.
     * @param activity  The Activity.
     */
    public void displayMessage(String messageId, Activity activity) {
        try {
            getInAppMessageManager().displayMessageById(messageId, activity);
        } catch (Exception e) {
            SMLog.e(TAG, "An error occurred while trying to display a message", e);
        }
    }

    /**
     * GIve the valid In-App Messages/Campaigns.
     *
     * @param callback This is called once the data is received.
     */
    public void getInAppMessages(final SMInAppMessageReturn callback) {
        try {
            // The callback receives the list on success and null when an exception is thrown here.
            getInAppMessageManager().getUsableMessages(application, messages -> {
                if ( callback != null ) {
                    callback.onRetrieve((ArrayList) messages);
                }
            });
        } catch (Exception e) {
            if ( callback != null ) {
                callback.onRetrieve(null);
            }
            SMLog.e(TAG, "An error occurred while retrieving the In App Messages", e);
        }
    }

    /**
     * Set the In-App Message as seen: Statistics send to the server and message not displayed again either automatically or with
     * displayMessage.
     *
     * @param message The SMInAppMessage.
     */
    public void setInAppMessageAsSeen(SMInAppMessage message) {
        try {
            // The seen check keeps the opened event to one per message. A null message throws and
            // is only logged.
            if ( !message.seen ) {
                getInAppMessageManager().markAsSeen(application, message);
                getWebServiceManager().sendEvent(application, getEventPushOpened(message.id, message.data));
            }
        } catch (Exception e) {
            SMLog.e(TAG, "An error occurred while marking the In App message as seen", e);
        }
    }

    /**
     * Set the In-App Message as not seen.
     * <br/>Statistics will not be sent to the server.
     *
     * @param message The SMInAppMessage to set as unseen.
     */
    public void setInAppMessageAsUnseen(SMInAppMessage message) {
        try {
            if ( message.seen ) {
                getInAppMessageManager().markAsUnseen(application, message);
            }
        } catch (Exception e) {
            SMLog.e(TAG, "An error occurred while marking the In App message as unseen", e);
        }
    }

    /**
     * Execute the action of the In-App Message's button
     *
     * @param context The Context.
     * @param button  The SMNotificationButton.
     * @param message The SMInAppMessage.
     */
    public void executeButtonAction(Context context, SMNotificationButton button, SMInAppMessage message) {
        try {
            getButtonFactory().onButtonClick(context, button, message);
        } catch (Exception e) {
            SMLog.e(TAG, "An error occurred while executing the action of the button", e);
        }
    }

    /**
     * Mark the In-App Message as deleted.
     *
     * @param id The id of the In-App Message.
     */
    public void deleteInAppMessage(String id) {
        try {
            getInAppMessageManager().markAsDeleted(application, id);
        } catch (Exception e) {
            SMLog.e(TAG, "An error occurred while deleting the In-App message", e);
        }
    }

    /**
     * Mark a list of In-App Messages as deleted.
     *
     * @param ids The ids of the In-App message to mark as deleted.
     */
    public void deleteInAppMessages(String[] ids) {
        try {
            getInAppMessageManager().markAsDeleted(application, ids);
        } catch (Exception e) {
            SMLog.e(TAG, "An error occurred while deleting the In-App messages", e);
        }
    }

    // ************* In-App Contents *************** //

    /**
     * Get the valid In-App Contents.
     *
     * @param zoneId          The zoneId of the redirections.
     * @param authorizedTypes All the types that are needed.
     * @param count           Number of In-App Contents needed to be returned.
     * @return The list of SMInAppContent related to the zoneId and the authorizedTypes if present and valid.
     */
    public ArrayList<SMInAppContent> getInAppContents(String zoneId, SMContentType authorizedTypes, int count) {
        ArrayList<SMInAppContent> messages;
        try {
            // This synchronous variant returns an empty list on error, while the callback variant
            // passes null.
            messages = getInAppContentManager().getUsableContent(zoneId, authorizedTypes, count);
        } catch (Exception e) {
            messages = new ArrayList<>();
            SMLog.e(TAG, "An error occurred while retrieving and filtering the In App Contents", e);
        }
        return messages;
    }

    /**
     * Get the valid In-App Contents.
     *
     * @param zoneId          The zoneId of the redirections.
     * @param authorizedTypes All the types that are needed.
     * @param count           Number of In-App Contents needed to be returned.
     * @param callback        This is called once the data is received.
     */
    public void getInAppContents(String zoneId, SMContentType authorizedTypes, int count, final SMInAppContentReturn callback) {
        try {
            getInAppContentManager().getUsableContent(application, zoneId, authorizedTypes, count, messages -> {
                if ( callback != null ) {
                    callback.onRetrieve((ArrayList) messages);
                }
            });
        } catch (Exception e) {
            if ( callback != null ) {
                callback.onRetrieve(null);
            }
            SMLog.e(TAG, "An error occurred while retrieving and filtering the In App Contents", e);
        }
    }

    /**
     * Set the In-App Content as seen: Statistics send to the server.
     *
     * @param message The SMInAppContent.
     */
    public void setInAppContentAsSeen(SMInAppContent message) {
        try {
            // Same single-event rule as for in-app messages. The display mode is passed along with
            // the opened event.
            if ( !message.seen ) {
                getInAppContentManager().markAsSeen(application, message);
                getWebServiceManager().sendEvent(application, getEventPushOpened(message.id, message.data, message.displayMode));
            }
        } catch (Exception e) {
            SMLog.e(TAG, "An error occurred while marking the In App Content as seen", e);
        }
    }

    /**
     * Execute the action of the In-App Content's link
     *
     * @param context The Context.
     * @param link    The SMLink.
     * @param message The SMInAppContent.
     */
    public void executeLinkAction(Context context, SMLink link, SMInAppContent message) {
        try {
            getButtonFactory().onButtonClick(context, link, message);
        } catch (Exception e) {
            SMLog.e(TAG, "An error occurred while executing the action of the link", e);
        }
    }

    // ************* Geolocation *************** //

    /**
     * Enable the geolocation if previously disabled by disableGeolocation().
     * This requires the Plot proprietary SDK to be previously installed.
     */
    public void enableGeolocation() {
        // The geolocation methods act only when geolocation was requested in SMSettings at start
        // and plotApiStarted is true. Otherwise they log, and isGeolocationEnabled returns false.
        if ( geolocationActivated && plotApiStarted ) {
            try {
                Class.forName("com.plotprojects.retail.android.Plot");
                if ( !Plot.isEnabled() ) {
                    Plot.enable();
                    SMLog.i(TAG, "Geolocation enabled");
                    // Location state is stored as "1" or "0", unlike the "true" or "false" used
                    // for the other flags. A SetInfo is sent only when Plot's state actually
                    // changes.
                    getStorageManager().write(application, SMManager.PROPERTY_LOCATION_ENABLED, "1");
                    getWebServiceManager().sendEvent(application, new SMEventSetInfo());
                }
            } catch (ClassNotFoundException e) {
                SMLog.d(TAG, "WARNING: The SDK tried use geolocation but it cannot find the necessary API. Are you missing a dependency to plot-android from PlotProjects? (cf. document 'Using the SDK')");
            } catch (Exception e) {
                SMLog.e(TAG, "WARNING: an error occured when using the PlotProjects API.", e);
            }
        } else {
            SMLog.d(TAG, "WARNING: You cannot enable geolocation if it wasn't activated on SMSettings when starting the SDK");
        }

    }

    /**
     * Disable the geolocation.
     * This requires the Plot proprietary SDK to be previously installed.
     */
    public void disableGeolocation() {
        if ( geolocationActivated && plotApiStarted ) {
            try {
                Class.forName("com.plotprojects.retail.android.Plot");
                if ( Plot.isEnabled() ) {
                    Plot.disable();
                    SMLog.i(TAG, "Geolocation disabled");
                    // Same "0" encoding and same rule: state is written and a SetInfo is sent only
                    // when Plot was enabled.
                    getStorageManager().write(application, SMManager.PROPERTY_LOCATION_ENABLED, "0");
                    getWebServiceManager().sendEvent(application, new SMEventSetInfo());
                }
            } catch (ClassNotFoundException e) {
                SMLog.d(TAG, "WARNING: The SDK tried use geolocation but it cannot find the necessary API. Are you missing a dependency to plot-android from PlotProjects? (cf. document 'Using the SDK')");
            } catch (Exception e) {
                SMLog.e(TAG, "WARNING: an error occured when using the PlotProjects API.", e);
            }
        } else {
            SMLog.d(TAG, "WARNING: You cannot disable geolocation if it wasn't activated on SMSettings when starting the SDK");
        }

    }

    /**
     * Get current status of the Geolocation
     * This requires the Plot proprietary SDK to be previously installed.
     *
     * @return True if geolocalisation is enabled, False if not.
     */
    public boolean isGeolocationEnabled() {
        if ( geolocationActivated && plotApiStarted ) {
            try {
                Class.forName("com.plotprojects.retail.android.Plot");
                return Plot.isEnabled();
            } catch (ClassNotFoundException e) {
                SMLog.d(TAG, "WARNING: The SDK tried use geolocation but it cannot find the necessary API. Are you missing a dependency to plot-android from PlotProjects? (cf. document 'Using the SDK')");
            } catch (Exception e) {
                SMLog.e(TAG, "WARNING: an error occured when using the PlotProjects API.", e);
            }
        }
        return false;
    }

    // ************* Events *************** //

    /**
     * Send the event to the server (or store it to send it later). This is used also by the SDK.
     *
     * @param event The event to send.
     * @deprecated
     */
    @Deprecated
    public void sendEvent(SMEvent event) {
        // This path skips the custom-event deduplication done in sendSMEvent.
        getWebServiceManager().sendEvent(application, event);
    }

    /**
     * Send the event to the server (or store it to send it later). This is used also by the SDK.
     *
     * @param event The event to send.
     */
    public void sendSMEvent(SMEvent event) {
        try {
            // A custom event with data is sent only if at least one of its values changed since the last time
            if ( event.Action == SMEventActionEnum.UserCustomEvent && event.Data != null ) {
                boolean noValueChanged = true;
                SharedPreferences prefs = application.getSharedPreferences("SMEventParams", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                for ( Map.Entry<String, String> dataEntry : event.Data.entrySet() ) {
                    // A missing key reads as "", so a first value of "" counts as unchanged. An
                    // empty Data map also leaves noValueChanged true and drops the event.
                    String storedValue = prefs.getString(dataEntry.getKey(), "");
                    if ( !dataEntry.getValue().equals(storedValue) ) {
                        editor.putString(dataEntry.getKey(), dataEntry.getValue());
                        noValueChanged = false;
                    }
                }
                if ( noValueChanged ) {
                    SMLog.i(TAG, "No value changed since the last time they were sent so this custom event will not be sent");
                    return;
                }
                // New values are persisted only when the event actually goes out. The early return
                // above leaves the editor unapplied, so nothing is written for a dropped event.
                editor.apply();
            }

            getWebServiceManager().sendEvent(application, event);
        } catch (Exception e) {
            SMLog.e(TAG, "An error occurred while sending an event", e);
        }

    }

    /**
     * Does nothing.
     *
     * @deprecated
     */
    @Deprecated
    public void sendDeviceInfos() {
    }

    /**
     * Send additional device information to the backend if it changed.
     *
     * @param smDeviceInfos The SMDeviceInfos containing the additional information.
     */
    public void sendDeviceInfos(SMDeviceInfos smDeviceInfos) {
        // A null argument is ignored without logging.
        if ( smDeviceInfos != null ) {
            try {
                HashMap<String, String> infos = new HashMap<>();
                infos.put(PROPERTY_EXTERNAL_ID, smDeviceInfos.ExternalId);
                // A SetInfo is sent only when the external id differs from the stored one. The
                // stored value is updated before sending.
                HashMap<String, String> toBeSent = checkStoredInfos(infos);
                if(toBeSent.size() > 0) {
                    storeNewInfos(toBeSent);
                    getWebServiceManager().sendEvent(application, new SMEventSetInfo());
                }
            } catch (Exception e) {
                SMLog.e(TAG, "An error occurred while sending an event", e);
            }
        }
    }

    // ************* Variables *************** //

    /**
     * Storage key.
     */
    final String FIRST_LAUNCH = "FirstLaunch";

    /**
     * Storage key.
     */
    final String SDK_VERSION = "SMSDKVersion";

    /**
     * Storage key.
     */
    final String SYSTEM_VERSION = "SMSystemVersion";

    /**
     * Storage key.
     */
    final String COUNTRY = "SMCountry";

    /**
     * Storage key.
     */
    final String TIME_ZONE = "SMTimeZone";

    /**
     * Storage key.
     */
    final String FIRST_SET_INFO_STATUS = "SMFirstSetInfoStatus";

    /**
     * Stored value marking the first SetInfo as sent.
     */
    final String STATUS_SENT = "sent";

    /**
     * Get the string of the version of the SDK used to make calls to the server.
     *
     * @return The string of the version of the SDK.
     */
    String getSDKVersion() {
        // The version is stored as SDK_VERSION, so changing VERSION_LIB makes the next start send
        // a SetInfo.
        return VERSION_LIB;
    }

    /**
     * Version of the library to know which version is used easily.
     */
    public final static String VERSION_LIB = "3.7.0";

}
