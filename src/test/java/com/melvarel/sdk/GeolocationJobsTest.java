/*
 * Robolectric tests of the SDK's geolocation switching through Plot, and of the receiver that
 * turns Plot notification broadcasts into push events. Plot's state is read and written by
 * reflection on its static enabled flag and segmentationProperties map. Results are checked in
 * four places: the "MelvarelSDK" shared preferences, the set-info bodies and events recorded by
 * standIn, and the "SM_SDK" log lines. Sends finish off the test thread, so every count of
 * recorded calls follows await or settle.
 */
package com.melvarel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonObject;
import com.plotprojects.retail.android.Plot;
import com.plotprojects.retail.android.SentNotification;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Geolocation through Plot (the stand-in in stubs/plot) and Plot's notification broadcasts.
 */
public class GeolocationJobsTest extends SdkTestCase {

    /**
     * The two broadcast actions that produce events. Any other action is ignored, as
     * plotBroadcastRules checks.
     */
    private static final String SENT = "com.melvarel.sdk.plot.SentNotification";
    private static final String OPENED = "com.melvarel.sdk.plot.OpenedNotification";

    /**
     * Plot's fields are static and outlive each test, so a disabled flag or segmentation entries
     * from one test would leak into the next without this reset.
     */
    @Before
    public void resetPlot() throws Exception {
        setPlotEnabled(true);
        segmentation().clear();
    }

    // Job 1
    @Test
    public void firstActivityStartInitialisesPlotAndReportsTheLocationOn() throws Exception {
        SMManager manager = startSdk(geolocationSettings());
        Robolectric.buildActivity(FragmentActivity.class).setup();
        // The first set-info comes from registration. The second reports the location state once
        // the activity has started.
        await(() -> standIn.getSetInfos().size() == 2);

        assertEquals(manager.getDeviceId(), segmentation().get("MelvarelId"));
        assertEquals("1", stored("SMLocationEnabled"));
        assertEquals("0", lastSetInfo("GeofencingOptOut"));
        assertTrue(manager.isGeolocationEnabled());
    }

    // Job 2
    @Test
    public void disableAndEnableGeolocationSwitchPlotAndReportIt() throws Exception {
        SMManager manager = startSdk(geolocationSettings());
        Robolectric.buildActivity(FragmentActivity.class).setup();
        await(() -> standIn.getSetInfos().size() == 2);

        // Each switch flips Plot, the stored flag and the SDK's state, and sends one more
        // set-info. GeofencingOptOut is the inverse of enabled: disabling moves the count from 2
        // to 3 with "1", and enabling moves it to 4 with "0".
        manager.disableGeolocation();
        assertFalse(plotEnabled());
        assertFalse(manager.isGeolocationEnabled());
        assertEquals("0", stored("SMLocationEnabled"));
        await(() -> standIn.getSetInfos().size() == 3);
        assertEquals("1", lastSetInfo("GeofencingOptOut"));

        manager.enableGeolocation();
        assertTrue(plotEnabled());
        assertTrue(manager.isGeolocationEnabled());
        assertEquals("1", stored("SMLocationEnabled"));
        await(() -> standIn.getSetInfos().size() == 4);
        assertEquals("0", lastSetInfo("GeofencingOptOut"));
    }

    // Job 3
    @Test
    public void plotNotificationBroadcastsSendPushEvents() {
        startSdk(settings());
        SMPlotNotificationEventReceiver receiver = new SMPlotNotificationEventReceiver();
        // The id "42;7" is split at the ';' into MessageId 42 and GeofenceId 7. The match id
        // becomes the event's PushID, which is how eventOf finds it.
        receiver.onReceive(application, plotIntent(SENT, "42;7", "match-1"));
        receiver.onReceive(application, plotIntent(OPENED, "43;8", "match-2"));
        await(() -> standIn.getEvents().size() == 2);

        JsonObject received = eventOf("match-1");
        assertEquals("PushReceived", received.get("Action").getAsString());
        assertEquals("{\"Integrator\":\"PLOT\",\"MessageId\":\"42\",\"GeofenceId\":\"7\"}", sorted(received));
        JsonObject opened = eventOf("match-2");
        assertEquals("PushOpened", opened.get("Action").getAsString());
        assertEquals("{\"Integrator\":\"PLOT\",\"MessageId\":\"43\",\"GeofenceId\":\"8\"}", sorted(opened));
    }

