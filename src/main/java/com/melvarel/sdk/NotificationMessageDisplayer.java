package com.melvarel.sdk;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

/**
 * Displays a message on an activity: web pages, images and HTML in SMViewActivity, maps in
 * SMMapActivity, and any other message in SMDialogFragment.
 */
class NotificationMessageDisplayer {

    WebServiceManager getWebServiceManager() {
        return new WebServiceManager();
    }

    /**
     * The message of a push is displayed as the in-app message it carries, and counts as opened.
     */
    void displayMessage(Activity activity, NotificationMessage message) {
        displayMessage(activity, new SMInAppMessage(message));
        getWebServiceManager().sendEvent(activity, new SMEventPushOpened(message.id, message.logicalType, message.data));
    }

    void displayMessage(Activity activity, InternalInAppMessage message) {
        SMLog.i("SM_SDK", "Sending broadcast SMEventWillDisplayNotification");
        SMLocalBroadcastManager.sendBroadcast(activity, new Intent("SMEventWillDisplayNotification"));

        if (message.type == SMMessageType.Url || message.type == SMMessageType.Image || message.type == SMMessageType.Html) {
            startActivity(activity, SMViewActivity.class, message);
        } else if (message.type == SMMessageType.Map) {
            startActivity(activity, SMMapActivity.class, message);
        } else {
            SMDialogFragment.newInstance(message).show(((FragmentActivity) activity).getSupportFragmentManager(), "SMDialogFragment");
        }
    }

    private void startActivity(Activity activity, Class<? extends Activity> activityClass, InternalInAppMessage message) {
        Intent intent = new Intent(activity, activityClass);
        intent.putExtra("Notification", message);
        activity.startActivity(intent);
    }
}
