/*
 * Starts the SDK and runs its login, registration, event logging and banner screens around one
 * host activity. `init` sets up analytics, crash handling, push tokens and the floating window,
 * then asks `DeviceIdManager` for a device id on a background thread. That result arrives in
 * `onGetSuccess` or `onGetFail`, which build a signed request in `getInitParam`. `requestServer`
 * posts the request on a worker thread, and `handler` hands the reply to `parseInitResponse`,
 * which stores URLs, login types and probes before calling back `onInitSuccess`. For login,
 * `login()` launches `ULUMainActivity`, and the stored callback later calls
 * `displayLoginDialogInit`, which builds every login-side flow on that activity and then
 * auto-logs-in or shows the login dialog. The login and register dialogs share the input-field and
 * `listener` fields, so whichever dialog was built last owns them.
 */
package com.mitetor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.appsflyer.AppsFlyerLib;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mitetor.Bean.OrderStamp;
import com.mitetor.Bean.PayOrder;
import com.mitetor.Bean.ULUOrder;
import com.mitetor.Bean.ULURole;
import com.mitetor.googlepush.PushTokenManager;
import com.mitetor.ui.BindEmailDialog;
import com.mitetor.ui.FindPasswordDialog;
import com.mitetor.ui.ForgetPasswordDialog;
import com.mitetor.ui.LoginFlow;
import com.mitetor.ui.RegisterFlow;
import com.mitetor.ui.ULUMainActivity;
import com.mitetor.ui.WebviewActivity;
import com.mitetor.uluinterface.ULUActivityListener;
import com.mitetor.uluinterface.ULUDataListener;
import com.mitetor.uluinterface.ULUListener;
import com.mitetor.uluinterface.ULUPayListenter;
import com.mitetor.uluinterface.ULUSessionListener;
import com.mitetor.utils.ConversionDataListener;
import com.mitetor.utils.DeviceUtils;
import com.mitetor.utils.HttpClient;
import com.mitetor.utils.JsonUtils;
import com.mitetor.utils.PollingManager;
import com.mitetor.utils.PreferenceHelper;
import com.mitetor.utils.ResourceUtils;
import com.mitetor.utils.ScreenAdapter;
import com.mitetor.utils.ULULogger;
import com.mitetor.utils.UluUtils;
import com.mitetor.view.BannerDialog;
import com.mitetor.view.FloatWindow;
import com.mitetor.view.LoadingDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements `ULUDataListener` so that `DeviceIdManager` can report the device-id result straight
 * back to this object, which then continues the init request.
 */
public class MiteTorCore implements ULUDataListener {
    /**
     * Host activity given to `init`; used for toasts, string lookups and starting web screens, as
     * distinct from `loginActivity`, on which the login dialogs are built.
     */
    protected Activity activity;
    protected PreferenceHelper uluPreference;
    protected LoadingDialog progressDialog;
    /**
     * Written by `getInitParam` for each request; `channelTag` is set to 0 there every time.
     */
    private int channelTag;
    private String sdkVersion, probeExtra;
    private long requestTime;
    /**
     * `initCode` holds the code of the last init reply; `enabledLoginType` holds the type of the
     * login-list entry being read.
     */
    private int initCode, enabledLoginType;
    private JSONObject probeJson;
    /**
     * Rebuilt by `parseInitResponse` whenever a reply carries a non-empty probe list; it is then
     * handed to `PollingManager`.
     */
    private ArrayList<OrderStamp> probeItems;
    /**
     * Set by `requestServer` and read later on the handler thread by `parseInitResponse`; a second
     * request made before the first reply comes back replaces the value both replies will see.
     */
    private boolean applyConfig;
    protected ULUListener listener;
    /**
     * Activity handed over by the `ULUMainActivity` ready callback; every login, register and
     * password dialog is inflated and sized against it.
     */
    protected Activity loginActivity;
    /**
     * `UILogin` and `registDialog` both reassign these fields, so they point at the inputs of
     * whichever dialog was inflated most recently; `registerClickListener` and the login button
     * read them.
     */
    protected EditText userNameInput, passwordInput, confirmPasswordInput;
    protected LoadingDialog loginProgressDialog;
    protected Dialog loginDialog, registerDialog;
    protected RegisterFlow registerHandler;
    protected LoginFlow loginManager, userCenterLogin;
    protected FindPasswordDialog findPasswordDialog, userCenterFindPassword;
    protected BindEmailDialog bindEmailDialog;
    protected ImageView agreeCheck;
    protected ForgetPasswordDialog userCenterForgetPassword, forgetPasswordDialog;
    protected ULUActivityListener mainActivityCallback;
    /**
     * Saved credentials in the form `user&password`, split by `UILogin` to prefill the inputs.
     */
    protected String savedAccount;
    protected LoadingDialog userCenterProgressDialog;
    /**
     * Login type passed to `LoginFlow`: 0 for auto-login, 4 after the Google button, 3 after the
     * Facebook button; `thirdLogin` reuses the last value.
     */
    protected int loginType = 0;
    /**
     * Starts as an empty role, so the floating window can open the user center before any role is
     * set.
     */
    protected ULURole currentRole = new ULURole();
    protected ULUOrder currentOrder;
    protected ULUPayListenter payListener;
    private JSONObject bannerResponse;
    private int bannerStatus;

