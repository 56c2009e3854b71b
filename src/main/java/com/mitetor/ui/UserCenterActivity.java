/*
 * Shows the signed-in player's account center and lets the player bind or unbind Facebook and
 * Google accounts, reach the mail and password dialogs, and log out. On start it posts the game id
 * and access token to the user-info endpoint and reads a bit mask from the reply's data field.
 * That mask sets each bind label and the safety label. Each label's text then decides whether a
 * tap binds or unbinds. A bind or unbind goes through sendBindRequest, and a success runs
 * queryBindStatus again so the labels match the server.
 */
package com.mitetor.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.mitetor.Bean.ULUUser;
import com.mitetor.ULUManager;
import com.mitetor.uluinterface.ULUActionListener;
import com.mitetor.uluinterface.ULUListener;
import com.mitetor.utils.HttpClient;
import com.mitetor.utils.JsonUtils;
import com.mitetor.utils.ResourceUtils;
import com.mitetor.utils.ScreenAdapter;
import com.mitetor.utils.ULULogger;
import com.mitetor.utils.UluUtils;
import com.mitetor.view.LoadingDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ULUListener so ULUManager can call back into the open account center; only
 * onLoginSuccess does anything, and it refreshes the bind state.
 */
public class UserCenterActivity extends Activity implements ULUListener {

