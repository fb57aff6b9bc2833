/*
 * Robolectric tests of in-app messages: messages queued on standIn through addMessage are fetched,
 * listed, shown in a dialog, a web view or a map, and marked seen, unseen or deleted. Results are
 * read through the getInAppMessages callback, local broadcast listeners, LiveData observers, the
 * intents the activities start, and the events and set-info bodies standIn records. The fetch
 * timing is steered by backdating the stored last-fetch time and by starting activities to bring
 * the app to the foreground. Dynamic proxies implement the Google Maps delegate interfaces and
 * WebResourceRequest so the activities can be driven without real services.
 */
package com.melvarel.sdk;

import static java.util.stream.Collectors.toList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Base64;
import android.view.MenuItem;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.IUiSettingsDelegate;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

public class InAppMessageJobsTest extends SdkTestCase {

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private static final String WEB = "http://127.0.0.1/";
    /**
     * describe prints "action data", so the expected strings begin with this prefix.
     */
    private static final String VIEW = Intent.ACTION_VIEW + " ";

    @Test
    public void enablingFetchesTheUsableMessagesAndDisablingStopsTheRefreshEvenAfterARestart() throws Exception {
        long now = System.currentTimeMillis();
        addMessage("new", 0, "b", "'creation':" + (now - 1000));
        addMessage("old", 0, "b", "'creation':" + (now - 5000));
        // Its expiration lies 1 s in the past.
        addMessage("expired", 0, "b", "'creation':" + (now - 9000) + ",'expiration':" + (now - 1000));
        SMManager manager = startSdk(settings());
        List<Intent> received = listen("SMReceivedInAppMessage");
        List<SMInAppMessage[]> posted = new ArrayList<>();
        // observeForever needs no lifecycle owner and records each array that is posted.
        manager.getObserverManager().getInAppMessageLiveData().observeForever(posted::add);
        // settings() sets no message refresh type, so messages start disabled.
        assertFalse(manager.areInAppMessagesEnabled());

        manager.enableInAppMessages(SMInAppRefreshType.Daily);
        await(() -> received.size() == 1 && posted.size() == 1 && events("PushReceived").size() == 3);
        // The broadcast and the LiveData carry all three messages, the expired one included.
        assertEquals(3, ((SMInAppMessage[]) received.get(0).getSerializableExtra("SMDataInAppMessages")).length);
        assertEquals(3, posted.get(0).length);
        // The list leaves out the expired message and orders the rest by creation: "old" (now −
        // 5000) comes before "new" (now − 1000).
        assertEquals(List.of("old", "new"), ids());
        assertTrue(manager.areInAppMessagesEnabled());
        assertEquals(List.of("0"), values(events("InAppOptOut"), "InAppOptOut"));
        // The set-info list already holds a "1" before enabling adds its "0".
        assertEquals(List.of("1", "0"), values(standIn.getSetInfos(), "IAMOptOut"));

        manager.disableInAppMessages();
        // Disabling appends a "1" to the set-info list and sends a second InAppOptOut event.
        await(() -> values(standIn.getSetInfos(), "IAMOptOut").size() == 3 && events("InAppOptOut").size() == 2);
        assertEquals(List.of("1", "0", "1"), values(standIn.getSetInfos(), "IAMOptOut"));
        assertEquals(List.of("0", "1"), values(events("InAppOptOut"), "InAppOptOut"));
        assertFalse(manager.areInAppMessagesEnabled());
        addMessage("later", 0, "b", "'creation':" + now);
        setLastFetch(now - 2 * DAY);
        Robolectric.buildActivity(Activity.class).setup();
        settle();
        // Even with a fetch two days overdue and a foreground, "later" is not fetched while
        // disabled.
        assertEquals(List.of("old", "new"), ids());
        // The stored choice wins over a refresh type in the settings
        restartSdk();
        startSdk(dailySettings());
        Robolectric.buildActivity(Activity.class).setup();
        settle();
        assertEquals(List.of("old", "new"), ids());
    }

    @Test
    public void theForegroundFetchesOnlyTheNewerMessagesOnceTheIntervalPassed() {
        addMessage("first", 0, "b", "");
        startSdk(dailySettings());
        await(() -> ids().equals(List.of("first")));
        long now = System.currentTimeMillis();
        // "before" is created three days back and "after" one day back.
        addMessage("before", 0, "b", "'creation':" + (now - 3 * DAY));
        addMessage("after", 0, "b", "'creation':" + (now - DAY));

        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        settle();
        // The interval has not passed yet, so this foreground fetches nothing.
        assertEquals(List.of("first"), ids());
        activity.pause().stop();
        // With the last fetch at two days back, the fetch only takes "after" (one day back);
        // "before" (three days back) predates it.
        setLastFetch(now - 2 * DAY);
        activity.start();
        await(() -> ids().equals(List.of("first", "after")));
    }

