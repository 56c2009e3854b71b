/*
 * Callbacks for initialization, login and logout, each with a success method and a failure method
 * that carries a message.
 */
package com.mitetor.uluinterface;

import com.mitetor.Bean.ULUUser;

public interface ULUListener {
    //初始化成功
    void onInitSuccess();

    //初始化失败
    void onInitFail(String msg);

    //登录成功
    void onLoginSuccess(ULUUser user);

    //登录失败
    void onLoginFail(String msg);

    //注销成功
    void onLogoutSuccess();

    //注销失败
    void onLogoutFail(String msg);
}
