/*
 * Drives an in-app purchase from checking the order to querying the product, creating a server
 * order and verifying the payment, and leaves the store-specific steps to subclasses through the
 * abstract hooks. Two listener slots, networkCallback and stepListener, hold whichever callback
 * the current phase picked: initPayFlow picks the loading and consumption callbacks, startPay
 * picks the retry and product-query callbacks, and buildOrderParams picks the pay-success
 * callback. Product queries run on a worker thread and return through the handler, while order
 * creation and verification use AsyncTasks. retryCount, checkState and orderId are shared across
 * these steps, and bindActivity must run first because nearly every step uses activity or
 * loadingDialog.
 */
package com.mitetor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.facebook.appevents.AppEventsLogger;
import com.mitetor.Bean.ULUOrder;
import com.mitetor.Bean.ULUProduct;
import com.mitetor.Bean.ULURole;
import com.mitetor.uluinterface.ULUCompleteListener;
import com.mitetor.uluinterface.ULUGetProductListener;
import com.mitetor.uluinterface.ULULifecycleListener;
import com.mitetor.uluinterface.ULUPayListenter;
import com.mitetor.uluinterface.ULUResultListener;
import com.mitetor.uluinterface.ULUcheckOrderListenter;
import com.mitetor.utils.DeviceUtils;
import com.mitetor.utils.HttpClient;
import com.mitetor.utils.JsonUtils;
import com.mitetor.utils.ResourceUtils;
import com.mitetor.utils.ULULogger;
import com.mitetor.utils.UluUtils;
import com.mitetor.view.LoadingDialog;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支付流程基类，验证订单请求无响应时会延迟5s重试
 */
public abstract class BasePayProcessor {
    public final String logTag = getClass().getSimpleName();
    /**
     * Used as networkCallback after startPay: on start it hands over to onReadyToPay, on finish it
     * queries the ordered product again, and on error it reports the reason as a payment failure.
     */
    protected ULULifecycleListener retryCallback = new ULULifecycleListener() {
        @Override
        public void onStart() {
            onReadyToPay();
        }

        @Override
        public void onFinish() {
            queryCurrentProduct();
        }

        @Override
        public void onError(String reason) {
            notifyPayFail(reason);
        }
    };
    protected String extraInfo = "";
    /**
     * Counts verification retries after empty responses; it goes from 0 to 4 and is reset to 0 on
     * any non-empty reply or when retries run out.
     */
    protected int retryCount = 0;
    /**
     * Kept so that the signature and the sent "timestamp" field use the same value.
     */
    private long timestamp;
    /**
     * The body that message -2 sends again to verifyPayment, so it must hold the verification
     * request before a retry fires.
     */
    protected JSONObject requestJson;
    protected Activity activity;

    protected ULUOrder order;

    protected ULURole role;
    protected ULUPayListenter payListener;
    protected ULUGetProductListener productListener;
    protected LoadingDialog loadingDialog;
    private int resultCode;
    public boolean paymentPending;
    /**
     * Starts at CHECK_END; startCheckOrder moves it to START_CHECK, and the consumption and
     * verification paths return it to CHECK_END from HAS_ORDER.
     */
    public OrderCheckState checkState = OrderCheckState.CHECK_END;

    /**
     * Bound to the looper of the thread that builds this object, so the dialog and response
     * handling run there even when the message comes from the worker thread in queryProducts.
     */
    @SuppressLint("HandlerLeak")
    protected Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 5:

                    loadingDialog.show();

                    break;
                case 6:

