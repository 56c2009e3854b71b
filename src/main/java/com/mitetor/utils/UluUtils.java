/*
 * Static helpers shared across the SDK: network and display queries, an MD5 hex digest, dialog
 * sizing, the mapping of server status codes to toast messages, and a long run of getter and
 * setter pairs that keep session values (tokens, ids, login flags) in the preference store
 * returned by ULUManager.getInstance().getULUPreference(). Each pair reads and writes under one
 * literal key, so a setter and its getter stay linked only while both spell the key the same way.
 * Renaming either string makes the getter stop seeing values already stored. parseUser ties the
 * parts together: it turns a login response into a ULUUser and also writes the uid and token
 * through setUid and setAccessToken, so later getUid and getAccessToken calls see the new session.
 */
package com.mitetor.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.mitetor.Bean.ULURole;
import com.mitetor.Bean.ULUUser;
import com.mitetor.ULUManager;

import java.lang.reflect.Field;
import java.security.MessageDigest;

import org.json.JSONException;
import org.json.JSONObject;

public class UluUtils {
    /**
     * 判断是否有网络
     *
     * @param context
     * @return
     */
    public static boolean isNetworkConnected(Context context) {
        // getSystemService can return null, so the manager is checked before asking it for the
        // active network.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);  //获取手机所有连接管理对象
        if (manager != null) {
            NetworkInfo network = manager.getActiveNetworkInfo();   //获取当前网络对象信息
            // True only when there is an active network and it reports both isConnected and the
            // CONNECTED state; getActiveNetworkInfo returns null when no network is active (for
            // example in airplane mode), which gives false.
            if (network != null && network.isConnected() && network.getState() == NetworkInfo.State.CONNECTED)
                return true;
        }
        return false;
    }