    // Jobs 1 and 2 without ConfigureGeolocation: Plot is never touched and the switches only log
    @Test
    public void withoutConfigureGeolocationPlotIsNeverTouched() throws Exception {
        SMManager manager = startSdk(settings());
        Robolectric.buildActivity(FragmentActivity.class).setup();
        assertFalse(manager.isGeolocationEnabled());

        // Without ConfigureGeolocation, disabling leaves Plot enabled, and enabling after a manual
        // disable leaves it disabled.
        manager.disableGeolocation();
        assertTrue(plotEnabled());
        setPlotEnabled(false);
        manager.enableGeolocation();
        assertFalse(plotEnabled());

        settle();
        assertTrue(segmentation().isEmpty());
        // An empty string means the key was never written, as opposed to "0".
        assertEquals("", stored("SMLocationEnabled"));
        // Only the registration set-info was sent.
        assertEquals(1, standIn.getSetInfos().size());
        assertTrue(logged("You cannot disable geolocation"));
        assertTrue(logged("You cannot enable geolocation"));
    }

    // Job 1: the location is reported only while Plot is enabled, and once stored never again;
    // Plot is initialised again in each new process
    @Test
    public void locationStateIsReportedOnceAndOnlyWhilePlotIsEnabled() throws Exception {
        // With Plot disabled at start, the device id still reaches Plot's segmentation, but
        // nothing is reported or stored.
        setPlotEnabled(false);
        SMManager manager = startSdk(geolocationSettings());
        Robolectric.buildActivity(FragmentActivity.class).setup();
        assertEquals(manager.getDeviceId(), segmentation().get("MelvarelId"));
        settle();
        assertEquals("", stored("SMLocationEnabled"));
        assertEquals(1, standIn.getSetInfos().size());

        // A new process, after the user turned Plot on
        restartSdk();
        // In the new process Plot is on and nothing is stored yet, so the report is sent now,
        // bringing the count to 2.
        setPlotEnabled(true);
        segmentation().clear();
        startSdk(geolocationSettings());
        Robolectric.buildActivity(FragmentActivity.class).setup();
        assertEquals(manager.getDeviceId(), segmentation().get("MelvarelId"));
        await(() -> standIn.getSetInfos().size() == 2);
        assertEquals("0", lastSetInfo("GeofencingOptOut"));

        // Neither another activity nor the next process reports it again
        Robolectric.buildActivity(FragmentActivity.class).setup();
        // From here on the stored "1" prevents any further report, so the count stays at 2.
        restartSdk();
        startSdk(geolocationSettings());
        Robolectric.buildActivity(FragmentActivity.class).setup();
        settle();
        assertEquals(2, standIn.getSetInfos().size());
        assertEquals("1", stored("SMLocationEnabled"));
    }

    // Job 1 when the first activity starts before the registration has answered (as an app
    // starting the SDK in Application.onCreate does): Plot gets the id and the location is reported
    // once the device is registered
    @Test
    public void activityStartedBeforeTheRegistrationGetsPlotTheDeviceIdLater() {
        List<Runnable> held = new ArrayList<>();
        // Runnables passed to AsyncTask are collected instead of run, so the registration call is
        // held back while the activity starts.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        SMManager.getInstance().start(geolocationSettings(), application);
        Robolectric.buildActivity(FragmentActivity.class).setup();
        // Before registration answers there is no device id, so Plot receives nothing yet.
        assertTrue(segmentation().isEmpty());

        ShadowPausedAsyncTask.overrideExecutor(null);
        // Restores normal execution and runs the held tasks in order. Registration then completes,
        // and Plot gets the id and the location is reported.
        held.forEach(AsyncTask.SERIAL_EXECUTOR::execute);
        await(() -> standIn.getSetInfos().size() == 2);
        assertEquals(SMManager.getInstance().getDeviceId(), segmentation().get("MelvarelId"));
        assertEquals("0", lastSetInfo("GeofencingOptOut"));
    }

