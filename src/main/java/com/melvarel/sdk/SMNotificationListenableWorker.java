package com.melvarel.sdk;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

/**
 * Worker from the WorkManager library
 */
public class SMNotificationListenableWorker extends ListenableWorker {

	SMManager getSMManager() {
		return SMManager.getInstance();
	}

	SMNotificationManager getNotificationManager() {
		return new SMNotificationManager();
	}

	PushManager getPushManager () {return new PushManager();}

	public SMNotificationListenableWorker(Context context, WorkerParameters params) {
		super(context, params);
	}

	@NonNull
	@Override
	public ListenableFuture<Result> startWork() {
		// This check only logs a warning. The getFuture call below still needs the class.
		try {
			//We check if the androidx.concurrent dependency has been added to the gradle of the app
			Class.forName("androidx.concurrent.futures.CallbackToFutureAdapter");
		} catch (Exception e) {
			SMLog.e("SM_SDK", "WARNING: The Melvarel SDK cannot instantiate the androidx.concurrent.futures.CallbackToFutureAdapter class, are you missing the 'androidx.concurrent:concurrent-futures' dependency?", e);
		}

		return CallbackToFutureAdapter.getFuture(new CallbackToFutureAdapter.Resolver<Result>() {
			@Nullable
			@Override
			public Object attachCompleter(@NonNull final CallbackToFutureAdapter.Completer<Result> completer) {
				SMLog.d("SM_SDK", "The worker scheduled to display the notification started");

				final Data data = SMNotificationListenableWorker.this.getInputData();

				// Encrypted payloads fetch the decryption key first. The notification is stored
				// and displayed only in onSuccess, and a key error fails the future with that
				// exception.
				if (data.getBoolean("NeedsDecryption", false)) {
					SMCallback callback = new SMCallback() {
						@Override
						public void onSuccess(String result) {
							final NotificationMessage message = new NotificationMessage(data);
							SMNotificationListenableWorker.this.getPushManager().storeNotificationAndSendBroadcast(SMNotificationListenableWorker.this.getApplicationContext(), message);

							// Completes here when the message has no id or displayNotification
							// returns null. Otherwise the future stays open on the completer
							// passed to displayNotification.
							if (message.id == null || message.id.isEmpty() || SMNotificationListenableWorker.this.getNotificationManager().displayNotification(SMNotificationListenableWorker.this.getApplicationContext(), message, NotificationMessage.transformIntoBundle(data), completer) == null) {
								//No need to wait for any downloads, we can complete the task at this point
								completer.set(Result.success());
							}
						}

						@Override
						public void onError(int statusCode, Exception exception) {
							SMLog.e("SM_SDK", "An error occured while fetching the encryption key", exception);
							completer.setException(exception);
						}
					};

					SMNotificationListenableWorker.this.getSMManager().fetchDecryptionKey(callback);

					// CallbackToFutureAdapter uses the returned object only as a debug label in
					// the future's toString.
					return callback;
				} else {
					NotificationMessage message = new NotificationMessage(data);

					if (message.id == null || message.id.isEmpty()) {
						// A message without an id is not displayed.
						completer.set(Result.success());
						return "";
					} else {
						SMNotificationListenableWorker.this.getPushManager().storeNotificationAndSendBroadcast(SMNotificationListenableWorker.this.getApplicationContext(), message);

						//If result is null we don't need to wait for any downloads, otherwise we do
						AfterDownload result = SMNotificationListenableWorker.this.getNotificationManager().displayNotification(SMNotificationListenableWorker.this.getApplicationContext(), message, NotificationMessage.transformIntoBundle(data), completer);

						if (result == null) {
							//No need to wait for any downloads, we can complete the task at this point
							completer.set(Result.success());
						}

						//AfterDownload must be returned so that we can wait for downloads to finish before completing the task
						return result;
					}
				}
			}
		});
	}
}
