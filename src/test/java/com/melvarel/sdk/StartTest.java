package com.melvarel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends SdkTestCase {

    @Test
    public void startRegistersTheDeviceAndAMessageOpensItsView() {
        standIn.addMessage("{\"id\":\"m1\",\"title\":\"Page\",\"body\":\"http://127.0.0.1/page\",\"type\":1}");
        SMManager manager = startSdk(settings());

        assertEquals(1, standIn.getDevices().size());
        assertEquals(standIn.getDevices().keySet().iterator().next(), manager.getDeviceId());

        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        manager.displayMessage("m1", activity);
        // displayMessage finishes away from the test thread, so the main looper is run until an
        // activity start is recorded.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SMViewActivity.class.getName(), intent.getComponent().getClassName());
        SMViewActivity view = Robolectric.buildActivity(SMViewActivity.class, intent).setup().get();
        assertEquals("Page", view.getTitle());
        assertEquals("http://127.0.0.1/page", shadowOf(view.webView).getLastLoadedUrl());
        assertFalse(view.isFinishing());
    }
}
