/*
 * Robolectric tests of push handling. A Firebase data payload is handed to SMMessagingService,
 * work tagged with SMNotificationListenableWorker runs on a WorkManager with a synchronous
 * executor, and the posted Notification is read back from the shadow NotificationManager. Taps are
 * replayed by building SMNotificationActivity from the intent saved in a PendingIntent; the test
 * then inspects the dialog fragment shown or the activity started. The reports the SDK sends
 * (PushReceived, PushOpened, ClickButton) are read from standIn's events through sent(). Encrypted
 * payloads use AES-CBC with a SHA-256 digest of KEY, and standIn is given KEY as its encryption
 * key.
 */
package com.melvarel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public class PushJobsTest extends SdkTestCase {

    /**
     * Set on standIn as its encryption key, and hashed into the AES key that encrypted() uses.
     */
    private static final String KEY = "push-key";
    /**
     * Four buttons; b3 and b4 have neither action nor value. Single quotes become double quotes in
     * payload(). Only three of the four end up as notification actions.
     */
    private static final String BUTTONS = "[{'id':'b1','label':'One','action':4,'value':'http://127.0.0.1/one'},"
            + "{'id':'b2','label':'Two','action':13,'value':'app://two'},{'id':'b3','label':'3'},{'id':'b4','label':'4'}]";

    /**
     * Shadow of the system NotificationManager, used to count the posted notifications and look
     * them up by tag.
     */
    private ShadowNotificationManager notifications;

    @Before
    public void setUpPushes() {
        notifications = shadowOf(application.getSystemService(NotificationManager.class));
        // The synchronous executor runs the notification work in line, so its states can be
        // queried right after a push.
        WorkManagerTestInitHelper.initializeTestWorkManager(application, new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        // Granted so that posting a notification is not refused on SDK levels that require this
        // permission.
        shadowOf(application).grantPermissions("android.permission.POST_NOTIFICATIONS");
    }

    @After
    public void closeWorkDatabase() {
        // Closes the test WorkManager database after each test.
        WorkManagerTestInitHelper.closeWorkDatabase();
    }

    @Test
    public void aPushIsPostedCachedBroadcastAndReported() {
        startSdk(settings());
        AtomicInteger broadcasts = new AtomicInteger();
        LocalBroadcastManager.getInstance(application).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.incrementAndGet();
            }
        }, new IntentFilter(SMManager.BROADCAST_EVENT_RECEIVED_REMOTE_NOTIFICATION));

        Notification notification = push(payload("id", "p1", "notificationTitle", "Sale", "notificationBody", "Half price", "notificationButtons", BUTTONS));

        assertEquals("Sale", text(notification, Notification.EXTRA_TITLE));
        assertEquals("Half price", text(notification, Notification.EXTRA_TEXT));
        // Three actions from the four BUTTONS entries.
        assertEquals(3, notification.actions.length);
        assertEquals("p1", SMManager.getInstance().getLastRemotePushNotification().get("id"));
        // One local broadcast and one PushReceived report for p1, both awaited because they arrive
        // off the test thread.
        await(() -> broadcasts.get() == 1 && sent("PushReceived", "PushID").equals(List.of("p1")));

        // Without an id, the work ends and nothing is posted or reported
        receive(payload("notificationTitle", "No id"));
        // Both works end SUCCEEDED, including the one for the payload without an id, yet the
        // notification count and the reports do not change.
        await(() -> workStates().stream().filter(WorkInfo.State.SUCCEEDED::equals).count() == 2);
        settle();
        assertEquals(1, notifications.size());
        assertEquals(List.of("p1"), sent("PushReceived", "PushID"));
    }

    @Test
    public void anImagePushIsPostedWithItsPicture() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 4×3 PNG served from an ephemeral local port. The notification's picture must come back
        // with those dimensions.
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", png);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/p.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        try {
            startSdk(settings());
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/p.png";
            // With this mediaType, mediaUrl is downloaded and set as EXTRA_PICTURE.
            Notification notification = push(payload("id", "p1", "notificationTitle", "Look", "mediaType", "3", "mediaUrl", url));

            Bitmap picture = notification.extras.getParcelable(Notification.EXTRA_PICTURE);
            assertEquals(4, picture.getWidth());
            assertEquals(3, picture.getHeight());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void anEncryptedPushShowsTheDecryptedTextAndAKeyErrorFailsTheWork() throws Exception {
        standIn.setEncryptionKey(KEY);
        startSdk(settings());

        // The title and body arrive as Base64 ciphertext, and the notification shows them
        // decrypted.
        Notification notification = push(encrypted("p1", "Secret sale", "Hidden text"));
        assertEquals("Secret sale", text(notification, Notification.EXTRA_TITLE));
        assertEquals("Hidden text", text(notification, Notification.EXTRA_TEXT));

        // With standIn stopped, the second encrypted push's work ends FAILED and nothing new is
        // posted, so the count stays at 1.
        standIn.stop();
        receive(encrypted("p2", "Secret", "Hidden"));
        await(() -> workStates().contains(WorkInfo.State.FAILED));
        assertEquals(1, notifications.size());
    }

    @Test
    public void tappingTheNotificationShowsItsMessageAndSendsPushOpened() {
        startSdk(settings());
        Notification notification = push(payload("id", "p1", "notificationTitle", "Sale", "title", "Welcome", "type", "0"));

        // The dialog shows the message title "Welcome", not the notification title "Sale". The tap
        // also removes the notification.
        assertEquals("Welcome", dialog(open(notification.contentIntent)).notificationMessage.title);
        assertEquals(0, notifications.size());
        await(() -> sent("PushOpened", "PushID").equals(List.of("p1")));
    }

    @Test
    public void aTappedMessageOpensTheViewOfItsType() {
        startSdk(settings());
        // The message type picks the activity the tap starts: type "1" with a body starts
        // SMViewActivity, and type "4", whose body is a JSON list of places, starts SMMapActivity.
        Notification url = push(payload("id", "p1", "title", "Page", "body", "http://127.0.0.1/page", "type", "1"));
        assertEquals(SMViewActivity.class.getName(), startedBy(url.contentIntent));

        Notification map = push(payload("id", "p2", "title", "Shops", "type", "4", "body", "[{'latitude':48.8,'longitude':2.3,'title':'Paris'}]"));
        assertEquals(SMMapActivity.class.getName(), startedBy(map.contentIntent));
        await(() -> sent("PushOpened", "PushID").equals(List.of("p1", "p2")));

        // Manual: the app's main activity gets the push and displays it itself
        SMManager.REMOTE_MESSAGE_DISPLAY_TYPE = SMRemoteMessageDisplayType.Manual;
        SMManager.MAIN_ACTIVITY = FragmentActivity.class;
        // In Manual mode the tap starts MAIN_ACTIVITY with the push instead of showing it. The app
        // then calls checkAndDisplayMessage on that intent, which shows the dialog and sends
        // PushOpened for p3.
        SMNotificationActivity tapped = open(push(payload("id", "p3", "title", "Welcome", "type", "0")).contentIntent);
        Intent main = shadowOf(tapped).getNextStartedActivity();
        assertEquals(FragmentActivity.class.getName(), main.getComponent().getClassName());
        FragmentActivity app = Robolectric.buildActivity(FragmentActivity.class, main).setup().get();
        SMManager.getInstance().checkAndDisplayMessage(main, app);
        assertEquals("Welcome", dialog(app).notificationMessage.title);
        await(() -> sent("PushOpened", "PushID").equals(List.of("p1", "p2", "p3")));
    }

    @Test
    public void tappedButtonsRunTheirActionAndSendTheirClick() {
        startSdk(settings());
        Notification notification = push(payload("id", "p1", "title", "Welcome", "type", "0", "notificationButtons", BUTTONS));

        // A browser button opens its page, without the message
        SMNotificationActivity activity = open(notification.actions[0].actionIntent);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://127.0.0.1/one", browser.getDataString());
        // No dialog is shown for a button tap, only its action and its ClickButton report.
        assertNull(dialog(activity));
        await(() -> sent("ClickButton", "BtnID").equals(List.of("b1")));

        // A deep link button opens its link; the app's activity then only sends the click
        Intent deepLink = savedIntent(notification.actions[1].actionIntent);
        assertEquals("app://two", deepLink.getDataString());
        FragmentActivity app = Robolectric.setupActivity(FragmentActivity.class);
        SMManager.getInstance().checkAndDisplayMessage(deepLink, app);
        // For a deep-link button intent, checkAndDisplayMessage starts no activity and sends only
        // the b2 click.
        assertNull(shadowOf(app).getNextStartedActivity());
        await(() -> sent("ClickButton", "BtnID").equals(List.of("b1", "b2")));

        // Reopened from the recent apps: nothing again
        Intent fromHistory = savedIntent(push(payload("id", "p2", "title", "Again", "type", "0")).contentIntent);
        // An intent flagged as launched from history neither shows a dialog nor sends PushOpened
        // for p2.
        fromHistory.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
        assertNull(dialog(Robolectric.buildActivity(SMNotificationActivity.class, fromHistory).setup().get()));
        settle();
        assertTrue(!sent("PushOpened", "PushID").contains("p2"));
    }

    @Test
    public void trackedModeHandsTheMessageToTheAppAndReportsWhatItDoes() throws Exception {
        standIn.setEncryptionKey(KEY);
        SMManager manager = startSdk(settings());
        // Tracked mode reads the payload keys title, btn and data, not the notification* keys. The
        // data JSON becomes the message's data map.
        SMNotificationMessage message = retrieve(intent(payload("id", "p1", "title", "Hello", "btn", BUTTONS, "data", "{'k':'v'}")));
        assertEquals("Hello", message.title);
        assertEquals("v", message.data.get("k"));
        // The app, in another package, reads the buttons and needsDecryption: they must be public
        SMNotificationButton[] buttons = (SMNotificationButton[]) SMNotificationMessage.class.getField("buttons").get(message);
        assertEquals("b2", buttons[1].id);

        SMNotificationMessage decrypted = retrieve(intent(encrypted("p2", "Secret", "Hidden")));
        assertEquals(true, SMNotificationMessage.class.getField("needsDecryption").get(decrypted));
        // needsDecryption stays true, yet the title is already decrypted when the message is
        // retrieved.
        assertEquals("Secret", decrypted.title);

        // Each call sends one event: PushReceived, PushOpened and a ClickButton for b1, three in
        // all.
        manager.setNotificationMessageAsReceived(message);
        manager.setNotificationMessageAsSeen(message);
        manager.setButtonAsClicked(message, buttons[0]);
        await(() -> standIn.getEvents().size() == 3);
        assertEquals(List.of("p1"), sent("PushReceived", "PushID"));
        assertEquals(List.of("p1"), sent("PushOpened", "PushID"));
        assertEquals(List.of("b1"), sent("ClickButton", "BtnID"));

        // A null message or a null button sends nothing, so the count stays at 3.
        manager.setNotificationMessageAsReceived(null);
        manager.setNotificationMessageAsSeen(null);
        manager.setButtonAsClicked(null, buttons[0]);
        manager.setButtonAsClicked(message, null);
        settle();
        assertEquals(3, standIn.getEvents().size());
    }

    @Test
    public void theLastPushCanBeReadAndDisplayedAgain() throws Exception {
        startSdk(settings());
        // Before any push there is no last notification; the call returns null rather than an
        // empty map.
        assertNull(SMManager.getInstance().getLastRemotePushNotification());
        push(payload("id", "p1", "notificationTitle", "Sale", "title", "Welcome", "type", "0"));
        // Sent after the cache file is written, on the same serial executor
        await(() -> !sent("PushReceived", "PushID").isEmpty());

        restartSdk();
        SMManager manager = startSdk(settings());
        // After a restart, the last push is read back from storage as just its id and its
        // notification title.
        assertEquals(Map.of("id", "p1", "title", "Sale"), manager.getLastRemotePushNotification());

        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        manager.displayLastReceivedRemotePushNotification(activity);
        // The stored push still holds the message, so it can be displayed as a dialog, which sends
        // PushOpened.
        assertEquals("Welcome", dialog(activity).notificationMessage.title);
        await(() -> sent("PushOpened", "PushID").equals(List.of("p1")));
    }

    @Test
    public void withDoNotListenToThePushTheAppPostsThePushItself() {
        SMSettings settings = settings();
        // With DoNotListenToThePush, receiving a push posts nothing. displayNotification, called
        // by the app with the same payload as intent extras, posts it.
        settings.DoNotListenToThePush = true;
        startSdk(settings);
        Map<String, String> payload = payload("id", "p1", "notificationTitle", "Sale");
        receive(payload);
        settle();
        assertEquals(0, notifications.size());

        SMManager.getInstance().displayNotification(application, intent(payload));
        await(() -> notifications.size() == 1);
        assertEquals("Sale", text(notifications.getAllNotifications().get(0), Notification.EXTRA_TITLE));
    }

    /** A payload as the platform sends it; ' stands for " in the JSON values. */
    private static Map<String, String> payload(String... keysAndValues) {
        // Keys and values alternate, so an odd count fails at keysAndValues[i + 1]. A repeated key
        // keeps its last value.
        Map<String, String> payload = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            payload.put(keysAndValues[i], keysAndValues[i + 1].replace('\'', '"'));
        }
        return payload;
    }

    private static Map<String, String> encrypted(String id, String title, String body) throws Exception {
        // A fresh random 16-byte IV is sent Base64-encoded under "iv" alongside NeedsDecryption.
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        byte[] key = MessageDigest.getInstance("SHA-256").digest(KEY.getBytes(StandardCharsets.US_ASCII));
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        Map<String, String> payload = payload("id", id, "NeedsDecryption", "true", "iv", Base64.getEncoder().encodeToString(iv));
        // One cipher serves all four fields: each doFinal returns it to its initialized state, so
        // every field is encrypted separately under the same key and IV. title and
        // notificationTitle, and likewise body and notificationBody, get identical ciphertexts.
        for (String[] field : new String[][]{{"title", title}, {"notificationTitle", title}, {"body", body}, {"notificationBody", body}}) {
            payload.put(field[0], Base64.getEncoder().encodeToString(cipher.doFinal(field[1].getBytes(StandardCharsets.UTF_8))));
        }
        return payload;
    }

    private static Intent intent(Map<String, String> payload) {
        Intent intent = new Intent();
        // Every payload pair becomes a String extra, the form in which displayNotification and
        // retrieveNotificationMessage receive a push here.
        payload.forEach(intent::putExtra);
        return intent;
    }

    /** The push arrives as Firebase hands it to the app. */
    private static void receive(Map<String, String> payload) {
        // A new service instance per call, given the data map wrapped in a RemoteMessage.
        Robolectric.setupService(SMMessagingService.class).onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com").setData(payload).build());
    }

    /** Receives the push and returns its notification once posted. */
    private Notification push(Map<String, String> payload) {
        receive(payload);
        // Notifications are looked up by the push id as tag with notification id 0, so push() only
        // suits payloads that carry an id.
        await(() -> notifications.getNotification(payload.get("id"), 0) != null);
        return notifications.getNotification(payload.get("id"), 0);
    }

    private static String text(Notification notification, String key) {
        return notification.extras.getCharSequence(key).toString();
    }

    private List<WorkInfo.State> workStates() {
        try {
            // Blocks on the future for the work tagged with SMNotificationListenableWorker's class
            // name. Checked exceptions are rethrown unchecked so await can call this.
            return WorkManager.getInstance(application).getWorkInfosByTag(SMNotificationListenableWorker.class.getName()).get()
                    .stream().map(WorkInfo::getState).collect(Collectors.toList());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** That field of each event of that action the stand-in received. */
    private List<String> sent(String action, String field) {
        // Values come in the order standIn received the events, which is what the List.of
        // comparisons rely on.
        return standIn.getEvents().stream().filter(e -> action.equals(e.get("Action").getAsString()))
                .map(e -> e.get(field).getAsString()).collect(Collectors.toList());
    }

    /** The intent a tap fires: the last one of the PendingIntent, after its parent stack. */
    private static Intent savedIntent(PendingIntent pendingIntent) {
        Intent[] intents = shadowOf(pendingIntent).getSavedIntents();
        // For p1, a PendingIntent saved as [parent, tap] yields the tap intent.
        return intents[intents.length - 1];
    }

    private static SMNotificationActivity open(PendingIntent pendingIntent) {
        return Robolectric.buildActivity(SMNotificationActivity.class, savedIntent(pendingIntent)).setup().get();
    }

    private static String startedBy(PendingIntent tapped) {
        // The class name of the first activity the tapped activity starts.
        return shadowOf(open(tapped)).getNextStartedActivity().getComponent().getClassName();
    }

    private static SMDialogFragment dialog(FragmentActivity activity) {
        // Runs pending fragment transactions first so a dialog that was just committed can be
        // found. Returns null when no SMDialogFragment exists.
        activity.getSupportFragmentManager().executePendingTransactions();
        return (SMDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("SMDialogFragment");
    }

    private static SMNotificationMessage retrieve(Intent intent) {
        AtomicReference<SMNotificationMessage> retrieved = new AtomicReference<>();
        SMManager.getInstance().retrieveNotificationMessage(intent, new OnSMNotificationMessageRetrieved() {
            @Override
            public void onSuccess(SMNotificationMessage message) { retrieved.set(message); }

            @Override
            public void onError(Exception error) { throw new AssertionError(error); }
        });
        await(() -> retrieved.get() != null);
        return retrieved.get();
    }
}
