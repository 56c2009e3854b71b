/*
 * Second step of the email flow: given a mail from the previous dialog, this dialog collects a
 * verification code and a new password. With type 1 it submits them to bind the email, and with
 * any other type it resets the password. The resend link requests a new code and arms a countdown,
 * which starts only when the server answers with code 0. Submit validates the input, submitBind
 * builds the body into requestBody, and submitChange posts it. On success the result goes to the
 * listener or the flow returns to login. The shared LoadingDialog is shown during each AsyncTask
 * request, and each result is written to the shared response and resultCode fields.
 */
package com.mitetor.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mitetor.Bean.ULUUser;
import com.mitetor.ULUManager;
import com.mitetor.uluinterface.ULUListener;
import com.mitetor.utils.HttpClient;
import com.mitetor.utils.JsonUtils;
import com.mitetor.utils.ResourceUtils;
import com.mitetor.utils.ULULogger;
import com.mitetor.utils.UluUtils;
import com.mitetor.view.LoadingDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class FindPasswordDialog {
    private int resultCode;
    private JSONObject response;
    /**
     * Written by submitBind and read by submitChange, so submitChange has to run after submitBind
     * has filled it.
     */
    private String requestBody;
    private AlertDialog dialog;
    private String mail;
    private EditText codeInput;
    private String password;
    private EditText passwordInput;
    private String pendingMail = "";
    private String pendingCode = "";
    private TextView resendView, sendCodeView;
    /**
     * Created again on each resend click before the code request goes out; the request callbacks
     * start it only on success.
     */
    private CountDownTimer countDownTimer;
    private Activity activity;
    /**
     * Type 1 selects the bind-email path; any other value selects password reset.
     */
    private int type = 0;
    /**
     * Yields a 60 × 1000 = 60,000 ms timer that ticks every 1,000 ms.
     */
    private int countdownSeconds = 60;
    private ULUListener listener;
    private LoadingDialog loadingDialog;

    public FindPasswordDialog(Activity activity, LoadingDialog loadingDialog) {
        this.activity = activity;
        this.loadingDialog = loadingDialog;
    }

    /**
     * Rebuilds the dialog on each call. The click handlers capture the mail parameter; it is
     * copied into this.mail only when submitBind runs.
     */
    public void showDialog(ULUListener listener, String mail, int type) {
        this.type = type;
        this.listener = listener;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(ResourceUtils.getLayoutId("ulu_find_password"), null);
        ImageView imageView = view.findViewById(ResourceUtils.getViewId("iv_dialog_close"));
        TextView textView = view.findViewById(ResourceUtils.getViewId("tv_dialogTitle"));
        TextView submit = view.findViewById(ResourceUtils.getViewId("tv_commit"));
        sendCodeView = view.findViewById(ResourceUtils.getViewId("find_password_send"));
        resendView = view.findViewById(ResourceUtils.getViewId("tv_resend"));
        codeInput = view.findViewById(ResourceUtils.getViewId("verification_code"));
        passwordInput = view.findViewById(ResourceUtils.getViewId("editPassword"));
        if (type == 1) {
            textView.setText(ResourceUtils.getStringId("ulu_bing_email"));
            // In bind mode, old users get a long prompt and the password field's hint changes.
            if (UluUtils.isOld()) {
                Toast.makeText(activity, ResourceUtils.getStringId("ulu_old_user_prompt"), Toast.LENGTH_LONG).show();
                passwordInput.setHint(ResourceUtils.getStringId("ulu_old_passwd"));
            }
        }
        builder.setView(view);
        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
        UluUtils.setDialogSize(dialog, activity, 550, 1000);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Closing goes back one step: the forget-password dialog reopens with the same
                // listener and type, using the user-center instance when
                // UluUtils.isEnterUserCenter is true.
                if (UluUtils.isEnterUserCenter()) {
                    ULUManager.getInstance().getmForgetPasswordDialoUsercenter().showDialog(FindPasswordDialog.this.listener, FindPasswordDialog.this.type);
                } else {
                    ULUManager.getInstance().getmForgetPassword().showDialog(FindPasswordDialog.this.listener, FindPasswordDialog.this.type);
                }
            }
        });
        resendView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 点击重发后创建倒计时，验证码发送成功后才启动
                countDownTimer = new CountDownTimer(countdownSeconds * 1000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        // 计时过程中，每秒钟调用一次
                        // 更新按钮上的文字，显示剩余时间
                        int secondsLeft = (int) (millisUntilFinished / 1000);
                        if (sendCodeView.getVisibility() == View.GONE) {
                            sendCodeView.setVisibility(View.VISIBLE);
                        }
                        if (resendView.getVisibility() == View.VISIBLE) {
                            resendView.setVisibility(View.GONE);
                        }
                        sendCodeView.setText(secondsLeft + "");
                    }

                    // Restores the resend link so another code can be requested once the 60
                    // seconds have run out.
                    public void onFinish() {
                        // 计时结束后，调用此方法
                        // 隐藏倒计时，重新显示重发按钮
                        if (sendCodeView.getVisibility() == View.VISIBLE) {
                            sendCodeView.setVisibility(View.GONE);
                        }
                        if (resendView.getVisibility() == View.GONE) {
                            resendView.setVisibility(View.VISIBLE);
                        }
                    }
                };
                // Bind mode sends type 1 with the mail and client id to the bind-captcha endpoint.
                // Otherwise only the mail and client id go to the forget-password captcha
                // endpoint.
                if (FindPasswordDialog.this.type == 1) {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("type", 1);
                        jsonObject.put("mail", mail);
                        jsonObject.put("gameId", UluUtils.getClientId());
                    } catch (JSONException e) {
                        // A JSONException is only printed; the request is still sent with whatever
                        // fields were already put.
                        e.printStackTrace();
                    }
                    requestBindCode(jsonObject.toString());
                } else {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("mail", mail);
                        jsonObject.put("gameId", UluUtils.getClientId());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    requestCode(jsonObject.toString());
                }
            }
        });
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in order: empty code, then empty password, then a password shorter
                // than 8 after trimming. For example, "abc1234 " trims to 7 characters and is
                // rejected.
                if (TextUtils.isEmpty(codeInput.getText().toString().trim())) {
                    Toast.makeText(activity, ResourceUtils.getStringId("ulu_no_verification_code"), Toast.LENGTH_SHORT).show();
                    return;
                } else if (TextUtils.isEmpty(passwordInput.getText().toString().trim())) {
                    Toast.makeText(activity, ResourceUtils.getStringId("ulu_no_password"), Toast.LENGTH_SHORT).show();
                    return;
                } else if (passwordInput.getText().toString().trim().length() < 8) {
                    Toast.makeText(activity, activity.getString(ResourceUtils.getStringId("ulu_password_lenth")), Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    submitBind(mail);
                }
            }
        });
    }

    /**
     * Reads the trimmed code and password, saves the account string, and hashes the password with
     * UluUtils.md5 before it goes into the body. The body has one of three shapes. Bind mode sends
     * the token with loginType 2. Reset inside the user center sends loginStatus 1, the token and
     * an empty authCode. Reset outside it sends loginStatus 0 and the stored auth code.
     */
    private void submitBind(String mail) {
        this.mail = mail;
        String token = UluUtils.getAccessToken();
        String uid = UluUtils.getUid();
        String code = codeInput.getText().toString().trim();
        password = passwordInput.getText().toString().trim();
        // Saved as mail, "&", password. ForgetPasswordDialog compares a typed mail against the
        // part before the first "&".
        UluUtils.setAccountPwd(this.mail + "&" + password);
        String md5Password = UluUtils.md5(password);
        JSONObject jsonObject = new JSONObject();
        try {
            if (type == 1) {
                jsonObject.put("token", UluUtils.getAccessToken());
                jsonObject.put("loginType", 2);
                jsonObject.put("mail", mail);
                jsonObject.put("password", md5Password);
                jsonObject.put("captcha", code);
                jsonObject.put("gameId", UluUtils.getClientId());
            } else {
                if (UluUtils.isEnterUserCenter()) {
                    jsonObject.put("loginStatus", 1);
                    jsonObject.put("token", UluUtils.getAccessToken());
                    jsonObject.put("authCode", "");
                    jsonObject.put("mail", mail);
                    jsonObject.put("captcha", code);
                    jsonObject.put("password", md5Password);
                    jsonObject.put("gameId", UluUtils.getClientId());
                } else {
                    jsonObject.put("loginStatus", 0);
                    jsonObject.put("authCode", UluUtils.getAuthCode());
                    jsonObject.put("mail", mail);
                    jsonObject.put("captcha", code);
                    jsonObject.put("password", md5Password);
                    jsonObject.put("gameId", UluUtils.getClientId());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Stored in the field because submitChange takes no argument and posts requestBody.
        requestBody = jsonObject.toString();
        submitChange();

    }

    @SuppressLint("StaticFieldLeak")
    public void requestCode(String data) {
        AsyncTask<String, String, String> task = new AsyncTask<String, String, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                loadingDialog.show();
            }

            @Override
            protected String doInBackground(String... strings) {
                // Runs off the main thread; the UI is touched only in onPreExecute and
                // onPostExecute.
                String msg = HttpClient.sendJsonPost(strings[0], HttpClient.sendForgetPwdCaptchaUrl, false);
                return msg;

            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                loadingDialog.dismiss();
                if (TextUtils.isEmpty(result)) {
                    Toast.makeText(activity, UluUtils.showErrorToast(0, activity), Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    response = new JSONObject(result);
                    resultCode = JsonUtils.optInt(response, "code", -4);
                    if (resultCode == 0) {
                        // If the request fails, the countdown never starts and the resend link
                        // stays visible.
                        countDownTimer.start();
                    } else {
                        ULULogger.getInstance().info(getClass().getSimpleName(), "" + resultCode);
                        Toast.makeText(activity, UluUtils.showErrorToast(resultCode, activity), Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(activity, UluUtils.showErrorToast(0, activity), Toast.LENGTH_SHORT).show();
                }

            }
        };
        task.execute(data);
    }

    //提交修改结果
    @SuppressLint("StaticFieldLeak")
    public void submitChange() {
        AsyncTask<String, String, String> task = new AsyncTask<String, String, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                loadingDialog.show();
            }

            @Override
            protected String doInBackground(String... strings) {
                String msg;
                if (type == 1) {
                    msg = HttpClient.sendJsonPost(strings[0], HttpClient.bindingUrl, false);
                } else {
                    msg = HttpClient.sendJsonPost(strings[0], HttpClient.resetPasswordUrl, false);
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                loadingDialog.dismiss();
                if (TextUtils.isEmpty(result)) {
                    Toast.makeText(activity, activity.getResources().getString(ResourceUtils.getStringId("ulu_no_network")), Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        response = new JSONObject(result);
                        resultCode = JsonUtils.optInt(response, "code", -4);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A parse failure is treated as code -4, which falls through to the
                        // generic error toast.
                        resultCode = -4;
                    }
                    if (resultCode == 0) {
                        dialog.dismiss();
                        // A successful bind marks the account bound with register type 2. Inside
                        // the user center the listener gets onLoginSuccess(null). Outside it the
                        // listener gets a ULUUser carrying the current access token, and the
                        // activity is finished.
                        if (type == 1) {
                            UluUtils.setBinded(true);
                            UluUtils.setRegisterType(2);
                            Toast.makeText(activity, ResourceUtils.getStringId("ulu_bind_success"), Toast.LENGTH_SHORT).show();
                            if (UluUtils.isEnterUserCenter()) {
                                listener.onLoginSuccess(null);
                            } else {
                                ULUUser uluUser = new ULUUser();
                                uluUser.setToken(UluUtils.getAccessToken());
                                listener.onLoginSuccess(uluUser);
                                activity.finish();
                            }
                        } else {
                            // After a reset inside the user center nothing more happens. Outside
                            // it, ULUManager.UILogin restarts the login UI with the same listener.
                            Toast.makeText(activity, ResourceUtils.getStringId("ulu_change_success"), Toast.LENGTH_SHORT).show();
                            if (UluUtils.isEnterUserCenter()) {
                                return;
                            }
                            ULUManager.getInstance().UILogin(listener);
                        }
                    } else if (resultCode == 40517) {
                        Toast.makeText(activity, ResourceUtils.getStringId("ulu_old_user_prompt"), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(activity, UluUtils.showErrorToast(resultCode, activity), Toast.LENGTH_SHORT).show();
                    }
                }

            }
        };
        task.execute(requestBody);
    }

    @SuppressLint("StaticFieldLeak")
    public void requestBindCode(String data) {
        AsyncTask<String, String, String> task = new AsyncTask<String, String, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                loadingDialog.show();
            }

            @Override
            protected String doInBackground(String... strings) {
                String msg = HttpClient.sendJsonPost(strings[0], HttpClient.sendBindCaptchaUrl, false);
                return msg;

            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                loadingDialog.dismiss();
                if (TextUtils.isEmpty(result)) {
                    Toast.makeText(activity, UluUtils.showErrorToast(0, activity), Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    response = new JSONObject(result);
                    resultCode = JsonUtils.optInt(response, "code", -4);
                    if (resultCode == 0) {
                        countDownTimer.start();
                    } else {
                        ULULogger.getInstance().info(getClass().getSimpleName(), "" + resultCode);
                        Toast.makeText(activity, UluUtils.showErrorToast(resultCode, activity), Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(activity, UluUtils.showErrorToast(0, activity), Toast.LENGTH_SHORT).show();
                }

            }
        };
        task.execute(data);
    }

    /**
     * Replaces the activity used for toasts, building the dialog and finishing; it affects later
     * showDialog calls and callbacks.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }
}
