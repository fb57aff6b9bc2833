/*
 * Robolectric tests of the in-app content flow: contents are queued on standIn, the SDK is started
 * with a daily content refresh, and the results are read back from the received broadcast, the
 * getInAppContents filters, the saved cache file, the events standIn records and the views of
 * SMInAppContentListFragment. Fetches, image loads and cache writes finish off the test thread, so
 * each check polls with await, or waits with settle before asserting that something did not
 * happen. The helpers build content JSON, backdate the stored last-fetch time so the next fetch is
 * due, and run an activity through a resume to bring the app to the foreground.
 */
package com.melvarel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

public class InAppContentJobsTest extends SdkTestCase {

    @Test
    public void startFetchesTheContentsAndTheyAreFilteredByCategoryTypeAndCount() throws Exception {
        // In these tests type 3 pairs with SMContentType.Html, 1 with Url and 2 with Image, as the
        // queries below show.
        standIn.addContent(content("a", "home", 3, 1, ""));
        standIn.addContent(content("b", "home", 3, 1, ""));
        standIn.addContent(content("url", "home", 1, 1, ""));
        // The paragraph body is swapped for the file URI of a generated PNG, and "download":1 is
        // set, so the image can be loaded without the network.
        standIn.addContent(content("img", "home", 2, 1, ",\"download\":1").replace("<p>img</p>", imageFile()));
        standIn.addContent(content("news", "news", 3, 1, ""));
        // An expiration of 1 ms after the epoch is long past; "old" still reaches the broadcast
        // but is left out of every query below.
        standIn.addContent(content("old", "home", 3, 1, ",\"expiration\":1"));
        List<ArrayList<SMInAppContent>> broadcasts = new ArrayList<>();
        LocalBroadcastManager.getInstance(application).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The extra is cast unchecked to the list type; each broadcast adds one list.
                broadcasts.add((ArrayList<SMInAppContent>) intent.getSerializableExtra("SMDataInAppContents"));
            }
        }, new IntentFilter("SMReceivedInAppContent"));

        SMManager manager = startSdk(contentSettings());
        await(() -> !broadcasts.isEmpty());

        // The broadcast carries all six contents in the order they were queued, before any
        // category, type, count or expiry filter.
        assertEquals(List.of("a", "b", "url", "img", "news", "old"), ids(broadcasts.get(0)));
        assertEquals(List.of("a", "b"), ids(manager.getInAppContents("home", SMContentType.Html, 10)));
        // A count of 1 truncates to the first matching content, so "b" is dropped.
        assertEquals(List.of("a"), ids(manager.getInAppContents("home", SMContentType.Html, 1)));
        assertEquals(List.of("url"), ids(manager.getInAppContents("home", SMContentType.Url, 10)));
        // The image is loaded asynchronously after the fetch, so the bitmap is polled in memory
        // first and then in the saved cache file.
        await(() -> manager.getInAppContents("home", SMContentType.Image, 10).get(0).getImage() != null);
        await(() -> {
            SMInAppContent saved = saved("img");
            return saved != null && saved.getImage() != null;
        });
        AtomicReference<ArrayList<SMInAppContent>> fromCallback = new AtomicReference<>();
        manager.getInAppContents("home", SMContentType.Html, 10, fromCallback::set);
        await(() -> fromCallback.get() != null);
        assertEquals(List.of("a", "b"), ids(fromCallback.get()));
        // One PushReceived event is expected per fetched content, six in all, including the
        // expired and off-category ones.
        await(() -> events("PushReceived").size() == 6);
        assertTrue(events("PushReceived").stream().allMatch(e -> e.get("IsIAC").getAsBoolean()));
    }

    @Test
    public void aSeenOnlyOnceContentIsGoneAfterARestartAndAnUntilReplacedOneStays() throws Exception {
        // Display mode 0 is the seen-once content, and 1 the one that stays until replaced, as the
        // restart at the end shows.
        standIn.addContent(content("once", "home", 3, 0, ""));
        standIn.addContent(content("until", "home", 3, 1, ""));
        SMManager manager = startSdk(contentSettings());
        await(() -> manager.getInAppContents("home", SMContentType.Html, 10).size() == 2);

        for (SMInAppContent content : manager.getInAppContents("home", SMContentType.Html, 10)) {
            manager.setInAppContentAsSeen(content);
            // The second call on the same content must not send a second PushOpened event; the
            // count of exactly 2 below checks this.
            manager.setInAppContentAsSeen(content);
        }
        await(() -> events("PushOpened").size() == 2);
        // The pause lets any extra PushOpened event arrive before the count is checked again.
        settle();
        assertEquals(2, events("PushOpened").size());
        for (JsonObject opened : events("PushOpened")) {
            assertEquals(opened.get("PushID").getAsString().equals("once") ? 0 : 1, opened.get("DisplayMode").getAsInt());
        }
        // Marking contents seen does not remove them from the running session; only the restart
        // does.
        assertEquals(List.of("once", "until"), ids(manager.getInAppContents("home", SMContentType.Html, 10)));
        await(() -> {
            SMInAppContent saved = saved("once");
            return saved != null && saved.hasBeenSeen();
        });
        makeTheNextFetchDue();
        manager.getInAppContentManager().fetchNewContent(application);
        settle();
        // The refetch of the same two contents adds no PushReceived event, so the count stays at
        // 2.
        assertEquals(2, events("PushReceived").size());

        restartSdk();
        startSdk(contentSettings());
        // After the restart, the seen-once content is dropped from the loaded cache and the
        // until-replaced one is kept.
        assertEquals(List.of("until"), ids(SMManager.getInstance().getInAppContents("home", SMContentType.Html, 10)));
    }

    @Test
    public void executeLinkActionOpensTheLinkAndSendsItsClick() {
        // Action 4 opens its value as a URL with ACTION_VIEW.
        String links = "[{\"id\":\"l1\",\"label\":\"Site\",\"action\":4,\"value\":\"http://127.0.0.1/site\"}]";
        // Gson turns the array text into a quoted, escaped JSON string, so "lnks" holds a string
        // and not a nested array.
        standIn.addContent(content("a", "home", 3, 1, ",\"lnks\":" + new Gson().toJson(links)));
        SMManager manager = startSdk(contentSettings());
        await(() -> manager.getInAppContents("home", SMContentType.Html, 1).size() == 1);
        SMInAppContent content = manager.getInAppContents("home", SMContentType.Html, 1).get(0);
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);

        manager.executeLinkAction(activity, content.getLinks()[0], content);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://127.0.0.1/site", intent.getDataString());
        // The click is sent with the link id as BtnID, the content id as PushID and IsIAC set.
        await(() -> events("ClickButton").size() == 1);
        JsonObject click = events("ClickButton").get(0);
        assertEquals("l1", click.get("BtnID").getAsString());
        assertEquals("a", click.get("PushID").getAsString());
        assertTrue(click.get("IsIAC").getAsBoolean());
    }

    @Test
    public void theFragmentShowsTheContentsClosesAndRedrawsOnRefresh() {
        standIn.addContent(content("a", "home", 3, 1, ""));
        // The "news" content is another category, so neither fragment lists it.
        standIn.addContent(content("news", "news", 3, 1, ""));
        SMManager manager = startSdk(contentSettings());
        await(() -> manager.getInAppContents("home", SMContentType.Html, 10).size() == 1);
        FragmentActivity activity = activity();
        FragmentManager fragments = activity.getSupportFragmentManager();

        SMInAppContentListFragment embedded = SMInAppContentListFragment.newInstance(SMContentType.Html, "home", 10);
        fragments.beginTransaction().add(android.R.id.content, embedded).commitNow();
        // Idling the main looper runs the work the fragment posted while building its views.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("Title a"), titles(embedded));
        // Added inline to a container, the fragment hides its close button; shown as a dialog
        // below, the button is visible.
        assertEquals(View.GONE, embedded.getView().findViewById(R.id.sm_close_button).getVisibility());
        // Showing a content in the fragment sends its PushOpened event.
        await(() -> events("PushOpened").size() == 1);
        assertEquals("a", events("PushOpened").get(0).get("PushID").getAsString());

        SMInAppContentListFragment full = SMInAppContentListFragment.newInstance(SMContentType.Html, "home", 10);
        full.show(fragments, "full");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(full.getDialog().isShowing());
        assertEquals(List.of("Title a"), titles(full));
        View close = full.getView().findViewById(R.id.sm_close_button);
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The close button removes the dialog fragment from the manager.
        assertNull(fragments.findFragmentByTag("full"));

        standIn.addContent(content("b", "home", 3, 1, ""));
        makeTheNextFetchDue();
        manager.getInAppContentManager().fetchNewContent(application);
        await(() -> manager.getInAppContents("home", SMContentType.Html, 10).size() == 2);
        // refresh redraws from the contents now held in memory; without it the embedded list would
        // still show only "Title a".
        embedded.refresh();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("Title a", "Title b"), titles(embedded));
    }

    @Test
    public void withAnAsynchronousCacheTheFragmentFillsItselfAndWithoutContentShowShowsNothing() throws Exception {
        standIn.addContent(content("a", "home", 3, 1, ""));
        startSdk(contentSettings());
        await(() -> SMManager.getInstance().getInAppContents("home", SMContentType.Html, 10).size() == 1);
        // Waiting for the cache file to hold "a" gives the restarted SDK something to load.
        await(() -> saved("a") != null);
        restartSdk();
        SMSettings settings = contentSettings();
        // With LoadCacheAsynchronously the cache is read in the background, so the fragments below
        // fill in after they are created.
        settings.LoadCacheAsynchronously = true;
        startSdk(settings);
        FragmentActivity activity = activity();
        FragmentManager fragments = activity.getSupportFragmentManager();

        SMInAppContentListFragment full = SMInAppContentListFragment.newInstance(SMContentType.Html, "home", 10);
        full.show(fragments, "full");
        await(() -> full.getView() != null);
        assertEquals(List.of("Title a"), titles(full));
        SMInAppContentListFragment embedded = SMInAppContentListFragment.newInstance(SMContentType.Html, "home", 10);
        fragments.beginTransaction().add(android.R.id.content, embedded).commitNow();
        await(() -> titles(embedded).size() == 1);

        // No content of type Url exists, so showing this fragment leaves nothing in the manager
        // under "none".
        SMInAppContentListFragment none = SMInAppContentListFragment.newInstance(SMContentType.Url, "home", 10);
        none.show(fragments, "none");
        settle();
        assertNull(fragments.findFragmentByTag("none"));
    }

    @Test
    public void contentsAreFetchedOnlyWhenActivatedAndDueAndAgainAfterAFailedFetch() throws Exception {
        standIn.addContent(content("a", "home", 3, 1, ""));
        // settings() sets no content refresh type, so the foreground below must fetch nothing.
        startSdk(settings());
        comeToTheForeground();
        settle();
        assertEquals(List.of(), ids(SMManager.getInstance().getInAppContents("home", SMContentType.Html, 10)));

        restartSdk();
        SMManager manager = startSdk(contentSettings());
        comeToTheForeground();
        await(() -> manager.getInAppContents("home", SMContentType.Html, 10).size() == 1);
        standIn.addContent(content("b", "home", 3, 1, ""));
        // The last fetch was just now and a Daily refresh is not yet due, so "b" is not fetched.
        comeToTheForeground();
        settle();
        assertEquals(List.of("a"), ids(manager.getInAppContents("home", SMContentType.Html, 10)));

        makeTheNextFetchDue();
        // The port is kept so the server can be restarted where the SDK already points.
        int port = URI.create(standIn.getUrl()).getPort();
        standIn.stop();
        // This fetch is due but fails; the list keeps "a".
        comeToTheForeground();
        settle();
        assertEquals(List.of("a"), ids(manager.getInAppContents("home", SMContentType.Html, 10)));
        standIn.start(port);
        // The failed fetch leaves the next foreground still due, so this one fetches "b".
        comeToTheForeground();
        await(() -> manager.getInAppContents("home", SMContentType.Html, 10).size() == 2);
    }

    // ---- helpers ----

    private void makeTheNextFetchDue() {
        // The last fetch time is moved back two days (2 × 86,400,000 ms = 172,800,000 ms), past a
        // Daily interval; commit writes it before the next fetch reads it.
        application.getSharedPreferences("MelvarelSDK", Context.MODE_PRIVATE).edit()
                .putString("SMInAppContentLastFetch", String.valueOf(System.currentTimeMillis() - 2 * 86_400_000L)).commit();
    }

    private static void comeToTheForeground() {
        // setup drives create, start and resume, which the tests rely on to trigger the foreground
        // fetch check; pause and stop then return the app to the background for the next call.
        Robolectric.buildActivity(FragmentActivity.class).setup().pause().stop();
    }

    private String imageFile() throws Exception {
        File file = new File(application.getCacheDir(), "image.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A 4 × 4 ARGB bitmap, saved as PNG, is enough to give a decodable image.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.toURI().toString();
    }

    private SMSettings contentSettings() {
        SMSettings settings = settings();
        settings.InAppContentRefreshType = SMInAppRefreshType.Daily;
        return settings;
    }

    /**
     * The JSON is built by concatenation, so id and category must not contain quotes and more must
     * begin with a comma; content("a","home",3,1,"") gives {"id":"a","title":"Title
     * a","body":"<p>a</p>","type":3,"category":"home","display-mode":1,"creation":1}.
     */
    private static String content(String id, String category, int type, int displayMode, String more) {
        return "{\"id\":\"" + id + "\",\"title\":\"Title " + id + "\",\"body\":\"<p>" + id + "</p>\",\"type\":" + type
                + ",\"category\":\"" + category + "\",\"display-mode\":" + displayMode + ",\"creation\":1" + more + "}";
    }

    private List<JsonObject> events(String action) {
        // Keeps the recorded event bodies whose Action field equals the given action, in the order
        // they were recorded.
        return standIn.getEvents().stream().filter(e -> action.equals(e.get("Action").getAsString())).collect(Collectors.toList());
    }

    private static List<String> ids(List<SMInAppContent> contents) {
        return contents.stream().map(SMInAppContent::getId).collect(Collectors.toList());
    }

    /**
     * The content as saved in the contents file, or null while the file does not hold it.
     */
    private SMInAppContent saved(String id) {
        try {
            // The file under this key is read and cast unchecked to a list of contents; a read
            // failure falls to the catch so that await keeps polling.
            for (SMInAppContent content : (List<SMInAppContent>) StorageManager.executeRead(application, "SMInAppContentCache")) {
                if (content.getId().equals(id)) {
                    return content;
                }
            }
        } catch (Exception e) {
            // not written yet
        }
        return null;
    }

    private FragmentActivity activity() {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class);
        // The theme is set before setup creates the activity, so the fragment's views inflate with
        // the SDK theme.
        controller.get().setTheme(R.style.Theme_SMTheme);
        return controller.setup().get();
    }

    private static List<String> titles(SMInAppContentListFragment fragment) {
        ViewGroup container = fragment.getView().findViewById(R.id.sm_content_container);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            // Buttons are TextViews too, so they are excluded and only the plain title views are
            // counted.
            if (child instanceof TextView && !(child instanceof Button)) {
                titles.add(((TextView) child).getText().toString());
            }
        }
        return titles;
    }
}