    @Test
    public void displayMessageShowsACachedMessageAtOnceAndFetchesAnUnknownOne() {
        addMessage("d1", 0, "b", "");
        SMManager manager = startSdk(settings());
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        List<Intent> displays = listen("SMEventWillDisplayNotification");
        manager.displayMessage("", activity);
        // Neither an empty id nor an id standIn does not know displays anything.
        manager.displayMessage("absent", activity);
        settle();
        assertTrue(displays.isEmpty());

        // settings() never fetched "d1", so displaying it fetches it first and it then appears in
        // the list.
        manager.displayMessage("d1", activity);
        await(() -> dialog(activity) != null && displays.size() == 1);
        assertEquals(List.of("d1"), ids());
        dialog(activity).dismissNow();
        standIn.stop();
        // With the server stopped, "d1" must come from memory; executePendingTransactions commits
        // the dialog fragment synchronously.
        manager.displayMessage("d1", activity);
        activity.getSupportFragmentManager().executePendingTransactions();
        assertTrue(dialog(activity).getDialog().isShowing());
    }

    @Test
    public void theDialogShowsTheMessageAndAClickRunsTheButtonThenDismisses() {
        addMessage("d", 0, "Hello", "'btn':[{'id':'b1','label':'Visit','action':4,'value':'" + WEB + "v'},{'id':'b2','label':'Later','action':0}]");
        addMessage("plain", 0, "No buttons", "");
        SMManager manager = startSdk(settings());
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        List<Intent> dismissed = listen("SMEventWillDismissNotification");
        List<Object> dismissals = new ArrayList<>();
        manager.getObserverManager().getMessageDismissedLiveData().observeForever(dismissals::add);

        Dialog dialog = show("d", activity);
        // The buttons take the hash code of their id as view id, which is how "b2" and "b1" are
        // found.
        assertEquals("Title d Hello Later", text(dialog, R.id.sm_dialog_title) + " " + text(dialog, R.id.sm_dialog_message) + " " + text(dialog, "b2".hashCode()));
        dialog.findViewById("b1".hashCode()).performClick();
        assertEquals(VIEW + WEB + "v", describe(shadowOf(activity).getNextStartedActivity()));
        await(() -> events("ClickButton").size() == 1 && dismissed.size() == 1 && dismissals.size() == 1);
        JsonObject click = events("ClickButton").get(0);
        assertEquals("b1 Visit d true", click.get("BtnID").getAsString() + " " + click.get("BtnLabel").getAsString()
                + " " + click.get("PushID").getAsString() + " " + click.get("IsIAM").getAsString());
        // The click dismisses the dialog, so the fragment is gone from the manager.
        assertNull(dialog(activity));

        Dialog plain = show("plain", activity);
        // A message without buttons gets one "OK" button whose view id is the hash code of "#".
        assertEquals("OK", text(plain, "#".hashCode()));
        plain.findViewById("#".hashCode()).performClick();
        await(() -> dismissals.size() == 2);
        settle();
        // The OK button dismisses the dialog but sends no ClickButton event, so the count stays at
        // 1.
        assertEquals(1, events("ClickButton").size());
    }

