/*
 * Turns Plot notification broadcasts into SDK events: a sent-notification action becomes a
 * push-received event, and an opened-notification action becomes a push-opened event. Each is sent
 * with the match id and a property table.
 */
package com.melvarel.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.plotprojects.retail.android.SentNotification;

import java.util.Hashtable;

/**
 * Receives the notification broadcasts sent by Plot and reports them
 * as Push Sent and Push Open events.
 */

public class SMPlotNotificationEventReceiver extends BroadcastReceiver {

    private String MESSAGE_ID_PROPERTY = "MessageId";
    private String GEOFENCE_ID_PROPERTY = "GeofenceId";
    private String INTEGRATOR_PROPERTY = "Integrator";

    private int MESSAGE_ID_INDEX = 0;
    private int GEOFENCE_ID_INDEX = 1;

    WebServiceManager webServiceManager;

    WebServiceManager getWebServiceManager() {
        return new WebServiceManager();
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // The notification arrives as a parcelable extra; without it, or without an action,
        // nothing is sent.
        SentNotification sentNotification = intent.getParcelableExtra("notification");

        WebServiceManager webServiceManager = getWebServiceManager();
        Hashtable<String, String> properties = new Hashtable<>();
        String action = intent.getAction();

        if (sentNotification != null && action != null) {
            String notificationId = sentNotification.getId();
            // The id holds the message id and geofence id separated by ';': "m1;g7" gives
            // MessageId m1 and GeofenceId g7, "m1" gives only MessageId, and a null id gives
            // neither, while Integrator is set to PLOT in each case.
            String[] notificationIds = notificationId != null ? notificationId.split(";") : new String[0];

            properties.put(INTEGRATOR_PROPERTY, "PLOT");
            if (notificationIds.length > MESSAGE_ID_INDEX) {
                properties.put(MESSAGE_ID_PROPERTY, notificationIds[MESSAGE_ID_INDEX]);
            }
            if (notificationIds.length > GEOFENCE_ID_INDEX) {
                properties.put(GEOFENCE_ID_PROPERTY, notificationIds[GEOFENCE_ID_INDEX]);
            }

            // Actions are matched by substring, and any action matching neither is ignored.
            if (action.contains("plot.SentNotification")) {
                webServiceManager.sendEvent(context, new SMEventPushReceived(sentNotification.getMatchId(), BaseMessage.LogicalType.push, properties));
            } else if (action.contains("plot.OpenedNotification")) {
                webServiceManager.sendEvent(context, new SMEventPushOpened(sentNotification.getMatchId(), BaseMessage.LogicalType.push, properties));
            }
        }
    }
}
