/*
 * Drives sign-in and sign-out against the SDK server, and the Facebook and Google sign-ins that
 * feed it. A caller picks a numeric login type. login builds a JSON body for that type, and
 * sendRequest posts it on a background AsyncTask to the auto-login, login or logout URL. The reply
 * code is then parsed on the main thread and reported to the stored ULUListener. Provider sign-ins
 * store the provider user id and token in fields and in UluUtils, then either call
 * ULUManager.thirdLogin or report success directly. The host activity must forward
 * onActivityResult to handleActivityResult, or neither provider flow completes.
 */
package com.mitetor.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.mitetor.Bean.ULUUser;
import com.mitetor.ULUManager;
import com.mitetor.uluinterface.ULUListener;
import com.mitetor.uluinterface.ULUSessionListener;
import com.mitetor.utils.HttpClient;
import com.mitetor.utils.JsonUtils;
import com.mitetor.utils.ResourceUtils;
import com.mitetor.utils.ULULogger;
import com.mitetor.utils.UluUtils;
import com.mitetor.view.LoadingDialog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录流程实现类
 */

public class LoginFlow implements ULUSessionListener {

    /**
     * Chooses the request body, target URL, loading view and reply handling. It is set by login
     * and read again when the async reply arrives, so a second login before that reply changes how
     * the first reply is handled.
     */
    private int loginType;

    /**
     * Last parsed server reply and its code, overwritten on each reply.
     */
    private JSONObject response;
    private int resultCode;//返回自定义错误码

    /**
     * Replaced by login, the provider sign-ins and logout, and read at callback time, so results
     * go to whichever caller set it last.
     */
    private ULUListener listener;
    /**
     * Dismissed on a successful reply for every type except 0 and -1; for those two types it is
     * never touched.
     */
    private Dialog dialog;
    private Activity activity;
    private String requestBody;
    /**
     * Provider user id and token from the latest Facebook or Google sign-in; putThirdPartyParams
     * sends them for types 3 and 4.
     */
    private String userId;
    private String accessToken;
    private String hint = "";
    private String label = "";
    private GoogleSignInClient googleSignInClient;
    private CallbackManager callbackManager;
    private LoadingDialog loadingView;

    /**
     * initClients reads string resources through the activity, so the activity must be assigned
     * before it runs.
     */
    public LoginFlow(LoadingDialog loadingDialogView, Activity activity) {
        loadingView = loadingDialogView;
        this.activity = activity;
        initClients();
    }