    @Test
    public void eachButtonActionStartsItsIntentAndSendsItsClick() {
        // Actions: 2 sends an SMS, 3 an email, 5 opens a store page for the given package, 6 one
        // for this app's package, 7 broadcasts an event, and 11 opens a pass file with its MIME
        // type.
        addMessage("m", 0, "b", "'btn':[{'id':'s','action':2,'value':'12'},{'id':'e','action':3,'value':'a@b.c'},{'id':'a','action':5,'value':'com.absent.app'},"
                + "{'id':'st','action':6,'value':''},{'id':'ev','action':7,'value':'my.event'},{'id':'pb','action':11,'value':'" + WEB + "p.pkpass'}]");
        SMManager manager = startSdk(dailySettings());
        await(() -> ids().size() == 1);
        SMInAppMessage message = inAppMessages().get(0);
        Activity activity = Robolectric.setupActivity(Activity.class);
        List<Intent> broadcasts = listen("my.event");
        List<String> posted = new ArrayList<>();
        manager.getObserverManager().getEventLiveData().observeForever(posted::add);

        // The event action starts no activity, hence null; the email intent has no data, hence
        // "null".
        String[] expected = {VIEW + "sms:12", Intent.ACTION_SEND + " null", VIEW + "market://details?id=com.absent.app",
                VIEW + "market://details?id=" + application.getPackageName(), null, VIEW + WEB + "p.pkpass application/vnd-com.apple.pkpass"};
        for (int i = 0; i < expected.length; i++) {
            manager.executeButtonAction(activity, message.buttons[i], message);
            Intent started = shadowOf(activity).getNextStartedActivity();
            // The button id is the failure message; the MIME type is appended only when the intent
            // has both data and a type.
            assertEquals(message.buttons[i].id, expected[i], started == null ? null
                    : describe(started) + (started.getData() == null || started.getType() == null ? "" : " " + started.getType()));
            // The email address is carried in EXTRA_EMAIL and not in the data URI.
            if (i == 1) assertEquals("a@b.c", started.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        }
        // The event action sends a local broadcast and also posts its name to the event LiveData.
        await(() -> broadcasts.size() == 1 && posted.equals(List.of("my.event")) && events("ClickButton").size() == 6);
        assertEquals(List.of("s", "e", "a", "st", "ev", "pb"), values(events("ClickButton"), "BtnID"));
    }

    @Test
    public void theViewActivityFollowsTheUrlHistoryAndRunsTheMenuButtons() {
        addMessage("u", 1, WEB + "page", "'btn':[{'id':'c','label':'Call','action':1,'value':'12'}]");
        startSdk(settings());
        SMViewActivity view = view("u");
        ShadowWebView web = shadowOf(view.webView);
        assertEquals(WEB + "page", web.getLastLoadedUrl());
        // Type 1 loads its body as a URL with JavaScript enabled.
        assertTrue(view.webView.getSettings().getJavaScriptEnabled());

        MenuItem back = view.actionBarMenu.findItem(R.id.sm_action_navigation_back);
        MenuItem forward = view.actionBarMenu.findItem(R.id.sm_action_navigation_forward);
        assertTrue(back.isVisible() && forward.isVisible());
        // Reporting a load makes the activity recompute back and forward from the history, so each
        // call returns their enabled states.
        Supplier<String> afterALoad = () -> {
            web.getWebViewClient().onLoadResource(view.webView, WEB + "page");
            return back.isEnabled() + " " + forward.isEnabled();
        };
        assertEquals("false false", afterALoad.get());
        web.pushEntryToHistory(WEB + "page");
        web.pushEntryToHistory(WEB + "next");
        // With "next" current after two entries, back is enabled and forward is not.
        assertEquals("true false", afterALoad.get());
        shadowOf(view).clickMenuItem(R.id.sm_action_navigation_back);
        // After going back to "page", back is disabled and forward enabled.
        assertEquals("false true", afterALoad.get());

        // Each message button becomes a menu item whose id is its position, so "Call" has id 0.
        assertEquals("Call", view.actionBarMenu.findItem(0).getTitle().toString());
        shadowOf(view).clickMenuItem(0);
        // Action 1 dials the number, and the activity finishes afterwards.
        assertEquals(Intent.ACTION_DIAL + " tel:12", describe(shadowOf(view).getNextStartedActivity()));
        assertTrue(view.isFinishing());
        await(() -> events("ClickButton").size() == 1);
    }

    @Test
    public void theViewActivityLoadsHtmlAndImagesAndObeysTheNavigationOverride() {
        addMessage("h", 3, "<p>50% off #1</p>", "");
        addMessage("i", 2, WEB + "pic.png", "");
        addMessage("u", 1, WEB + "page", "");
        SMSettings settings = settings();
        settings.WebViewNavigationOverride = (activity, url) -> url.startsWith("app:")
                ? SMWebViewNavigationOption.StopNavigationAndExecuteDeeplink : SMWebViewNavigationOption.ResumeNavigation;
        startSdk(settings);

        ShadowWebView.LoadData html = shadowOf(view("h").webView).getLastLoadData();
        // Type 3 loads the HTML as base64 data, so decoding returns the exact body, % and #
        // included.
        assertEquals("<p>50% off #1</p>", new String(Base64.decode(html.data, Base64.DEFAULT)));
        assertEquals("text/html; charset=UTF-8 base64", html.mimeType + " " + html.encoding);
        // Type 2 loads its image URL directly.
        assertEquals(WEB + "pic.png", shadowOf(view("i").webView).getLastLoadedUrl());

        SMViewActivity page = view("u");
        WebViewClient client = shadowOf(page.webView).getWebViewClient();
        // For a plain URL the override returns ResumeNavigation, so loading is not intercepted and
        // the activity stays open.
        assertFalse(client.shouldOverrideUrlLoading(page.webView, request(WEB + "other")));
        assertFalse(page.isFinishing());
        // For an "app:" URL the override stops navigation, and the URL is opened as a deep link
        // before the activity finishes.
        assertTrue(client.shouldOverrideUrlLoading(page.webView, request("app://item/7")));
        assertEquals(VIEW + "app://item/7", describe(shadowOf(page).getNextStartedActivity()));
        assertTrue(page.isFinishing());
    }

    @Test
    public void theMapActivityPutsTheMarkersOnTheMapAndFollowsTheLocationPermission() {
        addMessage("map", 4, "[{'latitude':50.5,'longitude':4.25,'title':'Shop','description':'Open'},"
                + "{'latitude':51,'longitude':3.5,'title':'Depot','description':'Closed'}]".replace('\'', '"'), "");
        startSdk(settings());
        Intent intent = displayed("map");
        assertEquals(SMMapActivity.class.getName(), intent.getComponent().getClassName());
        SMMapActivity map = Robolectric.buildActivity(SMMapActivity.class, intent).setup().get();
        List<MarkerOptions> markers = new ArrayList<>();
        List<Object> myLocation = new ArrayList<>();
        // The UI settings proxy answers every call with null, which the proxy helper turns into a
        // default value.
        IUiSettingsDelegate uiSettings = proxy(IUiSettingsDelegate.class, (p, m, a) -> null);
        map.onMapReady(new GoogleMap(proxy(IGoogleMapDelegate.class, (p, m, a) -> {
            if (m.getName().equals("addMarker")) markers.add((MarkerOptions) a[0]);
            if (m.getName().equals("setMyLocationEnabled")) myLocation.add(a[0]);
            // The map delegate proxy records added markers and my-location calls, and returns the
            // UI settings proxy when asked for it.
            return m.getName().equals("getUiSettings") ? uiSettings : null;
        })));

        assertEquals(List.of("Shop Open " + new LatLng(50.5, 4.25), "Depot Closed " + new LatLng(51, 3.5)),
                markers.stream().map(o -> o.getTitle() + " " + o.getSnippet() + " " + o.getPosition()).collect(toList()));
        // My-location stays off until a permission result arrives.
        assertEquals(List.of(), myLocation);
        int code = shadowOf(map).getLastRequestedPermission().requestCode;
        String[] permissions = shadowOf(map).getLastRequestedPermission().requestedPermissions;
        // In Android, -1 is PERMISSION_DENIED and 0 PERMISSION_GRANTED; one granted permission
        // turns my-location on, and both denied turn it off.
        map.onRequestPermissionsResult(code, permissions, new int[]{-1, 0}); // denied, granted
        map.onRequestPermissionsResult(code, permissions, new int[]{-1, -1});
        assertEquals(List.of(true, false), myLocation);
    }

    @Test
    public void seenAndDeletedMessagesAreKeptAcrossARestart() throws Exception {
        for (String id : new String[]{"a", "b", "c", "d"}) {
            // The creation values are the character codes, 97 for "a" to 100 for "d", so the list
            // keeps the order a, b, c, d.
            addMessage(id, 0, "b", "'creation':" + (int) id.charAt(0));
        }
        SMManager manager = startSdk(dailySettings());
        await(() -> ids().size() == 4);
        List<SMInAppMessage> messages = inAppMessages();
        manager.deleteInAppMessage("c");
        // The unknown id "absent" is passed along without breaking the deletion of "d".
        manager.deleteInAppMessages(new String[]{"d", "absent"});
        assertEquals(List.of("a", "b"), ids());
        // Each change is saved on its own: a later save would carry the flags set before it
        flushFiles();
        manager.setInAppMessageAsSeen(messages.get(0));
        // The repeated call sends no second PushOpened event, so only two are expected, for "a"
        // and "b".
        manager.setInAppMessageAsSeen(messages.get(0));
        manager.setInAppMessageAsSeen(messages.get(1));
        flushFiles();
        manager.setInAppMessageAsUnseen(messages.get(1));
        await(() -> events("PushOpened").size() == 2);
        flushFiles();
        settle();
        assertEquals(List.of("a", "b"), values(events("PushOpened"), "PushID"));

        restartSdk();
        startSdk(dailySettings());
        // After the restart, "a" is still seen, "b" was unseen again, and "c" and "d" stay
        // deleted.
        assertEquals(List.of("a true", "b false"), inAppMessages().stream().map(m -> m.id + " " + m.seen).collect(toList()));
    }

    // ************* Helpers *************** //

    private SMSettings dailySettings() {
        SMSettings settings = settings();
        settings.InAppMessageRefreshType = SMInAppRefreshType.Daily;
        return settings;
    }

    /**
     * moreFields holds JSON members without braces, written with single quotes; the fixed fields
     * are added afterwards, so they overwrite any same key: addMessage("x",0,"b","'creation':5")
     * gives {"creation":5,"id":"x","title":"Title x","body":"b","type":0}.
     */
    private void addMessage(String id, int type, String body, String moreFields) {
        JsonObject message = JsonParser.parseString("{" + moreFields.replace('\'', '"') + "}").getAsJsonObject();
        message.addProperty("id", id);
        message.addProperty("title", "Title " + id);
        message.addProperty("body", body);
        message.addProperty("type", type);
        standIn.addMessage(message.toString());
    }

    private List<SMInAppMessage> inAppMessages() {
        // The callback may run on another thread, so the result goes through an AtomicReference
        // and is polled.
        AtomicReference<List<SMInAppMessage>> result = new AtomicReference<>();
        SMManager.getInstance().getInAppMessages(result::set);
        await(() -> result.get() != null);
        return result.get();
    }

    private List<String> ids() {
        return inAppMessages().stream().map(m -> m.id).collect(toList());
    }

    private List<JsonObject> events(String action) {
        return standIn.getEvents().stream().filter(e -> e.get("Action").getAsString().equals(action)).collect(toList());
    }

    private static List<String> values(List<JsonObject> bodies, String key) {
        return bodies.stream().map(e -> e.get(key).getAsString()).collect(toList());
    }

    private void setLastFetch(long time) {
        // The time is stored as a string and committed synchronously, so the next fetch reads it.
        application.getSharedPreferences("MelvarelSDK", Context.MODE_PRIVATE).edit().putString("SMInAppMessageLastFetch", String.valueOf(time)).commit();
    }

    /** Waits for the files written so far: the SDK writes them through AsyncTask's serial queue. */
    private static void flushFiles() {
        CountDownLatch done = new CountDownLatch(1);
        // The latch task is queued behind every write already on the serial executor, so it runs
        // only after them.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        await(() -> done.getCount() == 0);
    }

    private List<Intent> listen(String action) {
        // Each matching local broadcast is added to the returned list.
        List<Intent> intents = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                intents.add(intent);
            }
        };
        LocalBroadcastManager.getInstance(application).registerReceiver(receiver, new IntentFilter(action));
        return intents;
    }

    private static String describe(Intent intent) {
        return intent.getAction() + " " + intent.getDataString();
    }

    private static SMDialogFragment dialog(FragmentActivity activity) {
        // The SDK adds its dialog fragment under the tag "SMDialogFragment"; null means no dialog
        // is present.
        return (SMDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("SMDialogFragment");
    }

    private Dialog show(String id, FragmentActivity activity) {
        SMManager.getInstance().displayMessage(id, activity);
        // The wait covers the fragment, its dialog and the dialog showing, since the message may
        // first have to be fetched.
        await(() -> dialog(activity) != null && dialog(activity).getDialog() != null && dialog(activity).getDialog().isShowing());
        return dialog(activity).getDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private Intent displayed(String id) {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        SMManager.getInstance().displayMessage(id, activity);
        // Peek leaves the intent in place until the wait ends, and get then takes it so later
        // checks start from an empty queue.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    private SMViewActivity view(String id) {
        // The activity is built from the intent the display started, so it receives the message
        // extras.
        return Robolectric.buildActivity(SMViewActivity.class, displayed(id)).setup().get();
    }

    private static WebResourceRequest request(String url) {
        // Only getUrl answers; any other method returns null or its default value.
        return proxy(WebResourceRequest.class, (p, m, a) -> m.getName().equals("getUrl") ? Uri.parse(url) : null);
    }

    /** Implements the interface through the handler; a null answer becomes the default value. */
    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> {
            Object result = handler.invoke(p, m, a);
            Class<?> returned = m.getReturnType();
            // A null answer to a primitive return type becomes that type's default by reading a
            // new one-element array, e.g. false for boolean and 0 for int; void is excluded
            // because arrays of void cannot be created.
            return result == null && returned.isPrimitive() && returned != void.class ? Array.get(Array.newInstance(returned, 1), 0) : result;
        });
    }
}
