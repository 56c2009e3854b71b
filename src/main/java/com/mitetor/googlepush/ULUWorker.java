/*
 * Background job that ULUFirebaseMessagingService enqueues for each data message. doWork only logs
 * a line and returns success, so WorkManager does not retry it.
 */
package com.mitetor.googlepush;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class ULUWorker extends Worker {

	public static final String TAG = "ULUWorker";

	public ULUWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
		super(appContext, workerParams);
	}

	@NonNull
	@Override
	public ListenableWorker.Result doWork() {
		Log.d(TAG, "Performing long running task in scheduled job");
		return ListenableWorker.Result.success();
	}

}
