/*
 * Drives Google Play in-app billing for the payment flow of BasePayProcessor, as a lazily created
 * singleton. bindActivity sets up the billing helper and records the outcome in setupResult, which
 * gates product queries. onOrderCreated launches a purchase tagged with orderId, and the result
 * comes back through onActivityResult. A successful purchase builds a signed verification request
 * and calls onReadyToPay. After server verification, onVerifySuccess consumes the purchase.
 * resetPayState and purchases-updated broadcasts query owned purchases to resume one left
 * unconsumed.
 */
package com.mitetor.googlepay;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;

import com.mitetor.BasePayProcessor;
import com.mitetor.OrderCheckState;
import com.mitetor.Bean.ULUProduct;
import com.mitetor.uluinterface.ULUProductDetailsListener;
import com.mitetor.utils.DeviceUtils;
import com.mitetor.utils.HttpClient;
import com.mitetor.utils.ResourceUtils;
import com.mitetor.utils.ULULogger;
import com.mitetor.utils.UluUtils;
import com.mitetor.view.LoadingDialog;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ULUGooglePay extends BasePayProcessor implements ULUProductDetailsListener,
		IabBroadcastReceiver.PurchasesUpdatedListener {

	/**
	 * Created on the first getInstance call; later calls return the same object.
	 */
	protected static ULUGooglePay instance = null;

	private IabHelper iabHelper;
	private IabBroadcastReceiver broadcastReceiver;
	private ArrayList<String> skuList;
	private IabPurchase currentPurchase;
	private IabSkuDetails currentSkuDetails;

	/**
	 * Empty before setup finishes, "0" on success, "-2" when the helper reports failure, and "-3"
	 * when the helper was cleared during setup. queryProductInfo hands any value other than "0" to
	 * its listener as the error.
	 */
	private String setupResult = "";

	/**
	 * Set when the verification request is built; it is sent as the timestamp and also given to
	 * the signing call.
	 */
	private long purchaseTime;

	private ULUGooglePay() {
	}

	public static ULUGooglePay getInstance() {
		if (instance == null) {
			instance = new ULUGooglePay();
		}
		return instance;
	}

	@Override
	public void bindActivity(Activity owner, LoadingDialog loading) {
		super.bindActivity(owner, loading);
		// The key comes from the string resource google_pay_key and is kept in the inherited
		// extraInfo field as well as passed to the helper.
		extraInfo = activity.getResources().getString(
				ResourceUtils.getStringId("google_pay_key"));
		iabHelper = new IabHelper(activity, extraInfo);
		iabHelper.enableDebugLogging(true);

		// báo bắt đầu khởi tạo
		ULULogger.getInstance().info(getClass().getSimpleName(), "Starting setup.");

		iabHelper.startSetup(new IabHelper.OnSetupFinishedListener() {
			@Override
			public void onSetupFinished(IabResult result) {
				ULULogger.getInstance().info("ULUGooglePay", "Setup finished.");
				if (!result.isSuccess()) {
					ULULogger.getInstance().info("ULUGooglePay", "Setup fail1");
					setupResult = "-2";

					payInitListener.onFailure(result.getMessage());
					return;
				}

				// onDestroyPay nulls the helper, so a setup that reports success after disposal is
				// still treated as a failure.
				if (iabHelper == null) {
					ULULogger.getInstance().info("ULUGooglePay", "Setup fail2");
					setupResult = "-3";
					payInitListener.onFailure(result.getMessage());
					return;
				}
				// The receiver is registered only after successful setup, which is why
				// onDestroyPay checks it for null.
				setupResult = "0";
				// Purchases made or changed outside the app are picked up when Play announces them.
				broadcastReceiver = new IabBroadcastReceiver(ULUGooglePay.this);
				activity.registerReceiver(broadcastReceiver,
						new IntentFilter(IabBroadcastReceiver.ACTION_PURCHASES_UPDATED));
				ULULogger.getInstance().info("ULUGooglePay", "Setup success.");
				payInitListener.onSuccess();
			}
		});
	}

	@Override
	public void onReadyToPay() {
		// With a purchase awaiting verification, message -2 goes to the inherited handler;
		// otherwise the network step is closed.
		if (paymentPending) {

			handler.sendEmptyMessage(-2);

		} else {
			networkCallback.onFinish();
		}
	}

	/**
	 * Builds the signed verification request for the given purchase.
	 */
	private void buildPayParams(IabPurchase purchase) {
		// A new object each time, so fields from an earlier purchase never carry over. The
		// signature is computed over the fields already put and the same timestamp, so it has to
		// be added last.
		requestJson = new JSONObject();
		try {
			requestJson.put("gameId", UluUtils.getClientId());
			purchaseTime = System.currentTimeMillis();
			requestJson.put("timestamp", purchaseTime);
			requestJson.put("orderId", orderId);
			requestJson.put("googleOrderId", purchase.getOrderId());
			requestJson.put("purchaseData", purchase.getPurchaseData());
			requestJson.put("signature",
					DeviceUtils.sign(requestJson, purchaseTime));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

	@Override
	public void onProductsLoaded() {
		queryProductInfo(productIds, this);
	}

	public void queryProductInfo(List<String> productIds,
			final ULUProductDetailsListener listener) {

		ULULogger.getInstance().debug(logTag,
				"queryProductInfo id==" + productIds);
		// Any state other than "0", including setup still running, fails at once with that code
		// instead of querying.
		if (!setupResult.equals("0")) {
			listener.onError(setupResult);
			return;
		}

		try {
			// Success and failure both reach the listener, but if IabException is thrown before
			// the query starts, it is only printed and the listener is never called.
			iabHelper.queryInventoryAsync(true, productIds, null,
					new IabHelper.QueryInventoryFinishedListener() {
						@Override
						public void onQueryInventoryFinished(IabResult result, Inventory inv) {
							if (result.isSuccess()) {
								listener.onProductDetails(inv
										.getSkuDetailsMap());
							} else {
								listener.onError(result.getMessage());
							}
						}
					});

		} catch (IabHelper.IabException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onOrderCreated() {
		try {
			// Only the first product is bought. Request code 10001 must match the check in
			// onActivityResult. orderId goes in as the developer payload, which the inventory
			// query later reads back.
			iabHelper.launchPurchaseFlow(activity, products.get(0).getStoreProductId(),
					10001, purchaseFinishedListener, orderId);
		} catch (IabHelper.IabException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onVerifySuccess() {
		try {
			// Consumes the purchase kept from the purchase flow or the inventory query; the
			// outcome arrives in consumeFinishedListener.
			iabHelper.consumeAsync(currentPurchase,
					consumeFinishedListener);
		} catch (IabHelper.IabException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void resetPayState() {
		// query all the purchases that user owns
		ULULogger.getInstance().info(getClass().getSimpleName(),
				"Query inventory start");
		try {
			// Results go to queryInventoryListener, which resumes verification when an owned
			// purchase is found.
			iabHelper.queryInventoryAsync(queryInventoryListener);
		} catch (IabHelper.IabException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPurchasesUpdated() {
		resetPayState();
	}

	@Override
	public void onPayInitSuccess() {
		// Sets the inherited appKey to "2" and encryptKey to the Google verification URL for the
		// base class's requests.
		appKey = "2";
		encryptKey = HttpClient.checkGooglePayUrl;
	}

	@Override
	public void onProductDetails(Map<String, IabSkuDetails> map) {
		// An empty map means none of the requested ids were found, and this is reported as a
		// failed query.
		if (map.size() > 0) {
			// With exactly one result, it also fills the single-purchase amount and currency. This
			// assumes its key is the first product's store id; otherwise get returns null.
			if (map.size() == 1) {
				currentSkuDetails = map.get(products.get(0)
						.getStoreProductId());
				payCurrency = currentSkuDetails.getPriceCurrencyCode();
				payAmount = new BigDecimal(currentSkuDetails.getPriceAmountMicros() / 1000000);
			}
			// Every product needs an entry under its store id, since each lookup is used without a
			// null check.
			for (ULUProduct p : products) {

				p.setPayAmount(new BigDecimal(map.get(p.getStoreProductId())
						.getPriceAmountMicros() / 1000000));
				ULULogger.getInstance().debug(ULUGooglePay.class.getSimpleName(),
						p.getStoreProductId() + "==" + p.getPayAmount());
				p.setPayCurrency(map.get(p.getStoreProductId()).getPriceCurrencyCode());
			}
			productListener.onQuerySuccess(products);

		} else {
			productListener.onQueryFail("查询商品id不存在");
		}
	}

	@Override
	public void onError(String errorMsg) {
		productListener.onQueryFail(errorMsg);
	}

	@Override
	public void onDestroyPay() {
		if (broadcastReceiver != null) {
			// Unregistered and cleared first, so a second call skips it.
			activity.unregisterReceiver(broadcastReceiver);
			broadcastReceiver = null;
		}
		if (iabHelper != null) {
			try {
				iabHelper.dispose();
				iabHelper = null;
			} catch (IabHelper.IabException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the purchase-flow request code is forwarded; other results are ignored here.
		if (requestCode == 10001) {
			// pass on the activity result to the helper for handling
			iabHelper.handleActivityResult(requestCode, resultCode, data);
		}
	}

	private IabHelper.QueryInventoryFinishedListener queryInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {
			ULULogger.getInstance().info(getClass().getSimpleName(),
					"Query inventory finished.");

			if (result.isSuccess()) {

				// Only the first owned purchase is resumed per query. Its developer payload
				// restores the orderId it was launched with, then the signed request is built and
				// the network step started.
				if (inventory.getPurchases().size() > 0) {
					// During an order check, the state moves to HAS_ORDER so the consume outcome
					// can later end the check.
					if (checkState == OrderCheckState.START_CHECK) {
						checkState = OrderCheckState.HAS_ORDER;
					}
					currentPurchase = inventory.getPurchases().get(0);
					paymentPending = true;
					orderId = currentPurchase.getDeveloperPayload();

					buildPayParams(currentPurchase);
					networkCallback.onStart();
				} else {
					if (checkState == OrderCheckState.START_CHECK) {
						checkState = OrderCheckState.NO_ORDER;
						// NO_ORDER is overwritten at once, so the check ends in CHECK_END and
						// reports false.
						checkState = OrderCheckState.CHECK_END;
						checkOrderListener.onCheckOrderSuccess(false);
					}
					networkCallback.onFinish();
				}
			} else {
				// handle failure here

				if (checkState == OrderCheckState.START_CHECK) {
					checkState = OrderCheckState.CHECK_END;
					checkOrderListener.onCheckOrderFail(result.getMessage());
				}

				// The network callback gets the failure whether or not a check was running.
				networkCallback.onError(result.message);

			}
		}
	};

	// Called when consumption is complete
	private IabHelper.OnConsumeFinishedListener consumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		@Override
		public void onConsumeFinished(IabPurchase purchase, IabResult result) {
			ULULogger.getInstance().info(getClass().getSimpleName(),
					"Consumption finished. Purchase: " + purchase + ", result: "
							+ result);
			currentPurchase = purchase;
			// Cleared on both outcomes, so onReadyToPay will not send this purchase again.
			paymentPending = false;
			if (result.isSuccess()) {
				stepListener.onComplete();
			} else {
				if (checkState == OrderCheckState.HAS_ORDER) {
					checkState = OrderCheckState.CHECK_END;
					checkOrderListener.onCheckOrderFail(result.getMessage());
				}

				// Pay failure is reported only when the current step listener is not the
				// consumption callback.
				if (stepListener != consumptionCallback) {
					notifyPayFail(result.getMessage());
				}
			}
		}
	};

	// Callback for when a purchase is finished
	private IabHelper.OnPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnPurchaseFinishedListener() {
		@Override
		public void onPurchaseFinished(IabResult result, final IabPurchase purchase) {
			ULULogger.getInstance().info(getClass().getSimpleName(),
					"Purchase finished: " + result + ", purchase: " + purchase);

			if (result.isFailure()) {
				ULULogger.getInstance().info(getClass().getSimpleName(),
						"Error purchasing: " + result);

				// Response -1005 goes to onPayCancelled; any other failure is reported only when a
				// purchase object came back, and otherwise nothing is notified.
				if (result.getResponse() == -1005) {
					onPayCancelled();
				} else if(purchase!=null){
					ULULogger.getInstance().info(getClass().getSimpleName(),
							"purchase!=null ");
					notifyPayFail(result.getMessage());

				}
				return;
			}

			if (result.isSuccess()) {
				// 购买验证执行上传做｀校验
				currentPurchase = purchase;
				paymentPending = true;
				// The request is built before onReadyToPay so that, with the pending flag set, a
				// send is triggered for this purchase.
				buildPayParams(currentPurchase);
				onReadyToPay();
				ULULogger.getInstance().info(logTag, "Purchase successful.");
			}
		}
	};

}
