package com.melvarel.sdk;

import com.google.firebase.messaging.FirebaseMessagingService;

/**
 * Firebase messaging service that stores the new registration token
 */
public class SMMessagingService extends FirebaseMessagingService{

	RegistrationManager getRegistrationManager() {
		return new RegistrationManager();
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
}
