package com.melvarel.sdk;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Firebase messaging service that stores the new registration token and hands the pushes to
 * PushManager
 */
public class SMMessagingService extends FirebaseMessagingService{

	RegistrationManager getRegistrationManager() {
		return new RegistrationManager();
	}

	PushManager getPushManager() {
		return new PushManager();
	}

	/**
	 *
	 * @param token the token that needs to be stored / sent to the web service
	 */
	@Override
	public void onNewToken(String token) {
		// When doNotFetchTheToken is set, the token delivered by Firebase is neither logged nor
		// stored.
		if (!SMManager.doNotFetchTheToken) {
			SMLog.i( "SM_SDK", "Token retrieved by FirebaseMessagingService" );
			this.getRegistrationManager().storeRegistrationId(this, token);
		}
	}

	/**
	 * With DoNotListenToThePush set, the app displays the pushes itself with
	 * SMManager.displayNotification.
	 */
	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		if (!SMManager.doNotListenToThePush) {
			Intent intent = new Intent();
			for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
				intent.putExtra(entry.getKey(), entry.getValue());
			}
			this.getPushManager().treatPush(intent, this);
		}
	}
}
