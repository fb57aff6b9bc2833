/*
 * A Robolectric run that drives ExampleApplication's SDK start end to end against the server at
 * the URL system property and prints each result. It marks the device online, creates the
 * application lazily so the SDK starts after that, then polls the SMManager singleton for a device
 * id, a stored token, in-app messages and in-app contents. Every poll goes through waitUntil,
 * which runs the main looper between checks so that callbacks posted to the main thread take
 * effect. Last, it reads the server's record of received events and devices and prints the entries
 * for this device id.
 */
package com.melvarel.example;

import android.net.Network;
import android.net.NetworkCapabilities;

import com.melvarel.sdk.SMContentType;
import com.melvarel.sdk.SMInAppContent;
import com.melvarel.sdk.SMInAppMessage;
import com.melvarel.sdk.SMManager;
import com.melvarel.sdk.SMMessagingService;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs ExampleApplication under Robolectric against the running platform stand-in, and prints
 * what the SDK did. Started by the README's example command, not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        // The device is online before the app starts
        ShadowConnectivityManager connectivity = new ShadowConnectivityManager();
        // Capabilities with INTERNET are registered for the active network, which is read
        // reflectively from the shadow, so the SDK finds a connection when it starts.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        Shadows.shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        connectivity.setNetworkCapabilities(ReflectionHelpers.<Network>callInstanceMethod(connectivity, "getActiveNetwork"), capabilities);

        // With lazy loading on, the application and so ExampleApplication.onCreate, which starts
        // the SDK, are created only here, after the network set-up above.
        RuntimeEnvironment.getApplication();
        SMManager manager = SMManager.getInstance();
        // The device id stays empty until the SDK has it, and waitUntil gives up with an
        // AssertionError after about 10 seconds.
        waitUntil(() -> !manager.getDeviceId().isEmpty());
        System.out.println("Device id: " + manager.getDeviceId());

        // Firebase hands the app a token
        Robolectric.setupService(SMMessagingService.class).onNewToken("example-token");
        // The token is stored asynchronously, so the run polls until getGCMToken is no longer
        // empty.
        waitUntil(() -> !manager.getGCMToken().isEmpty());
        System.out.println("Token stored: " + manager.getGCMToken());

        // The messages and contents are fetched once the device is registered
        List<SMInAppMessage> messages = new ArrayList<>();
        // Each poll asks again, and the callback appends what it receives, so the loop ends with
        // the first poll whose callback delivered at least one message.
        waitUntil(() -> {
            manager.getInAppMessages(retrieved -> messages.addAll(retrieved));
            return !messages.isEmpty();
        });
        for (SMInAppMessage message : messages) {
            System.out.println("In-app message: " + message.id + " \"" + message.title + "\"");
        }
        List<SMInAppContent> contents = new ArrayList<>();
        // Each poll queries all three content types in the category "home", at most 10 each, so up
        // to 30 contents are printed.
        waitUntil(() -> {
            for (SMContentType type : SMContentType.values()) {
                contents.addAll(manager.getInAppContents("home", type, 10));
            }
            return !contents.isEmpty();
        });
        for (SMInAppContent content : contents) {
            System.out.println("In-app content: " + content.getId() + " \"" + content.getTitle() + "\" (" + content.getType() + ")");
        }

        // Half a second of waiting, then running the main looper, lets pending work finish before
        // the server is queried.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        try (InputStream in = new URL(System.getProperty("melvarel.url", "http://127.0.0.1:8080") + "/standin/received").openStream()) {
            // The answer must be a JSON object holding an "events" array and a "devices" object
            // keyed by device id.
            JsonObject received = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            for (JsonElement event : received.getAsJsonArray("events")) {
                // Only the events whose DeviceID equals this device's id are printed.
                if (manager.getDeviceId().equals(event.getAsJsonObject().get("DeviceID").getAsString())) {
                    System.out.println("The stand-in received: " + event);
                }
            }
            // An unknown device id makes get return null, which prints as "null".
            System.out.println("The stand-in holds this device as: " + received.getAsJsonObject("devices").get(manager.getDeviceId()));
        }
    }

    /**
     * The condition is checked before any wait, so a condition already true returns at once;
     * otherwise it rechecks every 10 ms after running the main looper, until the 10_000 ms
     * deadline passes.
     */
    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("The SDK did not answer in time: is the stand-in running?");
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }
}