    /**
     * 登录
     *
     * @param loginType 登录的类型
     * @param username  输入的账户名
     * @param password  输入的账户密码
     * @param dialog    对应的对话框
     */
    public void login(ULUListener listener, int loginType, String username, String password, Dialog dialog) {
        // These fields are stored before the body is built because the async reply handler reads
        // them later.
        this.dialog = dialog;
        this.listener = listener;
        this.loginType = loginType;

        JSONObject json = new JSONObject();
        try {
            // Type 1 sends its type and game id; types 3 and 4 add the provider id and token;
            // types 0 and -1 send only the game id; type 2 sends mail and hashed password. Any
            // other type posts an empty object.
            switch (this.loginType) {
                case 1:
                    // Types 1 to 4 record the register type, which the reply handler and logout
                    // read later; types 0 and -1 leave the stored value unchanged.
                    UluUtils.setRegisterType(loginType);
                    json.put("loginType", this.loginType);
                    json.put("gameId", UluUtils.getClientId());
                    break;
                case 3:
                    putThirdPartyParams(json);
                    break;
                case 4:
                    putThirdPartyParams(json);
                    break;
                case 0:
                    putGameId(json);
                    break;
                case -1:
                    putGameId(json);
                    break;
                case 2:
                    // The plain name and password are saved joined by '&' before the password is
                    // replaced by its MD5 hash, so the request carries only the hash. For example,
                    // name a and password b are saved as a&b.
                    if (loginType == 2) {
                        UluUtils.setAccountPwd(username + "&" + password);
                        password = UluUtils.md5(password);
                    }
                    UluUtils.setRegisterType(this.loginType);
                    json.put("loginType", this.loginType);
                    json.put("mail", username);
                    json.put("password", password);
                    json.put("gameId", UluUtils.getClientId());
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        requestBody = json.toString();
        sendRequest();
    }

    /**
     * If no provider sign-in has run, userId and accessToken are null, and JSONObject.put with a
     * null value leaves that key out.
     */
    protected void putThirdPartyParams(JSONObject json) throws JSONException {
        UluUtils.setRegisterType(this.loginType);
        json.put("loginType", this.loginType);
        json.put("accessId", userId);
        json.put("gameId", UluUtils.getClientId());
        json.put("accessToken", accessToken);
    }

    protected void putGameId(JSONObject json) throws JSONException {
        json.put("gameId", UluUtils.getClientId());
    }

    /**
     * 调起fb登录或登出
     */
    public void loginWithFacebook(ULUListener listener) {
        AccessToken currentToken = AccessToken.getCurrentAccessToken();
        // An unexpired existing token is logged out first, so a new sign-in starts instead of
        // reusing the old session.
        boolean isLoggedIn = currentToken != null && !currentToken.isExpired();

        if (isLoggedIn)
            LoginManager.getInstance().logOut();

        LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile"));
        this.listener = listener;
        // Results reach this callback only after handleActivityResult passes them to
        // callbackManager.
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        handleLoginResult(loginResult);
                    }

                    public void handleLoginResult(LoginResult loginResult) {
                        //登录成功后获取个人信息
                        fetchFacebookProfile(loginResult.getAccessToken());
                    }

                    // Cancelling reports neither success nor failure to the listener.
                    @Override
                    public void onCancel() {
                        //取消时不做处理
                    }

                    // The listener field is read when the error arrives, so the latest caller's
                    // listener receives the message.
                    @Override
                    public void onError(FacebookException error) {
                        //失败 回传错误消息
                        LoginFlow.this.listener.onLoginFail(error.getMessage());
                    }
                });
    }

    /**
     * 获取facebook个人信息
     */
    public void fetchFacebookProfile(AccessToken token) {
        // The id and token are saved in the fields and in UluUtils before the profile request, so
        // they are in place whichever branch the callback takes.
        userId = token.getUserId();
        accessToken = token.getToken();

        UluUtils.setAccessId(userId);
        UluUtils.setThirdAccessToken(accessToken);
        GraphRequest request = GraphRequest.newMeRequest(token, new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {
                // A null profile object is reported as failure, using the message for error code
                // 0.
                if (object != null) {
                    object.optString("name");
                    // Outside the user center the login continues through ULUManager.thirdLogin.
                    // Inside it, success is reported with only the uid set and no token.
                    if (!UluUtils.isEnterUserCenter()) {
                        ULUManager.getInstance().thirdLogin();
                    } else {
                        ULUUser user = new ULUUser();
                        user.setUid(LoginFlow.this.userId);
                        listener.onLoginSuccess(user);
                    }
                } else { //处理object为空的情况
                    listener.onLoginFail(UluUtils.showErrorToast(0, activity));
                }
            }
        });
        // Runs asynchronously, so the callback fires after this method has returned.
        request.executeAsync();
    }

    /**
     * 回调方法
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 10000 matches the code loginWithGoogle starts its intent with, and code 64206 goes
        // to the callback manager. Any other request code is ignored.
        if (requestCode == 10000) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleGoogleSignIn(task);
        } else if (requestCode == 64206) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * getResult throws ApiException when sign-in failed, and that case is handled by the catch
     * below.
     */
    private void handleGoogleSignIn(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            if (account != null) {
                ULULogger.getInstance().error("account", "si:\n" + account.getEmail());
                String accountSummary = account.getEmail() + "---Email---\n" + account.getId() +
                        "---Id---\n" + account.getAccount().name + "---name---\n" + account.getDisplayName() + "---Display----\n" +
                        account.getPhotoUrl() + "---PhotoUrl----\n" + account.getIdToken() + "---getIdToken----\n" + account.getGivenName() + "--Given---\n";

                // The Google id and ID token fill the same fields the Facebook path uses, so
                // putThirdPartyParams works for both. Here the token is also set on the reported
                // user.
                userId = account.getId();
                accessToken = account.getIdToken();
                UluUtils.setAccessId(userId);
                UluUtils.setThirdAccessToken(accessToken);
                if (!UluUtils.isEnterUserCenter()) {
                    ULUManager.getInstance().thirdLogin();
                } else {
                    ULUUser user = new ULUUser();
                    user.setUid(userId);
                    user.setToken(accessToken);
                    listener.onLoginSuccess(user);
                }
            } else {
                //返回空的数据
                if (!UluUtils.isEnterUserCenter())
                    listener.onLoginFail(UluUtils.showErrorToast(0, activity));
                ULULogger.getInstance().error("account", "si为空:\n");
            }
        } catch (Exception e) {
            e.printStackTrace();
            ULULogger.getInstance().error("account", "si异常:\n");
            // A null account or an exception is reported only outside the user center. Inside it,
            // the failure is only logged and the listener receives no call.
            if (!UluUtils.isEnterUserCenter())
                listener.onLoginFail(UluUtils.showErrorToast(0, activity));
        }
    }

    /**
     * 调起google登录
     */
    public void loginWithGoogle(ULUListener listener) {
        // The listener is set before the intent starts because the result comes back later through
        // handleActivityResult.
        this.listener = listener;
        //调起谷歌登录
        Intent signInIntent = googleSignInClient.getSignInIntent();
        activity.startActivityForResult(signInIntent, 10000);
    }

    /**
     * 初始化对象
     */
    protected void initClients() {
        //Google
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(activity.getString(ResourceUtils.getStringId("google_login_web_client_id")))
                .requestEmail()
                .build();
        // requestIdToken makes the returned account carry the ID token that handleGoogleSignIn
        // stores as accessToken.
        googleSignInClient = GoogleSignIn.getClient(activity, options);
        // The CallbackManager for Facebook
        callbackManager = CallbackManager.Factory.create();
    }

    /**
     * 封装异步请求
     */
    @SuppressLint("StaticFieldLeak")
    public void sendRequest() {
        // The task gets requestBody as its only argument, so login must set requestBody before
        // this runs.
        AsyncTask<String, String, String> task = new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... strings) {
                return requestServer(strings);
            }

            @Override
            protected void onPostExecute(String s) {
                handleResponse(s);
            }

            @Override
            protected void onPreExecute() {
                // The loading view is shown for types 0 to 4 but not for -1.
                super.onPreExecute();
                //登录类请求显示加载页面
                if (LoginFlow.this.loginType == 3
                        || LoginFlow.this.loginType == 4
                        || LoginFlow.this.loginType == 1
                        || LoginFlow.this.loginType == 2
                        || LoginFlow.this.loginType == 0)
                    loadingView.show();
            }

            // Type 0 posts to autoLoginUrl and -1 to logoutUrl. Every other type, including
            // unknown ones, posts to loginUrl.
            protected String requestServer(String... strings) {
                //根据登入类型来请求对应的url地址
                return LoginFlow.this.loginType == 0 ? HttpClient.sendJsonPost(strings[0], HttpClient.autoLoginUrl, false) : (LoginFlow.this.loginType == 3 || LoginFlow.this.loginType == 4 || LoginFlow.this.loginType == 1) ? HttpClient.sendJsonPost(strings[0], HttpClient.loginUrl, false) : LoginFlow.this.loginType == -1 ? HttpClient.sendJsonPost(strings[0], HttpClient.logoutUrl, false) : HttpClient.sendJsonPost(strings[0], HttpClient.loginUrl, false);
            }

            protected void handleResponse(String result) {
                super.onPostExecute(result);
                // Dismissed before any branch, so the loading view closes on failure as well.
                loadingView.dismiss();
                // An empty or null reply is reported as the no-network message, as a logout
                // failure for type -1 and a login failure otherwise.
                if (TextUtils.isEmpty(result)) {
                    if (LoginFlow.this.loginType == -1) {
                        listener.onLogoutFail(activity.getResources().getString(ResourceUtils.getStringId("ulu_no_network")));
                    } else {
                        listener.onLoginFail(activity.getResources().getString(ResourceUtils.getStringId("ulu_no_network")));
                    }
                } else {
                    try {
                        response = new JSONObject(result);
                        // Any code other than 0, including the -4 fallback, takes the failure
                        // branch.
                        resultCode = JsonUtils.optInt(response, "code", -4);
                        switch (resultCode) {
                            case 0:
                                // Uses the stored register type, not loginType. A type 0
                                // auto-login therefore also finishes the activity if an earlier
                                // login left the stored type at 1 to 4.
                                if (UluUtils.getRegisterType() == 3 || UluUtils.getRegisterType() == 4 || UluUtils.getRegisterType() == 2 || UluUtils.getRegisterType() == 1) {
                                    activity.finish();
                                }
                                if (LoginFlow.this.loginType != 0 && LoginFlow.this.loginType != -1) {
                                    dialog.dismiss();
                                }
                                // A successful server logout clears the stored tokens and uid but
                                // leaves the register type as it was.
                                if (loginType == -1) {
                                    UluUtils.setAccessToken("");
                                    UluUtils.setVerifyToken("");
                                    UluUtils.setUid("");
                                    listener.onLogoutSuccess();
                                } else {
                                    // Other types build the user from the reply and report it
                                    // through notifyLoginSuccess, which also tracks an event.
                                    ULUUser user = UluUtils.parseUser(loginType, response);
                                    notifyLoginSuccess(user);
                                }
                                break;
                            default:
                                //通过返回的错误标识符去获取响应的错误信息
                                if (loginType == -1) {
                                    listener.onLogoutFail(UluUtils.showErrorToast(resultCode, activity));
                                } else if (loginType == 0) {
                                    // Before the failure is reported, a failed auto-login runs
                                    // logout, which fires onLogoutSuccess on the manager's
                                    // listener. logout also replaces this.listener with that
                                    // listener, so the login failure goes to it as well.
                                    logout(ULUManager.getInstance().getUluListener());
                                    listener.onLoginFail(UluUtils.showErrorToast(resultCode, activity));
                                } else {
                                    listener.onLoginFail(UluUtils.showErrorToast(resultCode, activity));
                                }
                                // Every non-zero code closes the activity, whatever the type.
                                activity.finish();
                                break;
                        }
                    } catch (JSONException e) {
                        // An unparseable reply is reported with the no-network message, and the
                        // activity stays open.
                        e.printStackTrace();
                        if (loginType == -1) {
                            listener.onLogoutFail(activity.getResources().getString(ResourceUtils.getStringId("ulu_no_network")));
                        } else {
                            listener.onLoginFail(activity.getResources().getString(ResourceUtils.getStringId("ulu_no_network")));
                        }
                    }
                }
            }
        };
        task.execute(requestBody);
    }

    /**
     * 登出
     */
    public void logout(ULUListener listener) {
        // Makes no server request. It signs out the provider matching the stored register type,
        // clears the stored credentials, reports success and then calls getInitParam.
        this.listener = listener;
        if (UluUtils.getRegisterType() == 3) {
            LoginManager.getInstance().logOut();
        } else if (UluUtils.getRegisterType() == 4) {
            signOutGoogle();
        }
        //设置登出后的登录类型
        UluUtils.setRegisterType(-1);
        UluUtils.setAccessToken("");
        UluUtils.setVerifyToken("");
        UluUtils.setUid("");
        // Success is reported before getInitParam runs.
        this.listener.onLogoutSuccess();
        ULUManager.getInstance().getInitParam(UluUtils.getClientId(), UluUtils.getGaid(), false);
    }

    protected void signOutGoogle() {
        googleSignInClient.signOut();
    }

    public String getUserId() {
        return userId;
    }

    @Override
    public void onStart() {
        // Opens the manager's forget-password dialog with the current listener and the stored
        // register type.
        ULUManager.getInstance().getmForgetPassword().showDialog(listener, UluUtils.getRegisterType());
    }

    @Override
    public void onStop() {

    }

    @Override
    public boolean isReady() {
        return false;
    }

    //登录成功
    public void notifyLoginSuccess(ULUUser user) {
        // The event is tracked before the listener is called.
        Map<String, String> properties = new HashMap<>();
        properties.put("uid", user.getUid());
        ULUManager.getInstance().uluTrackEvent(null, "sdk_login_complete", properties);
        listener.onLoginSuccess(user);
    }


}
