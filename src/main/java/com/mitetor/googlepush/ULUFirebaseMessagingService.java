/*
 * Handles Firebase Cloud Messaging callbacks. A message with any data entries logs them and
 * enqueues a one-time ULUWorker job. A notification payload is only logged, and one message can go
 * through both branches. Each refreshed token is logged and passed to sendTokenToServer.
 */
package com.mitetor.googlepush;

import android.util.Log;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class ULUFirebaseMessagingService extends FirebaseMessagingService {

	private static final String TAG = "ULUFirebaseMessagingService";

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		Log.d(TAG, "From: " + remoteMessage.getFrom());

		// Check if message contains a data payload.
		if (remoteMessage.getData().size() > 0) {
			Log.d(TAG, "Message data payload: " + remoteMessage.getData());

			// Data messages are handled by a WorkManager job.
			scheduleWork();

		}

		// Check if message contains a notification payload.
		if (remoteMessage.getNotification() != null) {
			Log.d(TAG, "Message Notification Body: "
					+ remoteMessage.getNotification().getBody());
		}
	}

	@Override
	public void onNewToken(String token) {
		Log.d(TAG, "Refreshed token: " + token);

		sendTokenToServer(token);
	}

	private void scheduleWork() {
		// A new one-time request per data message, so several messages enqueue several separate
		// jobs.
		OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(
				ULUWorker.class).build();
		WorkManager.getInstance().beginWith(work).enqueue();
	}

	private void logShortTaskDone() {
		Log.d(TAG, "Short lived task is done.");
	}

	private void sendTokenToServer(String token) {

	}
}
