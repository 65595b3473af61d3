/* Stand-in for the Baidu game SDK (sign-in, pay, float window; not served by any registry). No Baidu account
 * and no billing: init, login and pay answer the codes set beforehand (answerInit, answerLogin, answerPay); pay
 * answers unpaid (-30, cancelled) unless a test's own call set another code for that one payment. */
package com.baidu.gamesdk;

import android.app.Activity;

import com.baidu.platformsdk.PayOrderInfo;

public class BDGameSDK {
    public static final int PAY_CANCEL = -30;

    private static int initAnswer = 0;
    private static int loginAnswer = -20;
    private static String loginAnswerUid;
    private static int payAnswer = PAY_CANCEL;

    public static String loginUid;
    public static boolean floatViewShown;
    public static PayOrderInfo order;
    public static IResponse<Void> changeAccountListener;
    public static IResponse<Void> sessionInvalidListener;

    public static void answerInit(int code) {
        initAnswer = code;
    }

    public static void answerLogin(int code, String uid) {
        loginAnswer = code;
        loginAnswerUid = uid;
    }

    public static void answerPay(int code) {
        payAnswer = code;
    }

    public static void init(Activity activity, BDGameSDKSetting sdkSetting, IResponse<Void> response) {
        // Answers at once with the preset code; the real SDK answers later, asynchronously.
        response.onResponse(initAnswer, "", null);
    }

    public static void getAnnouncementInfo(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void login(IResponse<Void> response) {
        loginUid = loginAnswer == 0 ? loginAnswerUid : null;
        response.onResponse(loginAnswer, "", null);
    }

    public static String getLoginUid() {
        return loginUid;
    }

    public static void logout() {
        loginUid = null;
    }

    public static void showFloatView(Activity activity) {
        floatViewShown = true;
    }

    public static void closeFloatView(Activity activity) {
        floatViewShown = false;
    }

    public static void setSuspendWindowChangeAccountListener(IResponse<Void> listener) {
        changeAccountListener = listener;
    }

    public static void setSessionInvalidListener(IResponse<Void> listener) {
        sessionInvalidListener = listener;
    }

    public static void gameExit(Activity activity, OnGameExitListener listener) {
        // Calls onGameExit at once; the real SDK shows its exit page first.
        listener.onGameExit();
    }

    /**
     * Shows no payment page; the real SDK answers after the player pays or cancels.
     */
    public static void pay(PayOrderInfo payOrderInfo, String notifyUrl, IResponse<PayOrderInfo> response) {
        order = payOrderInfo;
        int code = payAnswer;
        payAnswer = PAY_CANCEL;
        response.onResponse(code, "", payOrderInfo);
    }
}