    // Job 3: other actions and broadcasts without a notification send nothing; the id may lack
    // the geofence id or be null
    @Test
    public void plotBroadcastRules() {
        startSdk(settings());
        SMPlotNotificationEventReceiver receiver = new SMPlotNotificationEventReceiver();
        // Cases in order: an unknown action, a null action, no notification extra, an id without
        // ';', and a null id. Only the last two produce events.
        receiver.onReceive(application, plotIntent("com.melvarel.sdk.plot.OtherNotification", "1;2", "other"));
        receiver.onReceive(application, plotIntent(null, "1;2", "no-action"));
        receiver.onReceive(application, new Intent(SENT));
        receiver.onReceive(application, plotIntent(SENT, "42", "only-message"));
        receiver.onReceive(application, plotIntent(OPENED, null, "no-id"));
        await(() -> standIn.getEvents().size() == 2);
        // Lets any extra event arrive before the exact count is checked, so an unexpected third
        // event would fail the test.
        settle();

        assertEquals(2, standIn.getEvents().size());
        // Without a ';' only MessageId is sent. With a null id only Integrator remains.
        assertEquals("{\"Integrator\":\"PLOT\",\"MessageId\":\"42\"}", sorted(eventOf("only-message")));
        assertEquals("{\"Integrator\":\"PLOT\"}", sorted(eventOf("no-id")));
    }

    private SMSettings geolocationSettings() {
        SMSettings settings = settings();
        settings.ConfigureGeolocation = true;
        return settings;
    }

    /**
     * The fields are private and static, so they are opened by reflection and accessed with a null
     * instance.
     */
    private static Field plotField(String name) throws Exception {
        Field field = Plot.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> segmentation() {
        try {
            return (Map<String, String>) plotField("segmentationProperties").get(null);
        } catch (Exception e) {
            // Reflection failures are turned into a test failure, so callers need no throws
            // clause.
            throw new AssertionError(e);
        }
    }

    private static boolean plotEnabled() throws Exception {
        return plotField("enabled").getBoolean(null);
    }

    private static void setPlotEnabled(boolean enabled) throws Exception {
        plotField("enabled").setBoolean(null, enabled);
    }

    private String stored(String key) {
        return application.getSharedPreferences("MelvarelSDK", Context.MODE_PRIVATE).getString(key, "");
    }

    private String lastSetInfo(String field) {
        List<JsonObject> setInfos = standIn.getSetInfos();
        // Throws IndexOutOfBoundsException when no set-info has been recorded.
        return setInfos.get(setInfos.size() - 1).get(field).getAsString();
    }

    private static Intent plotIntent(String action, String id, String matchId) {
        return new Intent(action).putExtra("notification", new SentNotification(id, matchId));
    }

    private JsonObject eventOf(String pushId) {
        for (JsonObject event : standIn.getEvents()) {
            if (pushId.equals(event.get("PushID").getAsString())) {
                return event;
            }
        }
        // Lists every recorded event, to show what arrived instead.
        throw new AssertionError("No event for " + pushId + " in " + standIn.getEvents());
    }

    /**
     * The event's Data, with its keys in a fixed order.
     */
    private static String sorted(JsonObject event) {
        JsonObject data = event.getAsJsonObject("Data");
        JsonObject ordered = new JsonObject();
        // Copies the keys in a fixed order, so the string comparison does not depend on the key
        // order the SDK produced.
        for (String key : new String[]{"Integrator", "MessageId", "GeofenceId"}) {
            if (data.has(key)) {
                ordered.add(key, data.get(key));
            }
        }
        // Fails if Data holds any key outside the three expected ones.
        assertEquals(data.size(), ordered.size());
        return ordered.toString();
    }

    private static boolean logged(String text) {
        // Passes if any line logged under "SM_SDK" contains the text.
        return ShadowLog.getLogsForTag("SM_SDK").stream().anyMatch(item -> item.msg.contains(text));
    }
}
