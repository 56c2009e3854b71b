/*
 * Hosts a full-screen WebView that loads the URL from the launching intent. Navigation to the home
 * host and to one other fixed host stays inside the view, and every other URL is handed to the
 * system as an ACTION_VIEW intent. After each page finishes, pages whose URL starts with the
 * community or user-center base receive a JSON object of account and device details through a
 * JavaScript call. Page script can open new windows, which are shown as WebViews inside a dialog,
 * and can call the activity through a bridge for logout and Google sign-in. File-chooser requests
 * are answered in onActivityResult through callbacks kept in fields.
 */
package com.mitetor.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mitetor.Bean.ULUUser;
import com.mitetor.ULUManager;
import com.mitetor.uluinterface.ULUListener;
import com.mitetor.utils.DeviceUtils;
import com.mitetor.utils.HttpClient;
import com.mitetor.utils.ResourceUtils;
import com.mitetor.utils.ULULogger;
import com.mitetor.utils.UluUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebviewActivity extends Activity {
    private FrameLayout webViewContainer;
    /**
     * popupWebView is non-null while a window opened by page script may still be showing. The
     * shared client's host check uses it to close that window and then sets it back to null.
     */
    private WebView webView,popupWebView;
    private AlertDialog popupDialog;
    private WebViewClient webViewClient;
    private ChromeClient chromeClient;
    private TextView agreementText;
    private ProgressBar progressBar;

    /**
     * Both fields hold the last payload pushed to the page, either the account details or the
     * Google sign-in result, and each send overwrites them.
     */
    private String userInfoJson;
    private String quotedUserInfo;
    private boolean userInfoSent;

    private final static String HOME_URL = "http://www.example.com";
    /**
     * Compared by exact equality with the parsed host, so only this exact name counts as home. For
     * example, m.example.com takes the external branch.
     */
    private final static String HOME_HOST = "www.example.com";

    /**
     * fileCallback serves request code 10003 and gets a single Uri. filesCallback serves 10004 and
     * gets a Uri array. Each is set to null once its result is delivered, so it fires at most
     * once.
     */
    private ValueCallback<Uri> fileCallback;
    private ValueCallback<Uri[]> filesCallback;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature must be requested before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(ResourceUtils.getLayoutId("ulu_web"));
        CookieManager.getInstance().setAcceptCookie(true);
        webView = (WebView)findViewById(ResourceUtils.getViewId("user_webview"));
        progressBar = (ProgressBar) findViewById(ResourceUtils.getViewId("ulu_web_progress"));
        webViewContainer = (FrameLayout)findViewById(ResourceUtils.getViewId("fl_webview"));
        String url = getIntent().getStringExtra("url");
        webView.loadUrl(url);
        webView.getSettings().setJavaScriptEnabled(true);
        // Exposes JsBridge to page script as window.user, so pages can call user.logout() or
        // user.googleClick(). On API 17 and later, only the methods annotated with
        // @JavascriptInterface are reachable.
        webView.addJavascriptInterface(new JsBridge(), "user");
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setBlockNetworkImage(false);
        // Both settings are needed for window.open and target=_blank links to reach
        // ChromeClient.onCreateWindow.
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setSupportMultipleWindows(true);
        // setMixedContentMode exists only from Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        agreementText = (TextView) findViewById(ResourceUtils.getViewId("tv_user_agreement"));
        // The title comes from the intent extra whose key is spelled "tittle".
        agreementText.setText(getIntent().getStringExtra("tittle"));
        agreementText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // Back first walks the WebView history and only closes the activity when there is nothing
        // to go back to.
        findViewById(ResourceUtils.getViewId("iv_back")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }

            }
        });
        webViewClient =  new WebViewClient(){

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                String host= Uri.parse(url).getHost();
                if (HOME_HOST.equals(host)){
                    // Reaching the home host ends the popup flow, so the popup view is hidden and
                    // removed and its dialog is dismissed. The field is then set to null so later
                    // navigations skip this step.
                    if(popupWebView!=null) {
                        popupWebView.setVisibility(View.GONE);
                        webViewContainer.removeView(popupWebView);
                        popupDialog.dismiss();
                        popupWebView=null;
                    }
                    return false;
                }
                else if("m.facebook.com".equals(host))
                {
                    // continue loading
                    return false;
                }
                else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    return true;
                }
            }

            // Runs for every finished page, including pages loaded in the popup; sendUserInfo
            // decides by URL prefix whether to send anything.
            @Override
            public void onPageFinished(WebView view, String url) {
                sendUserInfo(url);
            }
        };
        webView.setWebViewClient(webViewClient);
        chromeClient = new ChromeClient();
        webView.setWebChromeClient(chromeClient);
    }

    /**
     * Parses the uluRole extra as a JSON object and adds identifiers, the access token and device
     * details to it. It then passes the result as a string to the page's getUserInfo function.
     * URLs outside both bases are ignored. A JSONException, for example from an extra that is not
     * a JSON object, is caught and nothing is sent.
     */
    protected void sendUserInfo(String url) {
        ULULogger.getInstance().debug(WebviewActivity.class.getSimpleName(), "url ==" + url);
        if(isPageUnder(url, HttpClient.communityUrl) || isPageUnder(url, HttpClient.userCenterUrl)){
            try {
                JSONObject jsonObject =  new JSONObject(getIntent().getStringExtra("uluRole"));
                    jsonObject.put("uid", UluUtils.getUid());
                    jsonObject.put("clientId", UluUtils.getClientId());
                    jsonObject.put("token", UluUtils.getAccessToken());
                    jsonObject.put("channelId", DeviceUtils.getMetaValue(this, "channel_id"));
                    jsonObject.put("gameVersion", UluUtils.getVersionName(this,false));
                    jsonObject.put("deviceName", android.os.Build.DEVICE);
                    jsonObject.put("language", DeviceUtils.getLanguage(this));
                    jsonObject.put("sysVersion", android.os.Build.VERSION.RELEASE + "");
                    jsonObject.put("sdkVersion", UluUtils.getVersionName(this,true));

                // User-center pages also register this activity with the manager and set the
                // enter-user-center flag; onDestroy undoes both. They also receive login type,
                // email, app id and the enabled login list.
                if(isPageUnder(url, HttpClient.userCenterUrl)){
                    ULUManager.getInstance().setUserCenterDialog(this);
                    UluUtils.setEnterUserCenter(true);
                    jsonObject.put("loginType", UluUtils.getRegisterType());
                    jsonObject.put("email", UluUtils.getAccountPwd().split("&")[0]);
                    jsonObject.put("facebookAppId",getString(ResourceUtils.getStringId("facebook_app_id")));
                    jsonObject.put("enableLoginList",new JSONArray(UluUtils.getEnableLoginList()));
                }
                userInfoJson = jsonObject.toString();
                // escaped JS string literal
                quotedUserInfo = JSONObject.quote(userInfoJson);
                webView.loadUrl("javascript:getUserInfo(" + quotedUserInfo + ")");
                userInfoSent = !userInfoSent;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private static boolean isPageUnder(String url, String base) {
        return url != null && base != null && !base.isEmpty() && url.startsWith(base);
    }

    /**
     * Request 10000 is forwarded to the manager and nothing else runs. On Lollipop and later, only
     * 10004 is handled. Below Lollipop, 10003 is handled and any other code shows a toast.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if(requestCode == 10000)
        {
            ULUManager.getInstance().ULUOnActivityResult(requestCode,resultCode,intent);
            return;
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if(requestCode == 10004)
            {
                if(null == filesCallback) return;

                Uri result = null;
                // A cancelled pick or a result without an Intent leaves result null. That gives an
                // empty array below and a null Uri in the pre-Lollipop branch.
                if(intent != null && resultCode == RESULT_OK) result = intent.getData();

                if(result != null) filesCallback.onReceiveValue(new Uri[]{result});
                else filesCallback.onReceiveValue(new Uri[0]);
                filesCallback = null;
            }
        }
        else if(requestCode == 10003) {
            if(null == fileCallback) return;

            Uri result = null;
            if(intent != null && resultCode == RESULT_OK) result = intent.getData();

            fileCallback.onReceiveValue(result);
            fileCallback = null;
        } else {
            Toast.makeText(getApplicationContext(), "上传文件失败", Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Reverses the user-center registration made in sendUserInfo, dismisses any popup dialog so
     * its window is not left attached, and destroys the main WebView. CookieSyncManager is created
     * before the cookie store is cleared, since older platform versions need it initialised before
     * CookieManager is used.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        UluUtils.setEnterUserCenter(false);
        ULUManager.getInstance().destoryUserCenterDialog();
        if (popupDialog != null) {
            popupDialog.dismiss();
        }
        webView.destroy();
        CookieSyncManager.createInstance(this);
        CookieManager.getInstance().removeAllCookie();
    }

    /**
     * Routes new-window requests into a dialog, drives the progress bar, shows script alerts
     * natively and starts the system pickers for file inputs.
     */
    public class ChromeClient extends WebChromeClient {
        /**
         * Builds a new WebView that shares this activity's clients, so its navigations go through
         * the same host check and its progress drives the same bar. The view is shown in a dialog
         * and handed back to the engine through WebViewTransport and sendToTarget. Returning true
         * reports that the window was created. Each call replaces the previous popup references.
         */
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog,
                                      boolean isUserGesture, Message resultMsg) {

            popupWebView = new WebView(WebviewActivity.this);
            popupWebView.setVerticalScrollBarEnabled(false);
            popupWebView.setHorizontalScrollBarEnabled(false);
            popupWebView.setWebViewClient(webViewClient);
            popupWebView.setWebChromeClient(chromeClient);
            popupWebView.getSettings().setJavaScriptEnabled(true);
            popupWebView.getSettings().setSavePassword(true);
            popupWebView.getSettings().setSaveFormData(true);
            popupDialog = new AlertDialog.Builder(WebviewActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).create();
            popupDialog.setTitle("");
            popupDialog.setView(popupWebView);
            popupDialog.setButton("Close", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    popupWebView.destroy();
                    dialog.dismiss();
                }
            });
            popupDialog.show();
            // The dialog window is created not focusable for input methods; clearing these flags
            // after show lets the soft keyboard open for fields in the popup.
            popupDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
                // Third-party cookies are off by default from Lollipop on. Login pages in the
                // popup may need them.
                cookieManager.setAcceptThirdPartyCookies(popupWebView, true);
            }
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(popupWebView);
            resultMsg.sendToTarget();

            return true;
        }

        /**
         * Runs when page script closes its window. Each step is wrapped on its own, so a failure
         * in destroy, for example on an already null field, does not stop the dialog from being
         * dismissed.
         */
        @Override
        public void onCloseWindow(WebView window) {
            try {
                popupWebView.destroy();

            } catch (Exception e) {
                // ignored
            }
            try {
                popupDialog.dismiss();

            } catch (Exception e) {
                // ignored
            }
        }

        /**
         * Any value below 100 shows the bar and sets it. For example, 40 makes it visible at 40,
         * and 100 hides it until the next partial value.
         */
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (newProgress == 100) {
                progressBar.setVisibility(View.GONE);
            } else {
                if (progressBar.getVisibility() == View.GONE)
                    progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(newProgress);
            }

            super.onProgressChanged(view, newProgress);

        }
        /**
         * Returning true means the app shows the alert itself. The dialog cannot be cancelled, so
         * the page stays blocked until OK calls confirm.
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            //重写javascript alert WebChromeClient
            new AlertDialog.Builder(WebviewActivity.this)
                    .setTitle("JS提示")
                    .setMessage(message)
                    .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            result.confirm();
                        }
                    })
                    .setCancelable(false)
                    .create()
                    .show();
            return true;
        }

        /**
         * These pickers have no override annotation and work only through fileCallback and request
         * 10003. The accept type and capture values are passed along but never read, because the
         * intent always targets images.
         */
        public void openImagePicker(ValueCallback<Uri> callback) {
            openImagePickerWithType(callback, "");
        }

        public void openImagePickerWithType(ValueCallback<Uri> callback, String acceptType) {
            fileCallback = callback;
            Intent intent = null;
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
            } else {
                intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            }
            startActivityForResult(Intent.createChooser(intent, "选择图片"), 10003);
        }

        protected void openImagePickerLegacy(ValueCallback<Uri> callback, String acceptType, String capture) {
            openImagePickerWithType(callback, acceptType);
        }

        /**
         * Any earlier pending callback is answered with null before the new one is stored, so the
         * earlier request is not left waiting. The intent is built from the page's file-input
         * parameters.
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback, FileChooserParams fileChooserParams) {
            if(filesCallback != null) {
                filesCallback.onReceiveValue(null);
                filesCallback = null;
            }
            filesCallback = callback;
            Intent intent = fileChooserParams.createIntent();
            try {
                startActivityForResult(Intent.createChooser(intent, "选择图片"), 10004);
            } catch (ActivityNotFoundException e) {
                filesCallback = null;
                return false;
            }
            return true;
        }


    };
    /**
     * Methods called from page script run on the WebView's JavaScript thread, not the main thread.
     */
    class JsBridge {
        private JsBridge() {
        }

        /**
         * 定义JS需要调用的方法
         *
         */
        @JavascriptInterface
        public void logout() {
            // Closes this activity first, then logs out through the manager with its registered
            // listener.
            Log.i("JsToJava","==logout");
            finish();
            ULUManager.getInstance().logout(ULUManager.getInstance().getUluListener());
        }
        @JavascriptInterface
        public void googleClick(){
            Log.i("JsToJava","==googleClick");
            ULUManager.getInstance().getmLoginUsercenter().loginWithGoogle(new ULUListener() {
                @Override
                public void onInitSuccess() {
                    Log.i("JsToJava","==googleClick  onInitSuccess");
                }

                @Override
                public void onInitFail(String error) {
                    Log.i("JsToJava","==googleClick  onInitFail");
                }

                @Override
                public void onLogoutSuccess() {
                    Log.i("JsToJava","==googleClick  onLogoutSuccess");
                }

                @Override
                public void onLogoutFail(String error) {
                    Log.i("JsToJava","==googleClick  onLogoutFail");
                }

                @Override
                public void onLoginSuccess(ULUUser user) {
                    // Signs out of the Google client, then sends the user's uid and token to the
                    // page's setGoogleLoginData as a quoted JSON string.
                    ULUManager.getInstance().getmLoginUsercenter().signOutGoogle();
                    Log.i("JsToJava","==googleClick  onLoginSuccess");
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("googleAccessId", user.getUid());
                        jsonObject.put("googleAccessToken", user.getToken());
                        userInfoJson = jsonObject.toString();
                        // escaped JS string literal
                        quotedUserInfo = JSONObject.quote(userInfoJson);
                        webView.loadUrl("javascript:setGoogleLoginData(" + quotedUserInfo + ")");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onLoginFail(String error) {
                    Log.i("CDH","==googleClick  onLoginFail");
                }
            });
        }
    }
}
