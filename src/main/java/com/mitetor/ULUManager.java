/*
 * Public entry point that adds payment to the core SDK as a lazily made singleton. init binds the
 * ULUGooglePay singleton to the activity and dialog, and the pay, order-check and product-list
 * calls are passed on to it. Activity results go to payment for request code 10001; otherwise they
 * go to the user-center login or the login manager. The create, start, resume, pause and stop
 * hooks do nothing.
 */
package com.mitetor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.mitetor.Bean.ULUOrder;
import com.mitetor.Bean.ULURole;
import com.mitetor.googlepay.ULUGooglePay;
import com.mitetor.uluinterface.ULUGetProductListener;
import com.mitetor.uluinterface.ULUListener;
import com.mitetor.uluinterface.ULUPayListenter;
import com.mitetor.uluinterface.ULUcheckOrderListenter;
import com.mitetor.utils.UluUtils;

import java.util.ArrayList;

public class ULUManager extends MiteTorCore {
    private static ULUManager instance = null;
    private ULUGooglePay googlePay;

    private ULUManager() {

    }

    /**
     * Double-checked creation; the lock is taken only while no instance exists yet.
     */
    public static ULUManager getInstance() {
        if (instance == null) {
            synchronized (ULUManager.class) {
                if (instance == null) {
                    instance = new ULUManager();
                }
            }
        }

        return instance;
    }

    @Override
    public void init(Activity activity, String appKey, ULUListener initListener) {
        super.init(activity, appKey, initListener);
        // checkOrder and getProductList use the instance stored here, so init must come before
        // them.
        googlePay = ULUGooglePay.getInstance();
        googlePay.bindActivity(this.activity, progressDialog);
    }

    /**
     * 页面返回时调用
     *
     * @param requestCode 业务请求码
     * @param resultCode  页面返回码
     * @param data        返回数据
     */
    public void ULUOnActivityResult(int requestCode, int resultCode, Intent data) {

        // 10001 is the payment request code; any other code goes to one of the login handlers.
        if (requestCode == 10001)
            googlePay.onActivityResult(requestCode, resultCode, data);
        else {
            if (UluUtils.isEnterUserCenter())
                userCenterLogin.handleActivityResult(requestCode, resultCode, data);
            else {
                // Without a login manager, the result is dropped.
                if (loginManager == null) return;
                loginManager.handleActivityResult(requestCode, resultCode, data);
            }

        }
    }

    /**
     * 支付
     *
     * @param order    订单信息
     * @param role     角色信息
     * @param listener 回调
     */
    public void pay(ULUOrder order, ULURole role, ULUPayListenter listener) {

        // The order, role and listener are kept in the core fields that startPay reads.
        this.currentOrder = order;
        this.currentRole = role;
        this.payListener = listener;
        startPay();
    }

    protected void startPay() {
        // Fetches the pay singleton itself rather than using the field set in init.
        ULUGooglePay.getInstance().startPay(currentOrder, currentRole, payListener);
    }

    /**
     * 二次确认
     */
    public void checkOrder(ULUcheckOrderListenter checkListener) {
        googlePay.startCheckOrder(checkListener);
    }


    /**
     * 获取商品信息列表
     *
     * @param productIds 商品id
     * @param listenter  回调
     */
    public void getProductList(ArrayList<String> productIds, ULUGetProductListener listenter) {
        googlePay.queryProducts(productIds, listenter);
    }


    @Override
    public void ULUOnDestory(Activity activity) {
        super.ULUOnDestory(activity);
        // Guards against destroy being called before init has set googlePay.
        if (googlePay != null)
            googlePay.onDestroyPay();
    }

    public void ULUAttachBaseContext(Context base) {

    }

    public void ULUOnCreat(Activity activity) {

    }

    public void ULUOnStart(Activity activity) {

    }

    public void ULUOnResume(Activity activity) {

    }

    public void ULUOnPause(Activity activity) {

    }

    public void ULUOnStop(Activity activity) {

    }
}
