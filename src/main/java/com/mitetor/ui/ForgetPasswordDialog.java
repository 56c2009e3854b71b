/*
 * First step of the email flow: asks for an email, checks it, and requests a verification code. On
 * success it dismisses itself and opens FindPasswordDialog with the mail, listener and type,
 * taking the user-center or standard instance from ULUManager. Type 1 requests a bind code, and
 * other types request a forget-password code. As a ULUSessionListener it reports not ready,
 * reopens the forget-password dialog on onStart, and does nothing on onStop.
 */
package com.mitetor.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mitetor.ULUManager;
import com.mitetor.uluinterface.ULUListener;
import com.mitetor.uluinterface.ULUSessionListener;
import com.mitetor.utils.HttpClient;
import com.mitetor.utils.JsonUtils;
import com.mitetor.utils.ResourceUtils;
import com.mitetor.utils.ULULogger;
import com.mitetor.utils.UluUtils;
import com.mitetor.view.LoadingDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgetPasswordDialog implements ULUSessionListener {
    private int resultCode;
    private JSONObject response;
    private AlertDialog dialog;
    private EditText emailInput;
    private String pendingMail;
    private Activity activity;
    private String mail;
    private int type = 0;
    private ULUListener listener;
    private LoadingDialog loadingDialog;

    public ForgetPasswordDialog(Activity activity, LoadingDialog loadingDialog) {
        this.activity = activity;
        this.loadingDialog = loadingDialog;
    }

    /**
     * Replaces the stored dialog. showDialog overwrites it on each call, and the close and success
     * handlers dismiss whichever dialog is stored.
     */
    public void setDialog(AlertDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * Stores the listener and type that the request callbacks later pass on, then builds a fresh
     * dialog. Only type 1 changes the title.
     */
    public void showDialog(ULUListener listener, int type) {
        this.type = type;
        this.listener = listener;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(ResourceUtils.getLayoutId("ulu_forget_password"), null);
        ImageView imageView = view.findViewById(ResourceUtils.getViewId("iv_dialog_close"));
        TextView textView = view.findViewById(ResourceUtils.getViewId("tv_commit"));
        TextView tvtitle = view.findViewById(ResourceUtils.getViewId("tv_dialogTitle"));
        emailInput = view.findViewById(ResourceUtils.getViewId("editUserName"));
        if (this.type == 1) {
            tvtitle.setText(ResourceUtils.getStringId("ulu_bing_email"));
        }
        builder.setView(view);
        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
        UluUtils.setDialogSize(dialog, activity, 500, 1000);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Inside the user center closing does nothing more. Outside it, non-bind mode
                // returns to the login dialog, and bind mode simply closes.
                dialog.dismiss();
                if (UluUtils.isEnterUserCenter()) {
                    return;
                }
                if (type != 1) {
                    ULUManager.getInstance().getmLoginDialog().show();
                }
            }
        });
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stored in the field so the request callbacks can hand this mail to
                // FindPasswordDialog.
                mail = emailInput.getText().toString().trim();
                if (UluUtils.getRegisterType() == 2 && UluUtils.isEnterUserCenter()) {
                    if (!mail.equals(UluUtils.getAccountPwd().split("&")[0])) {
                        Toast.makeText(activity, activity.getResources().getText(ResourceUtils.getStringId("ulu_error_mail")), Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                if (mail.matches("^([\\w-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([\\w-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$")) {
                    if (type == 1) {
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("type", "1");
                            jsonObject.put("mail", mail);
                            jsonObject.put("gameId", UluUtils.getClientId());
                            // The request is sent inside the try block, so a JSONException here
                            // skips it.
                            requestBindCode(jsonObject.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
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
                } else {
                    Toast.makeText(activity, activity.getResources().getText(ResourceUtils.getStringId("ulu_error_mail")), Toast.LENGTH_SHORT).show();
                }
            }
        });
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
                    // A missing code falls back to -4, the default passed to JsonUtils.optInt, and
                    // so takes the error branch.
                    resultCode = JsonUtils.optInt(response, "code", -4);
                    if (resultCode == 0) {
                        dialog.dismiss();
                        if (UluUtils.isEnterUserCenter()) {
                            ULUManager.getInstance().getmFindPasswordUsercenter().showDialog(listener, mail, type);
                        } else {
                            ULUManager.getInstance().getmFindPassword().showDialog(listener, mail, type);
                        }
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
                        dialog.dismiss();
                        if (UluUtils.isEnterUserCenter()) {
                            ULUManager.getInstance().getmFindPasswordUsercenter().showDialog(listener, mail, type);
                        } else {
                            ULUManager.getInstance().getmFindPassword().showDialog(listener, mail, type);
                        }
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
     * Reopens the forget-password dialog through ULUManager, passing this instance's listener and
     * type. These are null and 0 until showDialog has run on this instance.
     */
    @Override
    public void onStart() {
        ULUManager.getInstance().getmForgetPassword().showDialog(listener, type);
    }

    @Override
    public void onStop() {
    }

    @Override
    public boolean isReady() {
        return false;
    }
}
