/*
 * Registers a new account from a mail and password. register stores the plain credentials and the
 * register type, hashes the password with MD5 and builds a JSON body. sendRegisterRequest then
 * posts that body to the register URL on a background AsyncTask. On reply code 0 it logs a
 * Facebook registration event, parses the user, reports success and closes the activity; other
 * codes show a toast. register must run first, because the task reads the requestBody, loginType,
 * listener and dialog fields it sets.
 */
package com.mitetor.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.facebook.appevents.AppEventsLogger;
import com.mitetor.Bean.ULUUser;
import com.mitetor.ULUManager;
import com.mitetor.uluinterface.ULUListener;
import com.mitetor.utils.HttpClient;
import com.mitetor.utils.JsonUtils;
import com.mitetor.utils.UluUtils;
import com.mitetor.view.LoadingDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 账号注册流程实现类（输入账号和密码）
 */

public class RegisterFlow {

    private JSONObject response;
    private String requestBody;
    private int resultCode;//返回自定义错误码

    private ULUListener listener;
    private Dialog dialog;
    private Activity activity;
    /**
     * Passed to parseUser, and checked for 2 to decide whether the dialog is dismissed.
     */
    private int loginType;
    private String hint = "";
    private String label = "";
    private LoadingDialog loadingView;

    public RegisterFlow(LoadingDialog loadingDialogView, Activity activity) {
        loadingView = loadingDialogView;
        this.activity = activity;
    }

    /**
     * 注册操作，通过输入的用户名和密码去注册
     */
    public void register(ULUListener listener, int loginType, String username, String password, Dialog dialog) {
        this.dialog = dialog;
        this.listener = listener;
        // The plain credentials are stored joined by '&' before hashing; for example, name a and
        // password b become a&b. Only the MD5 hash is sent.
        UluUtils.setAccountPwd(username + "&" + password);
        password = UluUtils.md5(password);
        this.loginType = loginType;
        //保存当前选择账号或游客模式
        UluUtils.setRegisterType(this.loginType);
        JSONObject register = new JSONObject();
        try {
            register.put("mail", username);
            register.put("password", password);
            register.put("gameId", UluUtils.getClientId());


        } catch (JSONException e) {
            // A JSON error is only printed; the partial body is still posted.
            e.printStackTrace();
        }
        requestBody = register.toString();
        sendRegisterRequest();
    }

    /**
     * 封装异步请求
     */
    @SuppressLint("StaticFieldLeak")
    public void sendRegisterRequest() {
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
                super.onPreExecute();
                // Shown for every registration request and dismissed at the start of
                // handleResponse.
                loadingView.show();
            }

            protected String requestServer(String... strings) {
                return HttpClient.sendJsonPost(strings[0], HttpClient.registerUrl, false);
            }

            protected void handleResponse(String result) {
                super.onPostExecute(result);
                loadingView.dismiss();
                // An empty reply shows the error toast for code 0, and the listener is not called.
                if (TextUtils.isEmpty(result)) {
                    //返回的数据为空
                    Toast.makeText(activity, UluUtils.showErrorToast(0, activity), Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        response = new JSONObject(result);
                        //返回的code
                        resultCode = JsonUtils.optInt(response, "code", -4);
                        switch (resultCode) {
                            case 0:
                                //注册成功 fb打点

                                Bundle paramters = new Bundle();
                                paramters.putString("fb_mobile_complete_registration", "REGISTRATION_METHOD");
                                AppEventsLogger.newLogger(activity).logEvent("fb_mobile_complete_registration", paramters);
                                ULUUser user = UluUtils.parseUser(loginType, response);
                                notifyRegisterSuccess(user);
                                // The activity finishes before the dialog is dismissed. The dialog
                                // is touched only for type 2.
                                activity.finish();
                                //关闭dialog
                                if (loginType == 2) {
                                    dialog.dismiss();
                                }
                                break;
                            //通过返回的错误标识符去获取响应的错误信息
                            default:
                                Toast.makeText(activity, UluUtils.showErrorToast(resultCode, activity), Toast.LENGTH_SHORT).show();
                                break;
                        }
                    } catch (JSONException e) {
                        // An unparseable reply is the only failure that reaches the listener, as
                        // onLoginFail with the parse message.
                        e.printStackTrace();
                        listener.onLoginFail(e.getMessage());
                    }
                }
            }
        };
        task.execute(requestBody);
    }

    //注册成功
    public void notifyRegisterSuccess(ULUUser user) {
        // The listener is called before the event is tracked, which is the reverse of the order in
        // LoginFlow.notifyLoginSuccess.
        listener.onLoginSuccess(user);
        Map<String, String> properties = new HashMap<>();
        properties.put("uid", user.getUid());
        ULUManager.getInstance().uluTrackEvent(null, "sdk_register_complete", properties);
    }
}
