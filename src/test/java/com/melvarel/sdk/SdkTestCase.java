package com.melvarel.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.melvarel.standin.PlatformStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * Runs each test against a new platform stand-in on 127.0.0.1, with the SDK's state as in a new
 * process.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {

    static final String CLIENT_ID = "test-client";
    static final String PRIVATE_KEY = "test-private-key";

    PlatformStandIn standIn;
    Application application;

    @Before
    public void startStandIn() throws Exception {
        // SMManager's static fields keep their values from one test to the next, so restartSdk()
        // clears what the previous test left before anything else runs.
        application = RuntimeEnvironment.getApplication();
        SMManager.DEBUG = true;
        restartSdk();
        // The device is online
        ConnectivityManager connectivityManager = application.getSystemService(ConnectivityManager.class);
        // The active network gets a capability set holding NET_CAPABILITY_INTERNET, so a
        // capability check on it reports internet access.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivityManager).setNetworkCapabilities(connectivityManager.getActiveNetwork(), capabilities);
        // Port 0 lets the system pick a free port, which getUrl() reads later. getUrl() throws
        // until start() has run, so settings() must not be called before this point.
        standIn = new PlatformStandIn(CLIENT_ID, PRIVATE_KEY);
        standIn.start(0);
    }

    @After
    public void stopStandIn() {
        standIn.stop();
    }

    SMSettings settings() {
        SMSettings settings = new SMSettings();
        settings.WebServiceUrl = standIn.getUrl() + "/";
        settings.ClientId = CLIENT_ID;
        settings.PrivateKey = PRIVATE_KEY;
        settings.DoNotFetchTheToken = true;
        return settings;
    }

    /**
     * Starts the SDK and waits for the device to be registered.
     */
    SMManager startSdk(SMSettings settings) {
        // start() returns before registration finishes, so a non-empty device id is taken as the
        // sign that it is done. If the id stays empty, await() fails after 10 seconds.
        SMManager.getInstance().start(settings, application);
        await(() -> !SMManager.getInstance().getDeviceId().isEmpty());
        return SMManager.getInstance();
    }

    /**
     * Runs the main looper until the condition holds, for 10 seconds at most.
     */
    static void await(BooleanSupplier condition) {
        // The condition is checked before the deadline, so one that already holds returns at once
        // without running the looper. Otherwise each pass runs the main looper's pending work,
        // then sleeps 10 ms so background threads can move on.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Condition not met in time");
            }
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Lets the background work that is under way end, then runs what it posted.
     */
    static void settle() {
        // Runs for a fixed 300 ms, about 30 passes, with no condition to stop early. Work that
        // takes longer than that is not seen.
        long end = System.currentTimeMillis() + 300;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Gives the SDK the state of a new process; the application's files and storage stay.
     */
    void restartSdk() throws Exception {
        SMManager manager = SMManager.getInstance();
        // The handler was registered on the application of an earlier start, and it would stay
        // registered there without this call.
        if (manager.application != null) {
            manager.application.unregisterActivityLifecycleCallbacks(manager.getApplicationStateHandler());
        }
        // Each static goes back to its value for a new process; a static missing from this list
        // keeps its value from the previous test.
        SMManager.GOOGLE_APPLICATION_ID = "";
        SMManager.SECURITY_PRIVATE_KEY = "";
        SMManager.SECURITY_PUBLIC_KEY = "";
        SMManager.SECURITY_DECRYPTION_KEY = "";
        SMManager.WEB_SERVICE_URL = "";
        SMManager.CACHE_ITEM_LIFE_SPAN = SMClearCache.Auto;
        SMManager.IN_APP_MESSAGES_REFRESH_TYPE = SMInAppRefreshType.None;
        SMManager.IN_APP_CONTENT_REFRESH_TYPE = SMInAppRefreshType.None;
        SMManager.NOTIFICATION_ACTIVITY = SMNotificationActivity.class;
        SMManager.MAIN_ACTIVITY = null;
        SMManager.REMOTE_MESSAGE_DISPLAY_TYPE = SMRemoteMessageDisplayType.Automatic;
        SMManager.enableNotifications = true;
        SMManager.firstSetInfoSent = false;
        SMManager.inAppContentActivated = false;
        SMManager.inAppMessagesActivated = false;
        SMManager.geolocationActivated = false;
        SMManager.plotApiStarted = false;
        SMManager.loadCacheAsynchronously = false;
        SMManager.doNotFetchTheToken = false;
        SMManager.doNotListenToThePush = false;
        SMManager.addInAppMessageFromPushToInAppMessageList = false;
        SMManager.securityProviderUpdateErrorCode = 0;
        SMManager.googleToken = "";
        SMManager.newTokenAlreadyReceived = false;
        SMManager.webViewNavigationOverride = null;
        manager.application = null;
        manager.correctlyStarted = false;
        manager.observerManager = new SMObserverManager();
        // These fields are private, so they are cleared through reflection. Each name must match a
        // declared field exactly, or getDeclaredField throws NoSuchFieldException and every test
        // fails in setup.
        for (String name : new String[]{"cacheManager", "notificationManager", "applicationStateHandler", "webServiceManager", "inAppContentManager", "storageManager"}) {
            Field field = SMManager.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(manager, null);
        }
    }
}