    /**
     * 用来生成md5
     *
     * @param string
     * @return
     */
    public static String md5(String string) {
        // Uppercase table, so the digest comes out as 32 characters from 0-9 and A-F: 16 MD5
        // bytes, two characters each.
        char[] hexDigits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        try {
            // getBytes uses the platform default charset; a null string throws here, and the catch
            // below turns that into a null result.
            byte[] bytes = string.getBytes();
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(bytes);
            bytes = messageDigest.digest();
            int j = bytes.length;
            char[] chars = new char[j * 2];
            int k = 0;

            for (int i = 0; i < bytes.length; i++) {
                byte b = bytes[i];
                // b is sign-extended to int before the shift, and the 0xf mask keeps only the high
                // nibble; for b = 0xAB (-85) the int is 0xFFFFFFAB, >>> 4 gives 0x0FFFFFFA, masked
                // to 0xA, so 'A' is written, then 'B' from the low nibble.
                chars[k++] = hexDigits[b >>> 4 & 0xf];
                chars[k++] = hexDigits[b & 0xf];
            }
            return new String(chars);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 获取状态栏高度
     *
     * @param activity
     * @return
     */
    public static int getStatusBarHeight(Activity activity) {
        Class<?> c = null;
        Object obj = null;
        Field field = null;
        int resId = 0, statusBarHeight = 0;
        try {
            // Reads the platform's internal status_bar_height dimension by reflection: the
            // resource id is a static field of com.android.internal.R$dimen, and it is turned into
            // pixels with this activity's resources.
            c = Class.forName("com.android.internal.R$dimen");
            obj = c.newInstance();
            field = c.getField("status_bar_height");
            resId = (Integer) field.get(obj);
            statusBarHeight = activity.getResources().getDimensionPixelSize(resId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return statusBarHeight;
    }

    /**
     * 根据手机的分辨率从dp 的单位 转成为px
     */
    public static int dp2px(Context context, float dp) {
        // density is the dp-to-pixel scale (1.0 at mdpi); adding 0.5 before the int cast rounds to
        // nearest for positive values, e.g. 10 dp at density 2.75 gives 27.5 + 0.5 = 28.0, so 28
        // px.
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    /**
     * 自适应不同的分辨率的设备
     */
    public static void setDialogSize(Dialog dialog, Activity activity, int height, int width) {
        // The dialog must already have a window; attr is edited in place and written back at the
        // end with setAttributes.
        WindowManager.LayoutParams attr = dialog.getWindow().getAttributes();
        Window window = dialog.getWindow();
        View decorView = window.getDecorView();
        // Zero padding so the decor view adds no border around the content inside the width and
        // height set below.
        decorView.setPadding(0, 0, 0, 0);
        // View.setBackground exists only from API 16 (JELLY_BEAN), so older devices keep their
        // default window background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            window.getDecorView().setBackground(activity.getResources().getDrawable(ResourceUtils.getDrawableId("ulu_tob_bg")));
        }

        // Width scales by ScreenAdapter.densityRatio but height by ScreenAdapter.baseRatio;
        // intValue truncates, so with a ratio of 1.5 a value of 300 gives 450 and 301 (451.5)
        // gives 451.
        attr.width = new Double(width * ScreenAdapter.densityRatio).intValue();
        attr.height = new Double(height * ScreenAdapter.baseRatio).intValue();
        dialog.getWindow().setAttributes(attr);
    }
    /**
     * 设置access token
     *
     * @param accessToken
     */
    public static void setAccessToken(String accessToken) {
        // Stored under access_token; getAccessToken reads the same key, and each parseUser call
        // overwrites it.
        ULUManager.getInstance().getULUPreference().putString("access_token", accessToken);
    }

    /**
     * 获取access token
     *
     * @return
     */
    public static String getAccessToken() {
        return ULUManager.getInstance().getULUPreference().getString("access_token");
    }

    /**
     * 设置verifyToken
     *
     * @param verifyToken
     */
    public static void setVerifyToken(String verifyToken) {
        ULUManager.getInstance().getULUPreference().putString("verifyToken", verifyToken);
    }

    /**
     * 获取verifyToken
     *
     * @return
     */
    public static String getVerifyToken() {
        return ULUManager.getInstance().getULUPreference().getString("verifyToken");
    }

    /**
     * 设置guid
     *
     * @param guid
     */
    public static void setGuid(String guid) {
        ULUManager.getInstance().getULUPreference().putString("guid", guid);
    }

    /**
     * 获取guid
     *
     * @return
     */
    public static String getGuid() {
        return ULUManager.getInstance().getULUPreference().getString("guid");
    }

    /**
     * 设置clent id
     *
     * @param clentId
     */
    public static void setClientId(String clentId) {
        // The key is spelled clentId here and in getClientId; both must change together, or ids
        // already stored become invisible to the getter.
        ULUManager.getInstance().getULUPreference().putString("clentId", clentId);
    }

    /**
     * 获取clent id
     *
     * @return
     */
    public static String getClientId() {
        return ULUManager.getInstance().getULUPreference().getString("clentId");
    }

    /**
     * 设置uid
     *
     * @param uid
     */
    public static void setUid(String uid) {
        ULUManager.getInstance().getULUPreference().putString("uid", uid);
    }

    /**
     * 获取uid
     *
     * @return
     */
    public static String getUid() {
        return ULUManager.getInstance().getULUPreference().getString("uid");
    }

    /**
     * 设置是否绑定
     *
     * @param isBinded
     */
    public static void setBinded(boolean isBinded) {
        ULUManager.getInstance().getULUPreference().putBoolean("isBinded", isBinded);
    }

    /**
     * 判断是否绑定
     *
     * @return
     */
    public static boolean isBinded() {
        // Defaults to true when nothing was stored, unlike the other boolean flags here, which
        // default to false; a user counts as bound until setBinded(false) is called.
        return ULUManager.getInstance().getULUPreference().getBoolean("isBinded", true);
    }

    /**
     * 设置refreshToken
     *
     * @param refreshToken
     */
    public static void setRefreshToken(String refreshToken) {
        ULUManager.getInstance().getULUPreference().putString("refreshToken", refreshToken);
    }

    /**
     * 获取refreshToken
     *
     * @return
     */
    public static String getRefreshToken() {
        return ULUManager.getInstance().getULUPreference().getString("refreshToken");
    }

    /**
     * 设置expiresIn
     *
     * @param expiresIn
     */
    public static void setExpiresIn(String expiresIn) {
        // The value is stored and returned as text; no conversion to a number happens in this
        // pair.
        ULUManager.getInstance().getULUPreference().putString("expiresIn", expiresIn);
    }

    /**
     * 获取expiresIn
     *
     * @return
     */
    public static String getExpiresIn() {
        return ULUManager.getInstance().getULUPreference().getString("expiresIn");
    }

    /**
     * 设置注册类型
     *
     * @param registerType
     */
    public static void setRegisterType(int registerType) {
        // Stored under the regiestType key, which getRegisterType also reads.
        ULUManager.getInstance().getULUPreference().putInt("regiestType", registerType);
    }

    /**
     * 获取注册类型
     *
     * @return
     */
    public static int getRegisterType() {
        return ULUManager.getInstance().getULUPreference().getInt("regiestType");
    }

    /**
     * 解析user
     *
     * @param type
     * @param response
     * @return
     * @throws JSONException
     */
    public static ULUUser parseUser(int type, JSONObject response) throws JSONException {

        ULUUser user = new ULUUser();
        // getJSONObject throws JSONException when the response has no data object, so such a
        // response aborts before any preference is written.
        JSONObject jsonObject = response.getJSONObject("data");
        // A missing token, uid or isRegister field falls back to the empty string or false passed
        // here instead of throwing.
        String accessToken = JsonUtils.optString(jsonObject, "token", "");
        String uid = JsonUtils.optString(jsonObject, "uid", "");
        boolean isReg = JsonUtils.optBoolean(jsonObject, "isRegister", false);
        user.setRegister(isReg);
        user.setToken(accessToken);
        user.setUid(uid);
        // Side effect: the parsed uid and token replace the stored ones, so getUid and
        // getAccessToken return this user's values afterwards even if the caller drops the
        // returned ULUUser; a missing field stores the empty fallback.
        UluUtils.setUid(uid);
        UluUtils.setAccessToken(accessToken);
        return user;
    }

    /**
     * 设置imsi
     *
     * @param imsi
     */
    public static void setImsi(String imsi) {
        ULUManager.getInstance().getULUPreference().putString("imsi", imsi);
    }

    /**
     * 获取imsi
     *
     * @return
     */
    public static String getImsi() {
        return ULUManager.getInstance().getULUPreference().getString("imsi");
    }

    /**
     * 设置imei
     *
     * @param imei
     */
    public static void setImei(String imei) {
        ULUManager.getInstance().getULUPreference().putString("imei", imei);
    }

    /**
     * 获取imei
     *
     * @return
     */
    public static String getImei() {
        return ULUManager.getInstance().getULUPreference().getString("imei");
    }

    /**
     * 设置进入个人中心
     *
     * @param enterBBS
     */
    public static void setEnterUserCenter(boolean enterBBS) {
        ULUManager.getInstance().getULUPreference().putBoolean("isEnterUserCenter", enterBBS);
    }

    /**
     * 判断是否进入个人中心
     *
     * @return
     */
    public static boolean isEnterUserCenter() {
        // False when never set.
        return ULUManager.getInstance().getULUPreference().getBoolean("isEnterUserCenter", false);
    }

    /**
     * 设置accessId
     *
     * @param accessId
     */
    public static void setAccessId(String accessId) {
        ULUManager.getInstance().getULUPreference().putString("accessId", accessId);
    }

    /**
     * 获取accessId
     *
     * @return
     */
    public static String getAccessId() {
        return ULUManager.getInstance().getULUPreference().getString("accessId");
    }

    /**
     * 设置 thirdAccessToken
     *
     * @param token
     */
    public static void setThirdAccessToken(String token) {
        ULUManager.getInstance().getULUPreference().putString("thirdAccessToken", token);
    }

    /**
     * 获取 thirdAccessToken
     *
     * @return
     */
    public static String getThirdAccessToken() {
        return ULUManager.getInstance().getULUPreference().getString("thirdAccessToken");
    }

    /**
     * 获得当前的版本
     *
     * @param context
     * @param isDebug
     * @return
     */
    public static String getVersionName(Context context, boolean isDebug) {
        String result = "";
        // With isDebug the fixed version string is returned without asking the package manager.
        if (isDebug) {
            return "2.0.03";
        } else {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packInfo = null;
            try {
                // Flags 0 asks only for the basic PackageInfo, which already carries versionName.
                packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
                result = packInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return result;
    }


    /**
     * 设置用户角色
     *
     * @param uluRole
     */
    public static void setUluRole(ULURole uluRole) {
        // Only the toString form of the role is stored, and getUluRole returns that string, not a
        // ULURole; a null role throws here.
        ULUManager.getInstance().getULUPreference().putString("uluRole", uluRole.toString());
    }

    /**
     * 获取用户角色
     *
     * @return
     */
    public static String getUluRole() {
        return ULUManager.getInstance().getULUPreference().getString("uluRole");
    }

    /**
     * 设置 账号密码
     *
     * @param accountPwd
     */
    public static void setAccountPwd(String accountPwd) {
        // The value is written to preferences exactly as given; this method does no hashing or
        // encoding.
        ULUManager.getInstance().getULUPreference().putString("AccountPwd", accountPwd);
    }

    /**
     * 获取账号密码
     *
     * @return
     */
    public static String getAccountPwd() {
        return ULUManager.getInstance().getULUPreference().getString("AccountPwd");
    }

    /**
     * 请求错误后返回提示
     *
     * @param status
     * @param context
     */
    public static String showErrorToast(int status, Context context) {
        // Each case loads its text by resource name through ResourceUtils, shows it as a short
        // toast and returns it, so callers can reuse the same text; Toast.makeText needs a Looper
        // thread, so call this from the UI thread.
        String mes = "";
        switch (status) {
            case 40002:      //用户已经注册过
                mes = context.getResources().getString(ResourceUtils.getStringId("ulu_user_regiested"));
                Toast.makeText(context, mes, Toast.LENGTH_SHORT).show();
                break;
            case 40001:        //邮箱格式错误
                mes = context.getResources().getString(ResourceUtils.getStringId("ulu_invalid_mail"));
                Toast.makeText(context, mes, Toast.LENGTH_SHORT).show();
                break;
            case 40008:     //验证码失效
                mes = context.getResources().getString(ResourceUtils.getStringId("ulu_code_failure"));
                Toast.makeText(context, mes, Toast.LENGTH_SHORT).show();
                break;
            case 40300:        // 重复发送邮件
                mes = context.getResources().getString(ResourceUtils.getStringId("ulu_not_resend_email"));
                Toast.makeText(context, mes, Toast.LENGTH_SHORT).show();
                break;
            // 40003 and 40006 fall through to one shared message.
            case 40003:
            case 40006:
                mes = context.getResources().getString(ResourceUtils.getStringId("ulu_user_password_null"));
                Toast.makeText(context, mes, Toast.LENGTH_SHORT).show();
                break;
            // Every unlisted status, including codes that are not errors, shows and returns the
            // no-network text, so only statuses from failed requests should be passed in.
            default:
                mes = context.getResources().getString(ResourceUtils.getStringId("ulu_no_network"));
                Toast.makeText(context, mes, Toast.LENGTH_SHORT).show();
                break;
        }
        return mes;
    }

    public static boolean isTablet(Context context) {
        // The size bits of screenLayout are masked out and compared by value, so both LARGE and
        // XLARGE screens count as tablets, while SMALL and NORMAL do not.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isOld() {
        // False when never set; setOld writes the same isOld key.
        return ULUManager.getInstance().getULUPreference().getBoolean("isOld", false);
    }

    public static void setOld(boolean isOld) {
        ULUManager.getInstance().getULUPreference().putBoolean("isOld", isOld);
    }

    public static void setScreen(int screen) {
        ULUManager.getInstance().getULUPreference().putInt("screen", screen);
    }

    public static int getScreen() {
        // Reads the int that setScreen stores under the screen key.
        return ULUManager.getInstance().getULUPreference().getInt("screen");
    }

    public static void setGaid(String gaid) {
        ULUManager.getInstance().getULUPreference().putString("gaid", gaid);
    }

    public static String getGaid() {
        return ULUManager.getInstance().getULUPreference().getString("gaid");
    }

    /**
     * Google, Facebook and guest login are separate flags, each defaulting to false; nothing here
     * clears one when another is set, so callers must keep them consistent.
     */
    public static void setGoogleLogin(boolean isGoogle) {
        ULUManager.getInstance().getULUPreference().putBoolean("googleLogin", isGoogle);
    }

    public static boolean isGoogleLogin() {
        return ULUManager.getInstance().getULUPreference().getBoolean("googleLogin", false);
    }

    public static void setFacebookLogin(boolean isFacebook) {
        ULUManager.getInstance().getULUPreference().putBoolean("facebookLogin", isFacebook);
    }

    public static boolean isFacebookLogin() {
        return ULUManager.getInstance().getULUPreference().getBoolean("facebookLogin", false);
    }

    public static void setGuestLogin(boolean isGuest) {
        ULUManager.getInstance().getULUPreference().putBoolean("guestLogin", isGuest);
    }

    public static boolean isGuestLogin() {
        return ULUManager.getInstance().getULUPreference().getBoolean("guestLogin", false);
    }
    
    public static void setAuthCode(String code) {
        ULUManager.getInstance().getULUPreference().putString("authCode", code);
    }

    public static String getAuthCode() {
        return ULUManager.getInstance().getULUPreference().getString("authCode");
    }

    public static void setEnableLoginList(String list) {
        // The list is kept as one string; any splitting or parsing happens outside this method.
        ULUManager.getInstance().getULUPreference().putString("enableLoginList", list);
    }

    public static String getEnableLoginList() {
        return ULUManager.getInstance().getULUPreference().getString("enableLoginList");
    }

}
