/*
 * Robolectric tests that drive SMManager against the standIn platform server and check what
 * reaches it: device registration as SetInfo requests, events, token changes, the notification
 * switch and the decryption key. Each test starts the SDK through startSdk, acts on the manager,
 * then polls with await until standIn holds the expected number of requests and the SDK's events
 * cache is empty, so assertions read a settled state. Between steps, restartSdk begins a new
 * launch while stored files remain, which is how the once-only and retry rules are checked.
 * settle() comes before any check that nothing more was sent.
 */
package com.melvarel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonObject;
import com.melvarel.standin.PlatformStandIn;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.net.URI;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class PlatformJobsTest extends SdkTestCase {

    // Job 1
    @Test
    public void startRegistersTheDeviceOnce() throws Exception {
        // One start yields exactly one device on standIn, and that device's key is the id the
        // manager reports. The LiveData value can lag the getter, so it is polled with await
        // rather than asserted at once.
        SMManager manager = startSdk(settings());
        assertEquals(1, standIn.getDevices().size());
        String id = standIn.getDevices().keySet().iterator().next();
        assertEquals(id, manager.getDeviceId());
        await(() -> id.equals(manager.getObserverManager().getDeviceIdLiveData().getValue()));

        restartSdk(); // the app is launched again, nothing changed
        startSdk(settings());
        settle();
        // A second start with unchanged settings must not register again: standIn still holds one
        // SetInfo, and the stored id is reused.
        assertEquals(1, standIn.getSetInfos().size());
        assertEquals(id, SMManager.getInstance().getDeviceId());

        restartSdk(); // again, with the application set before the one-argument start
        // The two-step path, setApplication followed by the one-argument start, must also end with
        // correctlyStarted set.
        SMManager.getInstance().setApplication(application);
        SMManager.getInstance().start(settings());
        assertTrue(SMManager.getInstance().correctlyStarted);
    }

    @Test
    public void startWithoutClientIdPrivateKeyOrUrlDoesNotStart() throws Exception {
        // Each pass blanks one required setting: pass 0 nulls ClientId, pass 1 sets PrivateKey to
        // the empty string, and pass 2 nulls WebServiceUrl. restartSdk runs first so no pass
        // inherits the previous one's state.
        for (int missing = 0; missing < 3; missing++) {
            restartSdk();
            SMSettings settings = settings();
            if (missing == 0) settings.ClientId = null;
            if (missing == 1) settings.PrivateKey = "";
            if (missing == 2) settings.WebServiceUrl = null;
            SMManager.getInstance().start(settings, application);
            settle();
            assertFalse(SMManager.getInstance().correctlyStarted);
            assertEquals("", SMManager.getInstance().getDeviceId());
        }
        // Checked once, after all three passes: none of them reached standIn.
        assertTrue(standIn.getSetInfos().isEmpty());
    }

    // Every request is signed with the private key; a refused one (401) registers nothing, and an
    // event sent before the registration goes out once the device is registered.
    @Test
    public void aRefusedRegistrationIsRetriedAtTheNextStartWithTheEventsWaiting() throws Exception {
        SMSettings wrongKey = settings();
        wrongKey.PrivateKey = "wrong-key";
        SMManager.getInstance().start(wrongKey, application);
        // The 401 answer is visible only in the SM_SDK log, so the test waits for that entry
        // before sending the event.
        await(() -> ShadowLog.getLogsForTag("SM_SDK").stream().anyMatch(log -> log.msg.contains("error 401")));
        SMManager.getInstance().sendSMEvent(customEvent("color", "green"));
        // While no device is registered, the event is not sent. It is written to the SMEventCache
        // file with status Failed.
        await(this::failedEventIsSaved);
        assertEquals("", SMManager.getInstance().getDeviceId());
        assertTrue(standIn.getSetInfos().isEmpty());
        assertTrue(standIn.getEvents().isEmpty());

        restartSdk();
        // After the restart, the correct key lets registration succeed, and the waiting green
        // event goes out as the first event standIn receives.
        SMManager manager = startSdk(settings());
        assertEquals(standIn.getDevices().keySet().iterator().next(), manager.getDeviceId());
        assertEquals("green", awaitEvents(1).getAsJsonObject("Data").get("color").getAsString());
    }

    // Job 2
    @Test
    public void reloadWithAnotherClientIdRegistersAnew() throws Exception {
        SMManager manager = startSdk(settings());
        String firstId = manager.getDeviceId();
        manager.sendSMEvent(customEvent("color", "blue"));
        awaitEvents(1);
        String[] result = {null};
        // Reloading with identical settings keeps the device: the SetInfo count stays at 1 and the
        // id is unchanged.
        manager.reload(settings(), recorder(result));
        settle();
        assertEquals(1, standIn.getSetInfos().size());
        assertEquals(firstId, manager.getDeviceId());

        // A second server with its own client id and key, so a reload that points here must
        // register a fresh device on it.
        PlatformStandIn other = new PlatformStandIn("other-client", "other-key");
        other.start(0);
        try {
            SMSettings settings = settings();
            settings.WebServiceUrl = other.getUrl();
            settings.ClientId = "other-client";
            settings.PrivateKey = "other-key";
            manager.reload(settings, recorder(result));
            await(() -> result[0] != null);
            // "ok " with nothing after it means onSuccess ran with empty data.
            assertEquals("ok ", result[0]);
            assertEquals(1, other.getDevices().size());
            assertEquals(other.getDevices().keySet().iterator().next(), manager.getDeviceId());
            // The values already sent to the former platform are sent to the new one
            manager.sendSMEvent(customEvent("color", "blue"));
            await(() -> other.getEvents().size() == 1);
            // The repeated blue value reaches the new server tagged with the new device id.
            assertEquals(manager.getDeviceId(), other.getEvents().get(0).get("DeviceID").getAsString());
        } finally {
            // Stopped in finally so this server does not outlive a failed assertion.
            other.stop();
        }
    }

    // Job 3
    @Test
    public void aNewTokenIsStoredSentBroadcastAndPosted() {
        SMSettings settings = settings();
        // The token that SMMessagingService receives is only honoured when DoNotFetchTheToken is
        // false; the next test shows the opposite case.
        settings.DoNotFetchTheToken = false;
        SMManager manager = startSdk(settings);
        // Both lists gather what the SDK publishes, one from the SMReceivedGCMToken local
        // broadcast and one from the token LiveData, so each can be counted.
        List<String> broadcast = new ArrayList<>();
        LocalBroadcastManager.getInstance(application).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcast.add(intent.getStringExtra("SMDataGCMToken"));
            }
        }, new IntentFilter("SMReceivedGCMToken"));
        List<String> posted = new ArrayList<>();
        manager.getObserverManager().getTokenLiveData().observeForever(posted::add);

        Robolectric.setupService(SMMessagingService.class).onNewToken("token-1");
        // The new token produces a second SetInfo, after the one from registration, and that
        // SetInfo carries DeviceToken.
        JsonObject setInfo = awaitSetInfos(2);
        assertEquals("token-1", setInfo.get("DeviceToken").getAsString());
        assertEquals("token-1", manager.getGCMToken());
        await(() -> posted.size() == 1 && broadcast.size() == 1);
        assertEquals(List.of("token-1"), broadcast);
        assertEquals(List.of("token-1"), posted);

        // setFirebaseToken follows the same path: a third SetInfo, one more broadcast and one more
        // post.
        manager.setFirebaseToken("token-2");
        assertEquals("token-2", awaitSetInfos(3).get("DeviceToken").getAsString());
        assertEquals("token-2", manager.getGCMToken());
        await(() -> posted.size() == 2 && broadcast.size() == 2);
        assertEquals("token-2", broadcast.get(1));
        assertEquals("token-2", posted.get(1));

        // Repeating token-2 through both entry points is treated as no change: no fourth SetInfo
        // and no third broadcast.
        manager.setFirebaseToken("token-2");
        Robolectric.setupService(SMMessagingService.class).onNewToken("token-2");
        settle();
        assertEquals(3, standIn.getSetInfos().size());
        assertEquals(2, broadcast.size());
    }

    // With DoNotFetchTheToken, Firebase's token is ignored; the first token sets the notification
    // switch from EnableNotifications.
    @Test
    public void theFirstTokenSetsTheNotificationSwitchFromTheSettings() {
        SMSettings settings = settings();
        settings.EnableNotifications = false;
        SMManager manager = startSdk(settings);
        // With the settings' default DoNotFetchTheToken, the service's token is dropped: the token
        // stays empty and no SetInfo is added.
        Robolectric.setupService(SMMessagingService.class).onNewToken("ignored");
        settle();
        assertEquals("", manager.getGCMToken());
        assertEquals(1, standIn.getSetInfos().size());

        manager.setFirebaseToken("token-1");
        // The first token carries OptOut "1" because EnableNotifications was false.
        // enableNotifications then sends "0" in a third SetInfo.
        assertEquals("1", awaitSetInfos(2).get("OptOut").getAsString());
        assertFalse(manager.areNotificationEnabled());
        manager.enableNotifications();
        assertEquals("0", awaitSetInfos(3).get("OptOut").getAsString());
    }

    // Job 4
    @Test
    public void eventsReachThePlatformOnce() {
        SMManager manager = startSdk(settings());
        manager.sendSMEvent(customEvent("color", "blue"));
        JsonObject event = awaitEvents(1);
        assertEquals("UserCustomEvent", event.get("Action").getAsString());
        assertEquals("blue", event.getAsJsonObject("Data").get("color").getAsString());
        assertEquals(manager.getDeviceId(), event.get("DeviceID").getAsString());

        // The repeated blue event sent through sendSMEvent is not sent again. The count of 2 is
        // reached by the login event alone, which is therefore the last one.
        manager.sendSMEvent(customEvent("color", "blue"));
        manager.sendSMEvent(new SMEventUser(SMEventActionEnum.UserLogin, "user@example.com"));
        event = awaitEvents(2);
        assertEquals("UserLogin", event.get("Action").getAsString());
        assertEquals("user@example.com", event.get("Email").getAsString());

        // sendEvent does send the same blue event again, which makes 3. settle then confirms no
        // fourth event appeared.
        manager.sendEvent(customEvent("color", "blue"));
        assertEquals("UserCustomEvent", awaitEvents(3).get("Action").getAsString());
        settle();
        assertEquals(3, standIn.getEvents().size());

        // A media response carries its medias as a JSON array
        SMEventMedia media = new SMEventMedia("b1", "p1", BaseMessage.LogicalType.push, null, null, "Yes");
        media.medias = "[\"a.png\"]";
        manager.sendEvent(media);
        assertEquals("a.png", awaitEvents(4).getAsJsonArray("Medias").get(0).getAsString());
    }

    @Test
    public void aFailedEventSurvivesARestartAndIsRetried() throws Exception {
        SMManager manager = startSdk(settings());
        // The settings and port are taken while standIn still runs, so the restarted server
        // answers at the URL those settings hold.
        SMSettings settings = settings();
        int port = URI.create(standIn.getUrl()).getPort();
        standIn.stop();
        manager.sendSMEvent(customEvent("color", "red"));
        // The event fails while standIn is down and is kept in the cache file with status Failed.
        await(this::failedEventIsSaved);

        restartSdk();
        standIn.start(port);
        startSdk(settings);
        JsonObject event = awaitEvents(1);
        assertEquals("red", event.getAsJsonObject("Data").get("color").getAsString());
        // A TryCount of 1 records the failed attempt before the restart. The final count shows the
        // retried event was delivered once.
        assertEquals(1, event.get("TryCount").getAsInt());
        settle();
        assertEquals(1, standIn.getEvents().size());
    }

    // Job 5
    @Test
    public void deviceInfosAreSentWhenTheyChange() {
        SMManager manager = startSdk(settings());
        SMDeviceInfos infos = new SMDeviceInfos();
        infos.ExternalId = "customer-42";
        // Changed infos are sent in a second SetInfo and stored on standIn's record for this
        // device.
        manager.sendDeviceInfos(infos);
        assertEquals("customer-42", awaitSetInfos(2).get("ExternalId").getAsString());
        assertEquals("customer-42", standIn.getDevices().get(manager.getDeviceId()).get("ExternalId").getAsString());

        // The same infos sent again are unchanged, so the SetInfo count stays at 2.
        manager.sendDeviceInfos(infos);
        settle();
        assertEquals(2, standIn.getSetInfos().size());
    }

    // Job 6
    @Test
    public void theNotificationSwitchSetsOptOut() {
        SMManager manager = startSdk(settings());
        manager.enableNotifications();
        assertEquals("0", awaitSetInfos(2).get("OptOut").getAsString());
        assertTrue(manager.areNotificationEnabled());
        assertTrue(manager.areNotificationsAllowedByOS());

        manager.disableNotifications();
        assertEquals("1", awaitSetInfos(3).get("OptOut").getAsString());
        assertFalse(manager.areNotificationEnabled());
        // Disabling an already disabled switch sends nothing, and the count stays at 3.
        manager.disableNotifications();
        settle();
        assertEquals(3, standIn.getSetInfos().size());
    }

    // A change of the OS permission is reported at start only while the switch is on
    @Test
    public void theOsPermissionCountsInOptOut() throws Exception {
        startSdk(settings()).enableNotifications();
        awaitSetInfos(2);
        NotificationManager notificationManager = application.getSystemService(NotificationManager.class);
        // The OS-level block is applied through the shadow NotificationManager. The next start
        // reports it as OptOut "1" because the SDK switch is on.
        shadowOf(notificationManager).setNotificationsEnabled(false);
        assertFalse(SMManager.getInstance().areNotificationsAllowedByOS());
        restartSdk();
        startSdk(settings());
        assertEquals("1", awaitSetInfos(3).get("OptOut").getAsString());

        // With the switch turned off (SetInfo 4), turning the OS permission back on and restarting
        // sends nothing more.
        SMManager.getInstance().disableNotifications();
        awaitSetInfos(4);
        shadowOf(notificationManager).setNotificationsEnabled(true);
        restartSdk();
        startSdk(settings());
        settle();
        assertEquals(4, standIn.getSetInfos().size());
    }

    // Job 7
    @Test
    public void fetchDecryptionKeyHandsThePlatformKey() {
        standIn.setEncryptionKey("encryption-key");
        SMManager manager = startSdk(settings());
        String[] result = {null};
        // On success the key is handed to the callback and also stored in the static
        // SECURITY_DECRYPTION_KEY.
        manager.fetchDecryptionKey(recorder(result));
        await(() -> result[0] != null);
        assertEquals("ok encryption-key", result[0]);
        assertEquals("encryption-key", SMManager.SECURITY_DECRYPTION_KEY);

        // Overwriting SMUniqueID with an id standIn does not know makes the next fetch end in
        // onError with status 404.
        new StorageManager().write(application, "SMUniqueID", "unknown-device");
        result[0] = null;
        manager.fetchDecryptionKey(recorder(result));
        await(() -> result[0] != null);
        assertEquals("error 404", result[0]);
    }

    /**
     * Builds a UserCustomEvent whose Data holds the single pair given.
     */
    private static SMEvent customEvent(String key, String value) {
        SMEvent event = new SMEvent();
        event.Action = SMEventActionEnum.UserCustomEvent;
        event.Data = new Hashtable<>();
        event.Data.put(key, value);
        return event;
    }

    /**
     * The single-slot array records which callback ran: "ok " plus the data, or "error " plus the
     * HTTP status. null means no callback yet.
     */
    private static SMCallback recorder(String[] result) {
        return new SMCallback() {
            @Override
            public void onSuccess(String data) {
                result[0] = "ok " + data;
            }

            @Override
            public void onError(int status, Exception error) {
                result[0] = "error " + status;
            }
        };
    }

    /** Waits for the stand-in to hold count SetInfos and the SDK to have its answers; the last. */
    private JsonObject awaitSetInfos(int count) {
        await(() -> standIn.getSetInfos().size() == count && SMManager.getInstance().getCacheManager().getEventsCache().isEmpty());
        // count is 1-based, so index count - 1 is the newest SetInfo.
        return standIn.getSetInfos().get(count - 1);
    }

    private JsonObject awaitEvents(int count) {
        // Mirrors awaitSetInfos for events: it waits for exactly count events and an empty cache,
        // then returns the newest.
        await(() -> standIn.getEvents().size() == count && SMManager.getInstance().getCacheManager().getEventsCache().isEmpty());
        return standIn.getEvents().get(count - 1);
    }

    /** Whether the event cache file holds one event, marked Failed. */
    private boolean failedEventIsSaved() {
        try {
            // Reads the SMEventCache file the SDK writes. A missing or half-written file fails the
            // check, so await keeps polling.
            List<?> saved = (List<?>) new StorageManager().readFromPrivateFile(application, "SMEventCache");
            return saved != null && saved.size() == 1 && ((SMEvent) saved.get(0)).getStatus() == SMEvent.Status.Failed;
        } catch (Exception e) {
            return false; // being written
        }
    }
}