                    loadingDialog.dismiss();
                    handleProductResponse(msg);
                    break;
                case -2:
                    // The retry resends requestJson, not the string passed to the first
                    // verifyPayment call.
                    verifyPayment(requestJson.toString());
                    break;
                default:
                    break;
            }
        }
    };

    protected BigDecimal payAmount;
    protected String payCurrency;
    public String orderId;
    protected String appKey;
    protected String encryptKey;

    protected List<String> productIds;
    protected List<ULUProduct> products;

    public ULULifecycleListener networkCallback;
    public ULUCompleteListener stepListener;
    protected String cancelMessage;

    public ULUResultListener payInitListener;
    public ULUcheckOrderListenter checkOrderListener;

    /**
     * Step listener while a purchase starts; completing the step queries the ordered product.
     */
    protected ULUCompleteListener queryProductAction = new ULUCompleteListener() {
        @Override
        public void onComplete() {
            queryCurrentProduct();
        }
    };

    /**
     * Default network callback from initPayFlow: start hands over to onReadyToPay, and both finish
     * and error only close the dialog.
     */
    protected ULULifecycleListener loadingCallback = new ULULifecycleListener() {
        @Override
        public void onStart() {
            onReadyToPay();
        }

        @Override
        public void onFinish() {
            loadingDialog.dismiss();
        }

        @Override
        public void onError(String reason) {
            loadingDialog.dismiss();
        }
    };

    /**
     * Default step listener from initPayFlow; during an order check in state HAS_ORDER, finishing
     * consumption ends the check and reports success with true.
     */
    public ULUCompleteListener consumptionCallback = new ULUCompleteListener() {

        @Override
        public void onComplete() {

            loadingDialog.dismiss();

            if (checkState == OrderCheckState.HAS_ORDER) {
                checkState = OrderCheckState.CHECK_END;
                checkOrderListener.onCheckOrderSuccess(true);
            }

            ULULogger.getInstance().debug(logTag, "init Consumption successful.");
        }
    };

    protected ULUCompleteListener paySuccessCallback = new ULUCompleteListener() {
        @Override
        public void onComplete() {
            notifyPaySuccess();
        }
    };

    /**
     * The returned list is ignored, because handleProductResponse has already filled products;
     * success moves on to building the order request.
     */
    protected ULUGetProductListener productQueryListener = new ULUGetProductListener() {
        @Override
        public void onQuerySuccess(List<ULUProduct> products) {
            buildOrderParams();
        }

        @Override
        public void onQueryFail(String reason) {
            notifyPayFail(reason);
        }
    };

    protected void bindActivity(Activity activity, LoadingDialog progressDialog) {

        loadingDialog = progressDialog;

        this.activity = activity;
        // Once the store layer reports init success, the subclass hook runs and then the callbacks
        // are reset to their defaults; failure is only logged.
        payInitListener = new ULUResultListener() {
            @Override
            public void onSuccess() {
                ULULogger.getInstance().debug(logTag, "pay int success");
                onPayInitSuccess();
                initPayFlow();
            }

            @Override
            public void onFailure(String error) {

                ULULogger.getInstance().debug(logTag, "pay int Fail");
            }
        };


    }

    protected abstract void onPayInitSuccess();

    /**
     * 支付流程中的回调初始化为默认值
     */
    protected void initPayFlow() {

        // Resets the subclass state first, so that the default callbacks set after it are not left
        // over from an earlier purchase.
        resetPayState();
        useLoadingCallbacks();
        useConsumptionCallback();
    }

    /**
     * 初始化状态
     */
    protected abstract void resetPayState();

    /**
     * 开始支付
     *
     * @param order
     * @param role
     * @param listener
     */
    protected void startPay(ULUOrder order, ULURole role, ULUPayListenter listener) {

        ULULogger.getInstance().debug(logTag, "pay  id ==" + order.getUluProductId());
        this.order = order;
        this.role = role;
        this.payListener = listener;

        // Both the pass-through extra data and the product id must be non-empty; otherwise only a
        // toast is shown and payListener is never called.
        if (!TextUtils.isEmpty(order.getExtraData()) && !TextUtils.isEmpty(order.getUluProductId())) {
            resetPayState();
            useRetryCallback();
            useQueryProductCallback();
        } else
            Toast.makeText(activity, activity.getResources().getString(ResourceUtils.getStringId("ulu_order_error")), Toast.LENGTH_SHORT).show();

    }

    protected abstract void onReadyToPay();

    /**
     * 验证订单
     */
    @SuppressLint("StaticFieldLeak")
    public void verifyPayment(String jsonObj) {

        // Posts the request in the background and handles the reply on the main thread, with the
        // dialog shown before sending.
        new AsyncTask<String, Void, String>() {

            @Override
            protected String doInBackground(String... params) {

                String json = sendRequest(params);
                return json;
            }

            @Override
            protected void onPostExecute(String s) {

                handleResponse(s);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                loadingDialog.show();

            }

            protected String sendRequest(String... params) {

                return HttpClient.sendJsonPost(params[0], encryptKey, false);
            }

            protected void handleResponse(String s) {
                super.onPostExecute(s);

                if (TextUtils.isEmpty(s)) {
                    // An empty reply means no response: counts 0 to 3 become 1 to 4, each with a
                    // retry after 5000 ms, so the fifth empty reply resets the count, closes the
                    // dialog and reports no network.
                    if (retryCount < 4) {
                        retryCount++;
                        ULULogger.getInstance().debug(logTag, "count==" + retryCount);
                        handler.sendEmptyMessageDelayed(-2, 5000);
                    } else {
                        retryCount = 0;
                        loadingDialog.dismiss();
                        notifyPayFail(activity.getResources().getString(ResourceUtils.getStringId("ulu_no_network")));
                    }

                } else {
                    try {
                        JSONObject jsonObject = new JSONObject(s);

                        // A reply without "code" counts as -4, which takes the failure branch.
                        int errorCode = JsonUtils.optInt(jsonObject, "code", -4);

                        if (errorCode == 0) {
                            if (retryCount > 0)
                                retryCount = 0;
                            onVerifySuccess();

                            // On success a Facebook app event is logged after the subclass hook
                            // has run.
                            Bundle parameters = new Bundle();
                            parameters.putString("fb_mobile_add_payment_info", "SUCCESS");
                            AppEventsLogger logger = AppEventsLogger.newLogger(activity);
                            logger.logEvent("fb_mobile_complete_registration", parameters);

                        } else {
                            retryCount = 0;

                            // A failed verification during an order check in state HAS_ORDER also
                            // ends the check and reports the error to checkOrderListener before
                            // the payment failure.
                            if (checkState == OrderCheckState.HAS_ORDER) {
                                checkState = OrderCheckState.CHECK_END;
                                checkOrderListener.onCheckOrderFail(UluUtils.showErrorToast(errorCode, activity));
                            }

                            notifyPayFail(UluUtils.showErrorToast(errorCode, activity));
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        retryCount = 0;
                        notifyPayFail(UluUtils.showErrorToast(0, activity));
                    }


                }
            }
        }.execute(jsonObj);
    }

    /**
     * 验证成功后的操作
     */
    protected abstract void onVerifySuccess();

    protected void buildOrderParams() {

        // Set before the order request goes out, so the step listener that runs after this point
        // reports payment success.
        usePaySuccessCallback();
        ULULogger.getInstance().debug(getClass().getSimpleName(), "initCreateOrderParam==");
        try {


            JSONObject jsonObject = new JSONObject();
            jsonObject.put("gameId", UluUtils.getClientId());      //游戏Id

            timestamp = System.currentTimeMillis();
            jsonObject.put("timestamp", timestamp);                           //时间戳
            jsonObject.put("uid", UluUtils.getUid());                //用户唯一标识
            jsonObject.put("roleId", role.getRoleId());                      //游戏内角色Id
            jsonObject.put("roleName", role.getRoleName());                 //游戏内角色名称

            jsonObject.put("gameVersion", UluUtils.getVersionName(activity, false));          //游戏版本
            jsonObject.put("serverId", role.getServerId());                    //游戏内服务器Id
            jsonObject.put("serverName", role.getServerName());                //游戏内服务器名称


            //订单透传，由游戏方定义
            jsonObject.put("extraData", order.getExtraData());
            jsonObject.put("uluProductId", order.getUluProductId());
            jsonObject.put("payAmount", payAmount);
            jsonObject.put("payCurrency", payCurrency);

            jsonObject.put("quantity", 1);                //购买数量


            // sign receives the object before "signature" is added, together with the stored
            // timestamp; any field added after this line is not in what was signed.
            String signature = DeviceUtils.sign(jsonObject, timestamp);

            jsonObject.put("signature", signature);


            // A JSONException above skips this call, so no order request is sent and no failure is
            // reported.
            createOrderId(jsonObject.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * 请求服务器创建订单
     */

    @SuppressLint("StaticFieldLeak")
    public void createOrderId(String orderMessage) {
        ULULogger.getInstance().debug(getClass().getSimpleName(), "creatULUOrderId==");

        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {

                String json = sendRequest(params);
                return json;
            }

            @Override
            protected void onPostExecute(String s) {

                handleResponse(s);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                loadingDialog.show();

            }

            protected String sendRequest(String... params) {

                return HttpClient.sendJsonPost(params[0], HttpClient.applyOrderUrl, false);
            }

            protected void handleResponse(String s) {
                super.onPostExecute(s);
                loadingDialog.dismiss();
                if (TextUtils.isEmpty(s)) {
                    notifyPayFail(activity.getResources().getString(ResourceUtils.getStringId("ulu_no_network")));
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject(s);

                        // Unlike verification, a reply without "code" counts as 0 and is taken as
                        // success.
                        int errorCode = JsonUtils.optInt(jsonObject, "code", 0);
                        if (errorCode == 0) {
                            // The server order id comes from "data", or "" if it is absent, and is
                            // what both payListener callbacks report.
                            orderId = JsonUtils.optString(jsonObject, "data", "");
                            onOrderCreated();


                        } else
                            notifyPayFail(UluUtils.showErrorToast(errorCode, activity));
                    } catch (JSONException e) {
                        // A parse failure is reported with error code 0; the dialog is already
                        // dismissed.
                        e.printStackTrace();
                        notifyPayFail(UluUtils.showErrorToast(0, activity));
                    }


                }
            }
        }.execute(orderMessage);
    }


    /**
     * 订单创建成功后的操作
     */

    protected abstract void onOrderCreated();


    /**
     * 查询商品信息
     */
    public void queryProducts(final List<String> productIdList, ULUGetProductListener queryListener) {

        this.productListener = queryListener;

        // Message 5 shows the loading dialog on the handler's thread before the network call
        // starts.
        handler.sendEmptyMessage(5);
        // The request is built and sent on a new thread, and its reply, which may be empty, goes
        // back as message 6.
        Runnable queryRunnable = new Runnable() {
            @Override
            public void run() {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("gameId", UluUtils.getClientId());
                    JSONArray jsonArray = new JSONArray();
                    for (String productId : productIdList) {
                        JSONObject productJsonObject = new JSONObject();
                        productJsonObject.put("id", productId);
                        jsonArray.put(productJsonObject);
                    }
                    jsonObject.put("uluProductIds", jsonArray);

                    String requestMessage = jsonObject.toString();
                    String serverResponse = HttpClient.sendJsonPost(requestMessage, HttpClient.productListUrl, false);

                    Message message = Message.obtain();
                    message.what = 6;
                    message.obj = serverResponse;

                    handler.sendMessage(message);


                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        };

        new Thread(queryRunnable).start();
    }

    /**
     * 处理 queryProducts 接口返回的数据
     *
     * @param msg
     */
    protected void handleProductResponse(Message msg) {
        String responseMessage = (String) msg.obj;
        try {
            // Replaced on every response, so a failed query leaves products empty rather than
            // stale.
            products = new ArrayList<>();

            // An empty reply is reported through notifyPayFail, not through productListener.
            if (TextUtils.isEmpty(responseMessage)) {
                notifyPayFail(activity.getResources().getString(ResourceUtils.getStringId("ulu_no_network")));
                return;
            } else {
                JSONObject jsonObject = new JSONObject(responseMessage);
                resultCode = JsonUtils.optInt(jsonObject, "code", -4);
                if (resultCode == 0) {
                    // getJSONArray throws when "data" is missing; the catch below reports it.
                    JSONArray jsonArray = jsonObject.getJSONArray("data");
                    productIds = new ArrayList<>();

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject productJsonObject = jsonArray.getJSONObject(i);
                        ULUProduct product = new ULUProduct();
                        // productIds keeps the store ids in the same order as products, "" where
                        // the field is absent.
                        String productId = JsonUtils.optString(productJsonObject, "storeProductId", "");
                        product.setStoreProductId(productId);
                        productIds.add(productId);

                        product.setUluProductId(JsonUtils.optString(productJsonObject, "uluProductId", ""));
                        product.setUluProductName(JsonUtils.optString(productJsonObject, "uluProductName", ""));
                        product.setUluStoreTier(JsonUtils.optString(productJsonObject, "storeTier", ""));

                        products.add(product);

                    }
                    // On success the subclass hook is called; productListener is not called here.
                    onProductsLoaded();

                } else
                    productListener.onQueryFail(UluUtils.showErrorToast(resultCode, activity));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            productListener.onQueryFail(UluUtils.showErrorToast(0, activity));
        }
    }

    protected abstract void onProductsLoaded();

    /**
     * Asks for the single product of the current order, so startPay must have set order first.
     */
    protected void queryCurrentProduct() {
        List<String> ids = new ArrayList<>();
        ids.add(order.getUluProductId());

        queryProducts(ids, productQueryListener);
    }

    protected abstract void onActivityResult(int requestCode, int resultCode, Intent data);

    protected abstract void onDestroyPay();

    /**
     * Order checking goes through the same default callbacks as pay init; consumption and
     * verification later report to the stored listener.
     */
    protected void startCheckOrder(ULUcheckOrderListenter checkOrderListener) {

        this.checkOrderListener = checkOrderListener;
        checkState = OrderCheckState.START_CHECK;

        initPayFlow();

    }


    /**
     * 用户取消
     */
    public void onPayCancelled() {

        cancelMessage = activity.getResources().getString(ResourceUtils.getStringId("ulu_pay_cancelled"));

        ULULogger.getInstance().info(logTag, "ulu_pay_cancelled ");

        notifyPayFail(cancelMessage);
    }

    /**
     * 回调支付失败
     *
     * @param payFailReason 失败原因
     */
    public void notifyPayFail(String payFailReason) {

        // The dialog is always closed, even when no payListener is set.
        loadingDialog.dismiss();
        if (payListener == null) return;
        payListener.onPayFail(orderId, payFailReason);

    }

    protected void notifyPaySuccess() {

        loadingDialog.dismiss();
        payListener.onPaySuccess(orderId);

    }

    /**
     * These setters only swap which shared listener sits in networkCallback or stepListener; the
     * last call before a step runs wins.
     */
    protected void useLoadingCallbacks() {

        networkCallback = loadingCallback;
    }

    protected void useConsumptionCallback() {

        stepListener = consumptionCallback;
    }

    protected void useRetryCallback() {

        networkCallback = retryCallback;
    }

    protected void usePaySuccessCallback() {

        stepListener = paySuccessCallback;
    }

    protected void useQueryProductCallback() {
        stepListener = queryProductAction;
    }

}
