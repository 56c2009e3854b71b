/*
 * Sends blocking HTTP requests with HttpURLConnection and holds the server paths the SDK calls.
 * Relative paths are joined to baseUrl when each request is built. sendJsonPost adds a token or
 * authCode header and returns only the first response line. post sends a bare body and returns the
 * whole response. getStream hands back a raw GET body stream. Both POST helpers first check
 * connectivity through ULUManager's activity and return a fixed status -1 JSON string when
 * offline. Every call blocks, so these belong off the main thread.
 */
package com.mitetor.utils;

import android.text.TextUtils;

import com.mitetor.ULUManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpClient {

    /**
     * Host prefix joined in front of the relative paths below; both POST helpers read it on every
     * call, so it must be set before any relative request.
     */
    public static String baseUrl;
    /**
     * Absolute address: sendJsonPost recognises it by equality and sends it without the baseUrl
     * prefix.
     */
    public static String initConfigUrl = "https://sdk.gamevendor.example/v2/api/member/config/getInitConfig";
    public static String registerUrl = "/api/member/user/register";
    public static String loginUrl = "/api/member/user/login";
    public static String sendForgetPwdCaptchaUrl = "/api/member/user/sendForgetPwdCaptcha";
    public static String resetPasswordUrl = "/api/member/user/resetPassword";
    public static String bindingUrl = "/api/member/user/binding";
    public static String applyOrderUrl = "/api/fund/order/apply";
    public static String autoLoginUrl = "/api/member/user/autoLogin";
    public static String checkGooglePayUrl = "/api/fund/order/checkGooglePay";
    public static String logoutUrl = "/api/member/user/logout";
    public static String bindingAltUrl = "/api/member/user/binding";
    public static String unBindUrl = "/api/member/user/unBind";
    public static String sendBindCaptchaUrl = "/api/member/user/sendBindCaptcha";
    public static String userInfoUrl = "/api/member/user/getUserInfo";
    public static String communityUrl;
    public static String policyUrl;
    public static InputStream is;
    public static String bannerListUrl = "/api/operation/banner/getAllList";
    public static String initProductUrl = "api/sdk/initProductUrl";
    public static String productListUrl = "/api/fund/product/getProductList";
    public static String userCenterUrl;
    public static String logAddUrl = "/api/member/log/logAdd";

    public static String sendJsonPost(String Json, String url, boolean isComplete) {
        String result = "";
        // Checked before any URL work, so an offline call gets this status -1 JSON rather than the
        // empty string that other failures produce.
        if (!UluUtils.isNetworkConnected(ULUManager.getInstance().getActivity())) {
            return "{\"status\":-1}";
        }
        BufferedReader bufferedReader = null;
        try {
            // isComplete means url is already absolute. For example, loginUrl with isComplete
            // false becomes baseUrl + /api/member/user/login, while initConfigUrl is never
            // prefixed.
            if (!url.equals(initConfigUrl) && !isComplete) {
                url = baseUrl + url;
            }
            String message = "sendJsonPost  url===";
            // The ### markers set calls with absolute URLs apart from the === relative ones in the
            // log.
            if (isComplete) {
                message = "sendJsonPost  url###";
            }
            ULULogger.getInstance().debug("HttpUtlis", message + url);
            message = "sendJsonPost  Json===";
            if (isComplete) {
                message = "sendJsonPost  Json###";
            }
            ULULogger.getInstance().debug("HttpUtlis", message + Json);
            //创建连接
            URL requestUrl = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) requestUrl.openConnection();
            conn.setConnectTimeout(10 * 1000);
            conn.setReadTimeout(10 * 1000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            // Exactly one credential header is sent: the access token when one is stored,
            // otherwise the authCode. The log shows only masked text and is skipped for
            // absolute-URL calls.
            if (TextUtils.isEmpty(UluUtils.getAccessToken())) {
                conn.setRequestProperty("authCode", UluUtils.getAuthCode());
                if (!isComplete) {
                    ULULogger.getInstance().debug("HttpUtlis", "sendJsonPost  authCode===***");
                }

            } else {
                conn.setRequestProperty("token", UluUtils.getAccessToken());
                if (!isComplete) {
                    ULULogger.getInstance().debug("HttpUtlis", "sendJsonPost  token===***");
                }
            }
            conn.setRequestProperty("Charset", "UTF-8");
            conn.setRequestProperty("Content-Type", "application/json");
            // A null or empty body skips the output stream entirely. Content-Length comes from the
            // same getBytes() encoding that is written, so the two lengths agree.
            if (Json != null && !TextUtils.isEmpty(Json)) {
                conn.setRequestProperty("Content-Length", String.valueOf(Json.getBytes().length));
                //得到输出流，并写入请求数据
                OutputStream out = conn.getOutputStream();
                out.write(Json.getBytes());
                out.flush();
                out.close();
            }
            // getResponseCode sends the request and blocks for up to the 10 s connect and read
            // timeouts.
            int code = conn.getResponseCode();
            InputStream is;
            // Non-200 responses are read from the error stream, so the server's error JSON still
            // reaches the caller. If that stream is null, the reader constructor throws and the
            // catch leaves result empty.
            if (code == HttpURLConnection.HTTP_OK) {
                is = conn.getInputStream();
            } else {
                is = conn.getErrorStream();
            }

            bufferedReader = new BufferedReader(new InputStreamReader(is));
            // Only the first line is returned, so a body spread over several lines is cut at its
            // first line break.
            result = bufferedReader.readLine();
        } catch (Exception e) {
            e.printStackTrace();
            String message_exception = "sendJsonPost  Exception===";
            if (isComplete) {
                message_exception = "sendJsonPost  Exception###";
            }
            ULULogger.getInstance().error("HttpUtlis", message_exception + e.toString());
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        String message_result = "sendJsonPost  result===";
        if (isComplete) {
            message_result = "sendJsonPost  resul###";
        }
        ULULogger.getInstance().debug("HttpUtlis", message_result + result);
        return result;
    }

    /**
     * Unlike sendJsonPost, this always prefixes baseUrl, sets no credential or content-type
     * headers, returns the whole body, and returns null rather than "" on any failure.
     */
    public static String post(String Json, String url) {
        if (!UluUtils.isNetworkConnected(ULUManager.getInstance().getActivity())) {
            return "{\"status\":-1}";
        } else {
            try {
                String path = baseUrl + url;
                URL requestUrl = new URL(path);
                ULULogger.getInstance().debug("HttpUtlis", "post  url===" + path);
                ULULogger.getInstance().debug("HttpUtlis", "post  Json===" + Json + "  url==" + url);
                HttpURLConnection conn = (HttpURLConnection) requestUrl.openConnection();
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.setDoOutput(true);
                conn.setDoInput(true);
                // PrintWriter encodes the body with the platform default charset.
                PrintWriter out = new PrintWriter(conn.getOutputStream());
                out.write(Json);
                out.flush();
                out.close();

                int code = conn.getResponseCode();
                InputStream is;
                if (code == HttpURLConnection.HTTP_OK) {
                    is = conn.getInputStream();
                } else {
                    is = conn.getErrorStream();
                }
                // Reads in 1 KB chunks until read returns -1, then decodes all collected bytes as
                // UTF-8 at once, so a multibyte character split across chunks still decodes
                // correctly.
                BufferedInputStream bis = new BufferedInputStream(is);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int len = 0;
                byte[] data = new byte[1024];
                while ((len = bis.read(data)) != -1) {
                    baos.write(data, 0, len);
                    baos.flush();

                }
                bis.close();
                baos.close();
                String responseInfo = baos.toString("utf-8");
                ULULogger.getInstance().debug("HttpUtlis", "post  result===" + responseInfo + "  url==" + url);
                return responseInfo;
            } catch (Exception e) {
                e.printStackTrace();
                ULULogger.getInstance().debug("HttpUtlis", "post  result===" + null + "  url==" + url);
                return null;
            }
        }
    }

    /**
     * Returns the open body stream of a GET only on HTTP 200. Any other status, or an IOException,
     * gives null, and a non-null stream is left for the caller to read and close. Only a connect
     * timeout is set.
     */
    public static InputStream getStream(String path) {
        InputStream is = null;
        try {
            URL url = new URL(path);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(10000);
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                is = conn.getInputStream();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return is;
    }

}
