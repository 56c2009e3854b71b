/*
 * Turns each broadcast it receives into a no-argument call on one listener, ignoring the intent
 * and its extras. ULUGooglePay registers it for the Play purchases-updated action and reruns its
 * inventory query on every call.
 */
package com.mitetor.googlepay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class IabBroadcastReceiver extends BroadcastReceiver {

	public static final String ACTION_PURCHASES_UPDATED = "com.android.vending.billing.PURCHASES_UPDATED";

	private final PurchasesUpdatedListener listener;

	public interface PurchasesUpdatedListener {
		void onPurchasesUpdated();
	}

	public IabBroadcastReceiver(PurchasesUpdatedListener listener) {
		this.listener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// A null listener is accepted by the constructor, and broadcasts are then dropped.
		if (listener != null) {
			listener.onPurchasesUpdated();
		}
	}
}
