/*
 * Fetches this device's Firebase instance-id token through a lazily created singleton. The request
 * completes asynchronously. On failure it only logs a warning. On success it formats the token
 * into the msg_token_fmt string resource, logs that at debug level, and shows it as a short toast
 * on the given activity.
 */
package com.mitetor.googlepush;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.mitetor.utils.ResourceUtils;
import com.mitetor.utils.ULULogger;

public class PushTokenManager {

	private static PushTokenManager instance;
	private String logTag = this.getClass().getSimpleName();

	private PushTokenManager() {
	}

	public static PushTokenManager getInstance() {
		if (instance == null) {
			instance = new PushTokenManager();
		}
		return instance;
	}

	public void fetchToken(final Activity activity) {
		FirebaseInstanceId.getInstance().getInstanceId()
				.addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
					@Override
					public void onComplete(@NonNull Task<InstanceIdResult> task) {
						if (!task.isSuccessful()) {
							ULULogger.getInstance().warn(logTag,
									"getInstanceId failed  ===" + task.getException());
							return;
						}

						String token = task.getResult().getToken();

						// The activity is used again inside the callback, so it must still be
						// usable when the fetch completes.
						String msg = activity.getResources().getString(
								ResourceUtils.getStringId("msg_token_fmt"), token);
						ULULogger.getInstance().debug(logTag, msg);
						Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
					}
				});
	}

}