    /**
     * Steps run in this order: store the listener and activity, point `ResourceUtils` at the
     * activity, and only then look up any resource id. Without the second step, the toasts below
     * could not resolve their strings.
     */
    protected void init(Activity activity, String clientId, ULUListener initListener) {
        listener = initListener;
        this.activity = activity;
        ResourceUtils.setContext(this.activity);
        // ULUManager binds billing with this dialog even when a check below fails.
        progressDialog = new LoadingDialog(activity, ResourceUtils.getStyleId("ulu_progress"));

        // An empty client id stops init before preferences, analytics or the device-id request are
        // set up, and the listener gets the same message as the toast.
        if (TextUtils.isEmpty(clientId)) {
            Toast.makeText(activity, ResourceUtils.getStringId("ulu_no_client_id"), Toast.LENGTH_SHORT).show();
            if (listener != null) {
                listener.onInitFail(activity.getString(ResourceUtils.getStringId("ulu_no_client_id")));
            }
            return;
        }

        // Checked after the client id, so an empty id with a null listener still returns above
        // with only the toast shown.
        if (initListener == null) {
            Toast.makeText(activity, ResourceUtils.getStringId("ulu_no_init_listener"), Toast.LENGTH_SHORT).show();
            return;
        }
        uluPreference = new PreferenceHelper(this.activity);
        UluUtils.setClientId(clientId);

        FirebaseAnalytics.getInstance(this.activity);
        UluUtils.setScreen(this.activity.getResources().getConfiguration().orientation);
        // The AppsFlyer dev key comes from a string resource, so each app supplies its own key in
        // its resources.
        AppsFlyerLib.getInstance().init(this.activity.getString(ResourceUtils.getStringId("af_dev_key")), new ConversionDataListener());
        AppsFlyerLib.getInstance().startTracking(this.activity.getApplication());
        CrashHandler.getInstance().init(this.activity);
        PushTokenManager.getInstance().fetchToken(this.activity);
        // Tapping the floating window opens the user center with whatever `currentRole` holds at
        // tap time.
        FloatWindow.getInstance().init(this.activity, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openUserCenter(currentRole);
            }
        });

        // The device-id request runs off the calling thread; it continues through `onGetSuccess`
        // or `onGetFail` on this object.
        new Thread(new Runnable() {
            @Override
            public void run() {
                DeviceIdManager.getInstance().requestDeviceId(MiteTorCore.this.activity, MiteTorCore.this);
            }
        }).start();
    }

    public FindPasswordDialog getmFindPassword() {
        return findPasswordDialog;
    }

    public ForgetPasswordDialog getmForgetPassword() {
        return forgetPasswordDialog;
    }

    public Dialog getmLoginDialog() {
        return loginDialog;
    }

    /**
     * Null until `displayLoginDialogInit` has run, which happens only after `ULUMainActivity`
     * reports ready.
     */
    public LoginFlow getmLogin() {
        return loginManager;
    }

    public PreferenceHelper getULUPreference() {
        return uluPreference;
    }

    public BindEmailDialog getmBidEmail() {
        return bindEmailDialog;
    }

    public void showFloadView() {
        FloatWindow.getInstance().show();
    }

    public void closeFloadView() {
        FloatWindow.getInstance().hide();
    }

    public ULUListener getUluListener() {
        return listener;
    }

    /**
     * Uses the `LoginFlow` built by `displayLoginDialogInit`, so that method must have run first.
     */
    public void logout(ULUListener listener) {
        loginManager.logout(listener);
    }

    /**
     * Needs a stored uid; without one it shows a toast and opens nothing.
     */
    public void openUserCenter(ULURole role) {
        if (TextUtils.isEmpty(UluUtils.getUid())) {
            Toast.makeText(activity, ResourceUtils.getStringId("ulu_no_user"), Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(activity, WebviewActivity.class);
        intent.putExtra("uluRole", role.toString());
        // Appending the current millisecond time as a query string gives each opening a distinct
        // URL, for example `userCenterUrl?<millis>`.
        intent.putExtra("url", HttpClient.userCenterUrl + "?" + System.currentTimeMillis());
        intent.putExtra("tittle", activity.getString(ResourceUtils.getStringId("ulu_user_center")));
        activity.startActivity(intent);
    }

    /**
     * Builds a second set of password and login flows that all share one progress dialog tied to
     * the given activity, kept apart from the login-activity set in the `loginManager` fields.
     */
    public void setUserCenterDialog(Activity activity) {
        userCenterProgressDialog = new LoadingDialog(activity, ResourceUtils.getStyleId("ulu_progress"));
        userCenterForgetPassword = new ForgetPasswordDialog(activity, userCenterProgressDialog);
        userCenterFindPassword = new FindPasswordDialog(activity, userCenterProgressDialog);
        userCenterLogin = new LoginFlow(userCenterProgressDialog, activity);
    }

    /**
     * Drops the user-center flows so they no longer hold a reference to the activity they were
     * built with.
     */
    public void destoryUserCenterDialog() {
        userCenterProgressDialog = null;
        userCenterForgetPassword = null;
        userCenterFindPassword = null;
        userCenterLogin = null;
    }

    public LoginFlow getmLoginUsercenter() {
        return userCenterLogin;
    }

    public LoadingDialog getProgressDialogUsercenter() {
        return userCenterProgressDialog;
    }

    public ForgetPasswordDialog getmForgetPasswordDialoUsercenter() {
        return userCenterForgetPassword;
    }

    public FindPasswordDialog getmFindPasswordUsercenter() {
        return userCenterFindPassword;
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * Unlike `openUserCenter`, this does not check for a logged-in uid before opening the
     * community page.
     */
    public void openCustomerService(ULURole role) {
        Intent intent = new Intent(activity, WebviewActivity.class);
        intent.putExtra("uluRole", role.toString());
        intent.putExtra("url", HttpClient.communityUrl + "?" + System.currentTimeMillis());
        intent.putExtra("tittle", activity.getString(ResourceUtils.getStringId("ulu_question")));
        activity.startActivity(intent);
    }

    public ULUActivityListener getUluMainAvtivityAfter() {
        return mainActivityCallback;
    }

    /**
     * Stored so the started `ULUMainActivity` can fetch it with `getUluMainAvtivityAfter` once it
     * is ready.
     */
    public void setUluMainAvtivityAfter(ULUActivityListener mainActivityCallback) {
        this.mainActivityCallback = mainActivityCallback;
    }

    /**
     * Created with the no-argument constructor, so it runs on the looper of the thread that
     * constructs this object; it carries network results back to that thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Sent by `requestServer` before the worker starts, so the progress dialog is
                // queued to show before the reply can arrive.
                case 5:
                    progressDialog.show();
                    break;
                // The worker's reply: the dialog is dismissed first, then the raw body (possibly
                // empty) is parsed.
                case 6:
                    progressDialog.dismiss();
                    parseInitResponse((String) msg.obj);
                    break;
            }
        }
    };

    /**
     * Releases the id manager, then sends the init request with the fetched id and with config
     * application turned on.
     */
    @Override
    public void onGetSuccess(String deviceId) {
        DeviceIdManager.getInstance().release();
        getInitParam(UluUtils.getClientId(), deviceId, true);
    }

    /**
     * A failed id lookup does not stop init; the request goes out with an empty `deviceIdentity`.
     */
    @Override
    public void onGetFail(String message) {
        DeviceIdManager.getInstance().release();
        getInitParam(UluUtils.getClientId(), "", true);
    }

    /**
     * Posts the init body to `initConfigUrl` on a new thread and returns at once; the reply is
     * handled by message 6 on `handler`.
     */
    private void requestServer(final boolean applyConfig, final String requestBody) {
        // Kept in a field because the reply is parsed later, outside this call.
        this.applyConfig = applyConfig;
        handler.sendEmptyMessage(5);
        Runnable networkTask = new Runnable() {
            @Override
            public void run() {
                // A failed post yields an empty or null result, which `parseInitResponse` turns
                // into `onInitFail` with error code 0.
                String result = HttpClient.sendJsonPost(requestBody, HttpClient.initConfigUrl, false);
                Message msg = Message.obtain();
                msg.what = 6;
                msg.obj = result;
                handler.sendMessage(msg);
            }
        };
        new Thread(networkTask).start();
    }

    /**
     * Turns the init reply into SDK state and exactly one listener callback per reply, except in
     * the branch where `applyConfig` is false and a success reply returns without any callback.
     */
    protected void parseInitResponse(String data) {
        if (TextUtils.isEmpty(data)) {
            listener.onInitFail(UluUtils.showErrorToast(0, activity));
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(data);
            // A reply with no `code` field reads as -4, so it takes the failure branch.
            initCode = JsonUtils.optInt(jsonObject, "code", -4);
            if (initCode == 0) {
                JSONObject jsonObjectData = jsonObject.getJSONObject("data");
                // The auth code is saved before the `applyConfig` check, so a refresh with
                // `applyConfig` false still updates it.
                UluUtils.setAuthCode(jsonObjectData.getString("authCode"));

                if (!applyConfig) {
                    return;
                }
                // Missing URLs become empty strings, so later pages built from them open only the
                // path or timestamp part.
                HttpClient.userCenterUrl = JsonUtils.optString(jsonObjectData, "userCenterUrl", "");
                HttpClient.baseUrl = JsonUtils.optString(jsonObjectData, "apiUrl", "");
                HttpClient.policyUrl = JsonUtils.optString(jsonObjectData, "policyUrl", "");
                HttpClient.communityUrl = JsonUtils.optString(jsonObjectData, "communityUrl", "");

                // A missing `enableLoginList` makes `getJSONArray` throw, which ends in
                // `onInitFail` through the catch block.
                JSONArray enableLoginTypeArray = jsonObjectData.getJSONArray("enableLoginList");
                UluUtils.setEnableLoginList(enableLoginTypeArray.toString());
                if (enableLoginTypeArray.length() > 0) {
                    for (int i = 0; i < enableLoginTypeArray.length(); i++) {
                        // For example, `[{"type":1},{"type":4}]` turns on guest and Google login;
                        // other types are ignored. This method only ever sets these flags to true.
                        enabledLoginType = enableLoginTypeArray.getJSONObject(i).getInt("type");
                        switch (enabledLoginType) {
                            case 1:
                                UluUtils.setGuestLogin(true);
                                break;
                            case 3:
                                UluUtils.setFacebookLogin(true);
                                break;
                            case 4:
                                UluUtils.setGoogleLogin(true);
                                break;
                        }
                    }
                }

                // A missing `probeList` throws and fails init, while an empty list skips polling.
                JSONArray probeItemsArray = jsonObjectData.getJSONArray("probeList");
                if (probeItemsArray.length() > 0) {
                    probeItems = new ArrayList<OrderStamp>();
                    for (int i = 0; i < probeItemsArray.length(); i++) {
                        OrderStamp item = new OrderStamp();
                        // For example, `{"url":"u","extraData":"{\"intervalTimer\":30}"}` yields
                        // an `OrderStamp` with orderId `u` and timestamp 30. `extraData` must
                        // itself be a JSON string.
                        probeJson = probeItemsArray.getJSONObject(i);
                        item.setOrderId(JsonUtils.optString(probeJson, "url",""));
                        probeExtra = probeJson.getString("extraData");
                        item.setTimestamp(Long.valueOf(new JSONObject(probeExtra).getLong("intervalTimer")));
                        probeItems.add(item);
                    }
                    PollingManager.getInstance().startPolling(probeItems);
                }
                // Reached only after every field above has parsed; a `JSONException` anywhere
                // earlier reports failure instead.
                listener.onInitSuccess();
            } else {
                // A non-zero code is turned into a user-visible error text and passed to
                // `onInitFail`, and the code is logged.
                listener.onInitFail(UluUtils.showErrorToast(initCode, activity));
                ULULogger.getInstance().info(getClass().getSimpleName(), initCode + "");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            listener.onInitFail(UluUtils.showErrorToast(0, activity));
        }
    }

    /**
     * Builds the signed init request from device, app and channel data, then hands it to
     * `requestServer`.
     */
    public void getInitParam(String clientId, String deviceId, boolean applyConfig) {
        int channelId = DeviceUtils.getMetaDataInt(activity, "channel_id");
        String platform = "1";
        String deviceName = Build.DEVICE;
        String osVersion = Build.VERSION.RELEASE;
        String imsiCode;
        String imeiCode;

        // Only the stored IMEI is checked. When it is empty, both values are replaced by fresh
        // random UUIDs and saved, so later requests reuse the same pair.
        if (!TextUtils.isEmpty(UluUtils.getImei())) {
            imsiCode = UluUtils.getImsi();
            imeiCode = UluUtils.getImei();
        } else {
            imsiCode = UUID.randomUUID().toString();
            imeiCode = UUID.randomUUID().toString();
            UluUtils.setImei(imeiCode);
            UluUtils.setImsi(imsiCode);
        }
        String language = DeviceUtils.getLanguage(activity);
        channelTag = 0;
        sdkVersion = UluUtils.getVersionName(activity, true);
        requestTime = System.currentTimeMillis();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("gameId", clientId);
            jsonObject.put("channelId", channelId);
            jsonObject.put("channelTag", channelTag);
            jsonObject.put("platform", platform);
            jsonObject.put("deviceName", deviceName);
            jsonObject.put("sysVersion", osVersion);
            jsonObject.put("imei", imeiCode);
            jsonObject.put("imsi", imsiCode);
            jsonObject.put("sdkVersion", sdkVersion);
            jsonObject.put("language", language);
            jsonObject.put("deviceIdentity", deviceId);
            jsonObject.put("timestamp", requestTime);
            // Reads the environment flag from resources; `isEvnTest` treats any value other than
            // "0" as a test environment.
            jsonObject.put("env", activity.getString(ResourceUtils.getStringId("ulu_env")));
            jsonObject.put("appsflyerId", AppsFlyerLib.getInstance().getAppsFlyerUID(activity));
            jsonObject.put("gameVersion", UluUtils.getVersionName(activity, false));
            // The signature is computed over the object as filled so far, together with
            // `requestTime`, so it must stay the last `put`; any field added after it would not be
            // covered.
            jsonObject.put("signature", DeviceUtils.sign(jsonObject, requestTime));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // If a `put` above threw, the request is still sent with the fields added before the
        // exception.
        requestServer(applyConfig, jsonObject.toString());
    }

    /**
     * Reuses the `loginType` set by the Google or Facebook button and passes `loginDialog`, so the
     * flow can act on the dialog when login finishes.
     */
    public void thirdLogin() {
        ULULogger.getInstance().info(getClass().getSimpleName(),"thirdLogin success");
        loginManager.login(listener, loginType, "", "", loginDialog);
    }

    /**
     * Logs the auto-login event, then logs in as type 0 with empty credentials and no dialog.
     */
    public void autoLogin(ULUListener listener) {
        uluTrackEvent(null, "sdk_auto_login", null);
        loginType = 0;
        loginManager.login(listener, loginType, "", "", null);
    }

    /**
     * The login UI cannot be built until `ULUMainActivity` exists, so the dialog setup is deferred
     * to that activity's ready callback.
     */
    public void login() {
        startULUMainActivity(new ULUActivityListener() {
            @Override
            public void onActivityReady(Activity activity) {
                displayLoginDialogInit(activity);
            }
        });
    }

    /**
     * `startActivity` only queues the launch, so storing the callback right after it still happens
     * before the new activity can be created and read it.
     */
    public void startULUMainActivity(ULUActivityListener mainActivityCallback) {
        Intent intent = new Intent(activity, ULUMainActivity.class);
        activity.startActivity(intent);
        setUluMainAvtivityAfter(mainActivityCallback);
    }

    /**
     * Replaces `listener` with the given one, so later init-unrelated callbacks in this object go
     * to it. It then builds a non-cancelable login dialog on `loginActivity`.
     */
    public void UILogin(ULUListener uluListener) {
        ScreenAdapter.adaptDensity(loginActivity, loginActivity.getApplication());
        this.listener = uluListener;
        AlertDialog.Builder builder = new AlertDialog.Builder(loginActivity);
        View view = LayoutInflater.from(loginActivity).inflate(ResourceUtils.getLayoutId("ulu_login"), null);

        TextView regiestText = (TextView) view.findViewById(ResourceUtils.getViewId("tv_regiest"));
        LinearLayout guestLoginLayout = (LinearLayout) view.findViewById(ResourceUtils.getViewId("ll_guest"));
        TextView loginText = (TextView) view.findViewById(ResourceUtils.getViewId("tv_login"));
        LinearLayout googleLoginLayout = (LinearLayout) view.findViewById(ResourceUtils.getViewId("ll_google_login"));
        LinearLayout facebookLoginLayout = (LinearLayout) view.findViewById(ResourceUtils.getViewId("ll_faccebook_login"));

        // Each button stays hidden unless `parseInitResponse` switched on the matching flag from
        // the server's login list.
        if (!UluUtils.isFacebookLogin()) {
            facebookLoginLayout.setVisibility(View.GONE);
        }
        if (!UluUtils.isGoogleLogin()) {
            googleLoginLayout.setVisibility(View.GONE);
        }
        if (!UluUtils.isGuestLogin()) {
            guestLoginLayout.setVisibility(View.GONE);
        }
        userNameInput = (EditText) view.findViewById(ResourceUtils.getViewId("editUserName"));
        passwordInput = (EditText) view.findViewById(ResourceUtils.getViewId("editPassword"));

        savedAccount = UluUtils.getAccountPwd();
        if (!TextUtils.isEmpty(savedAccount)) {
            passwordInput.setText(savedAccount.split("&")[1]);
            userNameInput.setText(savedAccount.split("&")[0]);
        }

        builder.setView(view);

        loginDialog = builder.create();
        // With both cancel paths off, the dialog closes only through one of the actions below.
        loginDialog.setCanceledOnTouchOutside(false);
        loginDialog.setCancelable(false);
        loginDialog.show();

        // Guest login (type 1) proceeds directly when `isBinded` is false. Otherwise the login
        // dialog is replaced by the bind-email dialog, whose `onStart` returns to the login dialog
        // and whose `onStop` continues the guest login.
        guestLoginLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                uluTrackEvent(null, "sdk_login_start", null);
                if (!UluUtils.isBinded()) {
                    loginManager.login(listener, 1, "", "", loginDialog);
                } else {
                    loginDialog.dismiss();
                    ULUManager.getInstance().getmBidEmail().show(new ULUSessionListener() {
                        @Override
                        public void onStart() {
                            getmBidEmail().getDialog().dismiss();
                            loginDialog.show();
                        }

                        @Override
                        public void onStop() {
                            loginManager.login(listener, 1, "", "", loginDialog);
                        }

                        @Override
                        public boolean isReady() {
                            return false;
                        }
                    });
                }
            }
        });

        // The register dialog built by `registDialog` reassigns the shared input fields.
        regiestText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loginDialog.dismiss();
                registDialog();
            }
        });

        // Email login is type 2. The username must look like an email address and the password
        // must be at least 8 characters after trimming.
        loginText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                uluTrackEvent(null, "sdk_login_start", null);
                String userName = userNameInput.getText().toString().trim();
                String password = passwordInput.getText().toString().trim();
                if (userName.matches("^([\\w-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([\\w-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$")) {
                    if (password.length() < 8) {
                        Toast.makeText(activity, activity.getString(ResourceUtils.getStringId("ulu_password_lenth")), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (!TextUtils.isEmpty(password)) {
                        loginManager.login(listener, 2, userName, password, loginDialog);
                    } else {
                        Toast.makeText(activity, activity.getResources().getString(ResourceUtils.getStringId("ulu_no_password")), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(activity, activity.getResources().getText(ResourceUtils.getStringId("ulu_error_mail")), Toast.LENGTH_SHORT).show();
                }
            }
        });

        googleLoginLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                uluTrackEvent(null, "sdk_login_start", null);
                // Recorded before the platform login starts so that `thirdLogin` can send type 4
                // once the external sign-in completes.
                loginType = 4;
                loginManager.loginWithGoogle(listener);
            }
        });

        facebookLoginLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                uluTrackEvent(null, "sdk_login_start", null);
                // Recorded before the platform login starts so that `thirdLogin` can send type 3
                // once the external sign-in completes.
                loginType = 3;
                loginManager.loginWithFacebook(listener);
            }
        });

        view.findViewById(ResourceUtils.getViewId("tv_find_password")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the forget-password dialog with mode -3 and hides the login dialog behind
                // it.
                forgetPasswordDialog.showDialog(listener, -3);
                loginDialog.dismiss();
            }
        });

        // Sizes the dialog against `loginActivity` with the values 950 and 1000.
        UluUtils.setDialogSize(loginDialog, loginActivity, 950, 1000);
        uluTrackEvent(null, "sdk_login_init", null);

    }

    /**
     * Submit handler for the register dialog. It reads the fields `registDialog` assigned last and
     * checks them in order: agreement, email pattern, matching passwords, then length. For
     * example, `abc` and `abd` get the inconsistent-password toast before any length check.
     */
    View.OnClickListener registerClickListener = new View.OnClickListener() {
        private String emptyValue = "", emptyText = "";

        @Override
        public void onClick(View v) {
            // The check image's tag is "0" while unchecked and "1" once the user ticks it.
            if (agreeCheck.getTag().toString().equals("0")) {
                Toast.makeText(activity, ResourceUtils.getStringId("ulu_please_agree_agreement"), Toast.LENGTH_SHORT).show();
                return;
            }

            String userName = userNameInput.getText().toString().trim();
            String password = passwordInput.getText().toString().trim();
            String confirmPassword = confirmPasswordInput.getText().toString().trim();
            if (userName.matches("^([\\w-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([\\w-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$")) {
                if (!password.equals(confirmPassword)) {
                    Toast.makeText(activity, activity.getString(ResourceUtils.getStringId("ulu_password_inconsistent")), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (password.length() < 8) {
                    Toast.makeText(activity, activity.getString(ResourceUtils.getStringId("ulu_password_lenth")), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!TextUtils.isEmpty(password)) {
                    // Registers as type 2 with `registerDialog`, so the flow can act on that
                    // dialog.
                    registerHandler.register(listener, 2, userName, password, registerDialog);
                } else {
                    Toast.makeText(activity, activity.getResources().getString(ResourceUtils.getStringId("ulu_no_password")), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(activity, activity.getResources().getText(ResourceUtils.getStringId("ulu_error_mail")), Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Builds a non-cancelable register dialog on `loginActivity`. It takes over the shared
     * username and password fields, so the login dialog's inputs are no longer referenced.
     */
    public void registDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(loginActivity);
        View view = LayoutInflater.from(loginActivity).inflate(ResourceUtils.getLayoutId("ulu_regist"), null);
        ImageView closeImage = (ImageView) view.findViewById(ResourceUtils.getViewId("iv_regiest_close"));
        TextView commitText = (TextView) view.findViewById(ResourceUtils.getViewId("tv_commit"));
        userNameInput = (EditText) view.findViewById(ResourceUtils.getViewId("editUserName"));
        passwordInput = (EditText) view.findViewById(ResourceUtils.getViewId("editPassword"));
        agreeCheck = (ImageView) view.findViewById(ResourceUtils.getViewId("iv_check"));
        confirmPasswordInput = (EditText) view.findViewById(ResourceUtils.getViewId("editPassword_sec"));
        commitText.setOnClickListener(registerClickListener);

        builder.setView(view);

        registerDialog = builder.create();
        registerDialog.setCanceledOnTouchOutside(false);
        registerDialog.setCancelable(false);
        registerDialog.show();

        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh login dialog is built rather than reshowing the old one, because the
                // input fields now point at the register dialog.
                UILogin(listener);
                registerDialog.dismiss();
            }
        });

        view.findViewById(ResourceUtils.getViewId("tv_user_web")).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, WebviewActivity.class);
                // The page is chosen by language prefix: "en" gives `/policyen.html`, "ko" gives
                // `/policykr.html`, "ja" gives `/policyjpn.html`, and any other language, such as
                // "de", falls back to `/policycn.html`.
                String language = DeviceUtils.getLanguage(loginActivity);
                if (language.startsWith("en")) {
                    intent.putExtra("url", HttpClient.policyUrl + "/policyen.html");
                } else if (language.startsWith("ko")) {
                    intent.putExtra("url", HttpClient.policyUrl + "/policykr.html");
                } else if (language.startsWith("ja")) {
                    intent.putExtra("url", HttpClient.policyUrl + "/policyjpn.html");
                } else {
                    intent.putExtra("url", HttpClient.policyUrl + "/policycn.html");
                }
                intent.putExtra("tittle", activity.getString(ResourceUtils.getStringId("ulu_user_agreement")));
                activity.startActivity(intent);
            }
        });

        // Sizes the dialog against `loginActivity` with the values 720 and 900.
        UluUtils.setDialogSize(registerDialog, loginActivity, 720, 900);
        uluTrackEvent(null, "sdk_register_start", null);

        // Toggles the agreement state between tag "0" and tag "1", swapping the image to match;
        // the event is logged only when the box is ticked.
        agreeCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view.getTag().toString().equals("0")) {
                    agreeCheck.setImageResource(ResourceUtils.getMipmapId("ulu__checked"));
                    uluTrackEvent(null, "sdk_agree_agreement ", null);
                    agreeCheck.setTag("1");
                } else {
                    agreeCheck.setImageResource(ResourceUtils.getMipmapId("ulu__checkbox"));
                    agreeCheck.setTag("0");
                }
            }
        }
        );
    }

    /**
     * Rebuilds every login-side flow against the activity that just became ready, with all of them
     * sharing one progress dialog, and then chooses the entry path.
     */
    public void displayLoginDialogInit(Activity activity) {
        loginActivity = activity;
        loginProgressDialog = new LoadingDialog(loginActivity, ResourceUtils.getStyleId("ulu_progress"));
        registerHandler = new RegisterFlow(loginProgressDialog, loginActivity);
        loginManager = new LoginFlow(loginProgressDialog, loginActivity);
        forgetPasswordDialog = new ForgetPasswordDialog(loginActivity, loginProgressDialog);
        findPasswordDialog = new FindPasswordDialog(loginActivity, loginProgressDialog);
        bindEmailDialog = new BindEmailDialog(loginActivity, loginProgressDialog);

        // A stored uid means the user is already known, so login runs silently; otherwise the
        // login dialog is shown.
        if (!TextUtils.isEmpty(UluUtils.getUid())) {
            autoLogin(listener);
        } else {
            UILogin(listener);
        }
    }

    /**
     * Any `ulu_env` value other than "0" counts as a test environment.
     */
    public boolean isEvnTest() {
        return !activity.getString(ResourceUtils.getStringId("ulu_env")).equals("0");
    }

    /**
     * Sends the event to AppsFlyer on the calling thread, then posts a signed copy to the log
     * endpoint on a new thread; the post's result is not read.
     */
    public void uluTrackEvent(final ULURole role, final String eventName, final Map eventValue) {
        AppsFlyerLib.getInstance().trackEvent(activity, eventName, eventValue);

        Runnable networkTask = new Runnable() {
            @Override
            public void run() {
                JSONObject object = new JSONObject();
                try {
                    // A null role still sends the four role keys, as empty strings, so the body
                    // has the same shape either way.
                    if (role != null) {
                        object.put("roleId", role.getRoleId());
                        object.put("roleName", role.getRoleName());
                        object.put("serverId", role.getServerId());
                        object.put("serverName", role.getServerName());
                    } else {
                        object.put("roleId", "");
                        object.put("roleName", "");
                        object.put("serverId", "");
                        object.put("serverName", "");
                    }
                    object.put("gameId", UluUtils.getClientId());
                    object.put("eventName", eventName);
                    JSONObject eventObject = new JSONObject();
                    if (eventValue != null) {
                        // Map keys are cast to `String`, and the map is sent as a JSON text inside
                        // `eventValue` rather than as a nested object.
                        for (Object key : eventValue.keySet())
                            eventObject.put((String) key, eventValue.get(key));
                        object.put("eventValue", eventObject.toString());
                    } else {
                        object.put("eventValue", "");
                    }
                    long requestTime = System.currentTimeMillis();
                    object.put("timestamp", requestTime);
                    // As in `getInitParam`, the signature is added after every other field so that
                    // all of them are covered.
                    object.put("signature", DeviceUtils.sign(object, requestTime));

                    HttpClient.sendJsonPost(object.toString(), HttpClient.logAddUrl, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        new Thread(networkTask).start();
    }

    /**
     * Fetches the banner list in an `AsyncTask`. The progress dialog created in `init` shows
     * before the request and closes when the result is handled, and the given activity is finished
     * on every path except a non-empty list or a parse error.
     */
    @SuppressLint("StaticFieldLeak")
    public void getBanner(final Activity activity) {
        AsyncTask asyncTask = new AsyncTask() {

            @Override
            protected Object doInBackground(Object[] params) {
                // The passed parameters are not used by `requestBanner`; the body uses the client
                // id, the access token and the current time.
                return requestBanner((String[]) params);
            }

            @Override
            protected void onPostExecute(Object o) {
                handleBanner((String) o);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog.show();
            }

            protected String requestBanner(String... params) {
                JSONObject jsonObject = new JSONObject();
                String result;
                try {
                    jsonObject.put("clientId", UluUtils.getClientId());
                    jsonObject.put("token",UluUtils.getAccessToken());
                    jsonObject.put("currentTime", System.currentTimeMillis());
                    result = HttpClient.sendJsonPost(jsonObject.toString(),  HttpClient.bannerListUrl, false);
                    return result;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return null;
            }

            // Runs on the main thread through `onPostExecute`. The `activity` parameter of
            // `getBanner` is the one finished here, while the toast for an empty reply uses the
            // field set in `init`.
            protected void handleBanner(String result) {
                super.onPostExecute(result);
                progressDialog.dismiss();
                if (TextUtils.isEmpty(result)) {
                    Toast.makeText(MiteTorCore.this.activity, UluUtils.showErrorToast(0, MiteTorCore.this.activity), Toast.LENGTH_SHORT).show();
                    activity.finish();
                    return;
                } else {
                    try {
                        bannerResponse = new JSONObject(result);
                        // A missing `status` reads as 0, so it takes the error branch that
                        // finishes the activity.
                        bannerStatus = JsonUtils.optInt(bannerResponse, "status", 0);
                        if(bannerStatus == 200){
                            JSONObject jsonObjectData = bannerResponse.getJSONObject("data");
                            String dataHttpUrl = JsonUtils.optString(jsonObjectData, "httpUrl", "");
                            JSONArray datarecords = jsonObjectData.getJSONArray("records");
                            List<PayOrder> bannerList = new ArrayList<PayOrder>();
                            if(datarecords.length() > 0){
                                for (int i = 0; i < datarecords.length(); i++) {
                                    JSONObject  jsonObject =  datarecords.getJSONObject(i);
                                    PayOrder payOrder = new PayOrder();
                                    // Banner fields are stored in `PayOrder` setters: `bgUrl` goes
                                    // to purchaseData, the shared `httpUrl` to orderId,
                                    // `targetUrl` to signature, and `title` to googleOrderId.
                                    payOrder.setPurchaseData(JsonUtils.optString(jsonObject,"bgUrl", ""));
                                    payOrder.setOrderId(dataHttpUrl);
                                    payOrder.setSignature(JsonUtils.optString(jsonObject,"targetUrl", ""));
                                    payOrder.setGoogleOrderId(JsonUtils.optString(jsonObject,"title", ""));
                                    int targetJumpFlag = JsonUtils.optInt(jsonObject,"targetJumpFlag",0);
                                    // A `targetJumpFlag` of 1 marks the record finished; any other
                                    // value, including a missing flag, which reads as 0, marks it
                                    // not finished.
                                    if(targetJumpFlag == 1){
                                        payOrder.setFinished(true);
                                    }else{
                                        payOrder.setFinished(false);
                                    }
                                    bannerList.add(payOrder);
                                }
                                BannerDialog bannerDialog = new BannerDialog(activity,ResourceUtils.getStyleId("ulu_progress"));
                                bannerDialog.setBannerList(bannerList);
                                bannerDialog.show();
                            }else{
                                // A successful reply with no records closes the activity instead
                                // of showing an empty dialog.
                                activity.finish();
                            }
                        }else{
                            activity.finish();
                            Toast.makeText(activity, UluUtils.showErrorToast(bannerStatus, activity), Toast.LENGTH_SHORT).show();
                        }
                    }catch(JSONException e){
                        e.printStackTrace();
                    }
                }
            }
        };
        // The empty array only fills the `params` argument; `execute` runs the task on
        // `AsyncTask`'s default executor.
        asyncTask.execute(new String[0]);
    }

    protected void ULUOnDestory(Activity activity) {
        // Stops the probe polling that `parseInitResponse` started from the init reply.
        PollingManager.getInstance().stopPolling();
    }

    public void ULUOnRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

    }
}