    /**
     * Tag for every ULULogger line written by this activity; it takes the runtime class's simple
     * name.
     */
    private String logTag = getClass().getSimpleName();
    private TextView versionText;
    private LoadingDialog progressDialog;
    private TextView emailText;
    private TextView facebookBindText;
    private TextView googleBindText;
    private TextView bindMailText;
    /**
     * Holds the code of the latest reply from either the bind request or the status query,
     * whichever finished last; -4 when the reply has no code field.
     */
    private int resultCode;
    /**
     * Holds the parsed JSON of that same latest reply and is overwritten by each new one.
     */
    private JSONObject resultJson;
    //绑定的标志,为false则为解绑
    private boolean isBinding;
    /**
     * 登陆方式 3：facebook 4：google
     */
    private int bindType;
    /**
     * 登录账号的类型
     */
    private int loginType;
    /**
     * 查询到的绑定的类型，facebook，google，邮箱
     */
    private int facebookMask = 1 << 1;
    /**
     * Bit values tested against the data field of the status reply: Facebook is 2, Google is 16
     * and mail is 32; any other bits are ignored here.
     */
    private int googleMask = 1 << 4;
    private int mailMask = 1 << 5;
    private TextView userStateText;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, or Android throws, so the window
        // flags are set first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Density is adapted before the layout is inflated so the views are measured with the
        // adjusted metrics.
        ScreenAdapter.adaptDensity(this, getApplication());
        setContentView(ResourceUtils.getLayoutId("ulu_user_center"));
        // Views are looked up before the listeners are attached, because the listeners read those
        // TextView fields.
        initViews();
        initClickListeners();
        //查询绑定状态
        queryBindStatus();
    }

    /**
     * Attaches every click handler; the bind and unbind handlers set bindType and isBinding first,
     * and sendBindRequest and buildRequestJson read them later.
     */
    private void initClickListeners() {
        bindMailText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The label text chooses the dialog mode: the find-password text opens the dialog
                // with -3, and any other text opens it with 1.
                if (bindMailText.getText().toString().equals(getString(ResourceUtils.getStringId("ulu_find_password")))) {
                    //去改密码
                    ULUManager.getInstance().getmForgetPasswordDialoUsercenter().showDialog(UserCenterActivity.this, -3);
                } else {
                    ULUManager.getInstance().getmForgetPasswordDialoUsercenter().showDialog(UserCenterActivity.this, 1);
                }
            }
        });
        // Both of these lookups attach a handler to the same back view, and the later one replaces
        // the earlier; each only finishes the activity.
        findViewById(ResourceUtils.getViewId("iv_back")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(ResourceUtils.getViewId("iv_back")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        /*退出*/
        findViewById(ResourceUtils.getViewId("tv_logout")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity closes first, then the manager logs out through its own listener
                // and fetches init parameters again with the stored client id and GAID.
                finish();
                ULUManager.getInstance().logout(ULUManager.getInstance().getUluListener());
                ULUManager.getInstance().getInitParam(UluUtils.getClientId(), UluUtils.getGaid(), false);
            }
        });
        /*绑定facebook，由显示text决定，已经绑定则显示为去解绑，未绑定则显示去绑定*/
        facebookBindText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 3 is sent as the loginType of the request, so this value must be set before
                // buildRequestJson runs.
                bindType = 3;
                //如果已绑定，则解绑
                if (facebookBindText.getText().equals(getString(ResourceUtils.getStringId("ulu_go_unbinder")))) {
                    // Unbinding needs a yes in the confirm dialog; cancelling leaves isBinding and
                    // the labels untouched.
                    showUnbindDialog(new ULUActionListener() {
                        @Override
                        public void onComplete() {
                            isBinding = false;
                            sendBindRequest(buildRequestJson());
                        }
                    });
                } else {
                    // Binding first runs the Facebook login, and the bind request is built only
                    // when that login succeeds, so buildRequestJson reads the stored tokens at
                    // that moment.
                    isBinding = true;
                    //facebook登陆
                    ULUManager.getInstance().getmLoginUsercenter().loginWithFacebook(new ULUListener() {
                        @Override
                        public void onInitSuccess() {
                        }

                        @Override
                        public void onInitFail(String errorMsg) {
                        }

                        @Override
                        public void onLoginSuccess(ULUUser uluUser) {
                            ULULogger.getInstance().info(logTag, "tv_go_binder_facebook  user==" + uluUser.getUid());
                            sendBindRequest(buildRequestJson());
                        }

                        @Override
                        public void onLoginFail(String errorMsg) {
                            ULULogger.getInstance().info(logTag, "tv_go_binder_facebook onLoginFail== " + errorMsg);
                            // A failed or cancelled third-party login shows the bind-fail toast
                            // and sends no request.
                            Toast.makeText(UserCenterActivity.this, getString(ResourceUtils.getStringId("ulu_bind_fail")), Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onLogoutSuccess() {
                        }

                        @Override
                        public void onLogoutFail(String errorMsg) {
                        }
                    });
                }
            }
        });
        /*绑定google，由显示text决定*/
        googleBindText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flow as Facebook with type 4, chosen again by comparing the label with the
                // unbind text.
                bindType = 4;
                if (googleBindText.getText().equals(getString(ResourceUtils.getStringId("ulu_go_unbinder")))) {
                    showUnbindDialog(new ULUActionListener() {
                        @Override
                        public void onComplete() {
                            isBinding = false;
                            sendBindRequest(buildRequestJson());
                        }
                    });
                } else {
                    isBinding = true;
                    //google登陆
                    ULUManager.getInstance().getmLoginUsercenter().loginWithGoogle(new ULUListener() {
                        @Override
                        public void onInitSuccess() {
                        }

                        @Override
                        public void onInitFail(String errorMsg) {
                        }

                        @Override
                        public void onLoginSuccess(ULUUser uluUser) {
                            ULULogger.getInstance().info(logTag, "tv_go_binder_google onLoginSuccess user==" + uluUser.getUid());
                            // After a successful Google login the local Google sign-in session is
                            // signed out, and only then is the bind request sent with the values
                            // buildRequestJson reads.
                            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build();
                            GoogleSignInClient client = GoogleSignIn.getClient(UserCenterActivity.this, gso);
                            client.signOut();
                            sendBindRequest(buildRequestJson());
                        }

                        @Override
                        public void onLoginFail(String errorMsg) {
                            ULULogger.getInstance().info(logTag, "tv_go_binder_google onLoginFail ==" + errorMsg);
                            Toast.makeText(UserCenterActivity.this, getString(ResourceUtils.getStringId("ulu_bind_fail")), Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onLogoutSuccess() {
                        }

                        @Override
                        public void onLogoutFail(String errorMsg) {
                        }
                    });
                }
            }
        });
    }

    /**
     * 解绑确认弹窗
     */
    protected void showUnbindDialog(final ULUActionListener listener) {
        // Shows a yes or cancel dialog; only yes calls the listener, and it dismisses the dialog
        // before calling it.
        AlertDialog.Builder builder = new AlertDialog.Builder(UserCenterActivity.this);
        builder.setPositiveButton(ResourceUtils.getStringId("ulu_yes"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                listener.onComplete();
            }
        });
        builder.setNegativeButton(ResourceUtils.getStringId("ulu_canel"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setMessage(ResourceUtils.getStringId("ulu_unbinder_tittle"));
        builder.show();
    }

    /**
     * Builds the bind or unbind body from the session's access token, client id as gameId, access
     * id and third-party token, plus bindType.
     */
    private String buildRequestJson() {
        String token = UluUtils.getAccessToken();
        String gameId = UluUtils.getClientId();
        // The account to bind or unbind, sent as a string: "3" Facebook, "4" Google.
        String loginType = bindType + "";
        String accessId = UluUtils.getAccessId();
        String accessToken = UluUtils.getThirdAccessToken();
        JSONObject jsonObject = new JSONObject();
        // If a put throws, the exception is only printed and the keys added so far are still sent.
        try {
            jsonObject.put("token", token);
            jsonObject.put("loginType", loginType);
            jsonObject.put("accessId", accessId);
            jsonObject.put("accessToken", accessToken);
            jsonObject.put("gameId", gameId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    //初始化view，设置布局内容
    private void initViews() {
        //初始化登录账号的类型,游客，通行证，google，fb，等！
        loginType = UluUtils.getRegisterType();
        // Marks that the account center is open and registers this activity with ULUManager;
        // onDestroy undoes both.
        UluUtils.setEnterUserCenter(true);
        ULUManager.getInstance().setUserCenterDialog(this);
        // The progress dialog is the manager's shared instance, and both request tasks show it
        // before starting and dismiss it when they finish.
        progressDialog = ULUManager.getInstance().getProgressDialogUsercenter();
        //版本号
        versionText = findViewById(ResourceUtils.getViewId("ulu_version"));
        versionText.setText(UluUtils.getVersionName(this, true));
        //显示的通行证,注册号的类型
        emailText = findViewById(ResourceUtils.getViewId("tv_email"));
        //绑定邮箱相关
        bindMailText = findViewById(ResourceUtils.getViewId("tv_bind_mail"));
        //绑定facebook
        facebookBindText = findViewById(ResourceUtils.getViewId("tv_go_binder_facebook"));
        //绑定google
        googleBindText = findViewById(ResourceUtils.getViewId("tv_go_binder_google"));
        //显示安全状态
        userStateText = findViewById(ResourceUtils.getViewId("user_satue"));
    }

    /**
     * 根据登陆方式选 择显示安全状态
     *
     * @param bindState 绑定状态
     */
    private void updateSafeState(int bindState) {
        // Any login type other than 1 is always labelled safe. Type 1 is labelled guest/not safe
        // only when the mask is 0, for example when nothing at all is bound. A type-1 account with
        // any bit set keeps whatever label the layout or an earlier call gave it.
        if (loginType != 1) {
            userStateText.setText(getResources().getString(ResourceUtils.getStringId("ulu_safe")));
        } else if (bindState == 0) {
            //未绑定任何账号，则显示为 游客/非安全
            userStateText.setText(getResources().getString(ResourceUtils.getStringId("ulu_guest")) + "/" + getResources().getString(ResourceUtils.getStringId("ulu_no_safe")));
        }
    }

    @SuppressLint("StaticFieldLeak")
    public void sendBindRequest(String json) {
        // Runs the request off the main thread; the UI parts run in onPreExecute and onPostExecute
        // on the main thread.
        new AsyncTask<String, Integer, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                //显示进度条
                progressDialog.show();
            }

            @Override
            protected String doInBackground(String... strings) {
                String result;
                // isBinding is read here when the background work starts, so it must already be
                // set by the click handler. The choice it makes selects the bind or the unbind
                // URL.
                if (isBinding) {
                    result = HttpClient.post(strings[0], HttpClient.bindingAltUrl);
                } else {
                    result = HttpClient.post(strings[0], HttpClient.unBindUrl);
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                //取消进度条
                progressDialog.dismiss();
                // An empty or null reply counts as failure; showBindResultToast picks the bind or
                // unbind wording from isBinding.
                if (TextUtils.isEmpty(result)) {
                    showBindResultToast(ResourceUtils.getStringId("ulu_bind_fail"), ResourceUtils.getStringId("ulu_rmbind_fail"));
                } else {
                    try {
                        resultJson = new JSONObject(result);
                        // A reply without a code field becomes -4, so it falls through to the
                        // generic failure toast.
                        resultCode = JsonUtils.optInt(resultJson, "code", -4);
                        // Only code 0 counts as success, and it queries the status again so the
                        // labels flip to match the server.
                        if (resultCode == 0) {
                            showBindResultToast(ResourceUtils.getStringId("ulu_bind_success"), ResourceUtils.getStringId("ulu_rmbind_success"));
                            queryBindStatus();
                        } else if (resultCode == 40512 || resultCode == 40514) {
                            Toast.makeText(UserCenterActivity.this, UluUtils.showErrorToast(resultCode, UserCenterActivity.this), Toast.LENGTH_SHORT).show();
                        } else {
                            showBindResultToast(ResourceUtils.getStringId("ulu_bind_fail"), ResourceUtils.getStringId("ulu_rmbind_fail"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        showBindResultToast(ResourceUtils.getStringId("ulu_bind_fail"), ResourceUtils.getStringId("ulu_rmbind_fail"));
                    }
                }
            }
        }.execute(json);
    }

    /**
     * Takes both string ids and shows the bind one or the unbind one, depending on isBinding at
     * the time the result arrives.
     */
    private void showBindResultToast(int bindStringId, int unbindStringId) {
        if (isBinding) {
            Toast.makeText(UserCenterActivity.this, getString(bindStringId), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(UserCenterActivity.this, getString(unbindStringId), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onInitSuccess() {
    }

    @Override
    public void onInitFail(String errorMsg) {
    }

    /**
     * A login reported to this listener reloads the bind state, so the labels follow the newly
     * signed-in account.
     */
    @Override
    public void onLoginSuccess(ULUUser uluUser) {
        //查询绑定状态
        queryBindStatus();
    }

    @Override
    public void onLoginFail(String errorMsg) {
    }

    @Override
    public void onLogoutSuccess() {

    }

    @Override
    public void onLogoutFail(String errorMsg) {

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @SuppressLint("StaticFieldLeak")
    private void queryBindStatus() {
        // The query body carries only gameId and token; a JSONException here is printed and the
        // body may lack a key.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("gameId", UluUtils.getClientId());
            jsonObject.put("token", UluUtils.getAccessToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new AsyncTask<String, Integer, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog.show();
            }

            @Override
            protected String doInBackground(String... strings) {
                // Unlike the bind request, this uses sendJsonPost with false against the user-info
                // URL.
                String result = HttpClient.sendJsonPost(strings[0], HttpClient.userInfoUrl, false);
                return result;
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                progressDialog.dismiss();
                // Only an empty reply shows the no-network toast. A JSON error or a non-zero
                // code leaves all labels unchanged.
                if (TextUtils.isEmpty(s)) {
                    //页面未加载成功
                    Toast.makeText(UserCenterActivity.this, ResourceUtils.getStringId("ulu_no_network"), Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        resultJson = new JSONObject(s);
                        resultCode = JsonUtils.optInt(resultJson, "code", -4);
                        if (resultCode == 0) {
                            // The data field is the bind mask. For example, 34 (32 + 2) shows
                            // Facebook and mail as bound and Google as not bound. A missing data
                            // field yields -4, whose bits test Facebook as clear and Google and
                            // mail as set.
                            int bindState = JsonUtils.optInt(resultJson, "data", -4);
                            //根据游戏登陆账号的类型，设置安全状态
                            updateSafeState(bindState);
                            //根据选择的绑定状态，确定状态
                            //如果facebook未绑定，显示去绑定
                            if ((facebookMask & bindState) == 0) {
                                facebookBindText.setText(getString(ResourceUtils.getStringId("ulu_go_bind")));
                            } else {
                                facebookBindText.setText(getString(ResourceUtils.getStringId("ulu_go_unbinder")));
                            }
                            //如果google未绑定，显示去绑定
                            if ((googleMask & bindState) == 0) {
                                googleBindText.setText(getString(ResourceUtils.getStringId("ulu_go_bind")));
                            } else {
                                googleBindText.setText(getString(ResourceUtils.getStringId("ulu_go_unbinder")));
                            }
                            //如果邮箱未绑定，显示去绑定
                            if ((bindState & mailMask) == 0) {
                                bindMailText.setText(getString(ResourceUtils.getStringId("ulu_go_bind")));
                            } else {
                                bindMailText.setText(getString(ResourceUtils.getStringId("ulu_find_password")));
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        //页面加载失败
                    }
                }
            }
        }.execute(jsonObject.toString());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result is forwarded unchanged to ULUManager, because results of
        // activities started from this screen arrive here first.
        ULUManager.getInstance().ULUOnActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the open flag and drops the manager's reference to this activity, pairing with
        // the setup done in initViews.
        UluUtils.setEnterUserCenter(false);
        ULUManager.getInstance().destoryUserCenterDialog();
    }
}
