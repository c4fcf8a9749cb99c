// Stand-in for the vivo union SDK, a sign-in service that is not rebuilt here. It logs each call
// (tag VivoUnionSDK) and answers only with what a test or the start command set on it: an account
// for login, a channel text, missed orders.
package com.vivo.unionsdk.open;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Collections;
import java.util.List;

public class VivoUnionSDK {
    private static final String TAG = "VivoUnionSDK";

    public interface MissOrderHandler {
        void process(List<OrderResultInfo> orders);
    }

    private static VivoAccountCallback accountCallback;
    private static MissOrderHandler missOrderHandler;
    private static String[] account;
    private static String channelInfo = "";

    public static void init(Context context, String appId) {
        Log.d(TAG, "init " + appId);
    }

    public static void onPrivacyAgreed(Context context) {
        Log.d(TAG, "onPrivacyAgreed");
    }

    public static void registerAccountCallback(Activity activity, VivoAccountCallback callback) {
        Log.d(TAG, "registerAccountCallback");
        accountCallback = callback;
    }

    public static void registerMissOrderHandler(MissOrderHandler handler) {
        Log.d(TAG, "registerMissOrderHandler");
        missOrderHandler = handler;
    }

    /** Answers on the main thread with the account set by setAccount; without one, never. */
    public static void login(Activity activity) {
        // vivo's login opens its own sign-in screen; this one answers only with an account set
        // beforehand, and otherwise not at all.
        Log.d(TAG, "login");
        final String[] answer = account;
        if (answer == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> accountCallback.onVivoAccountLogin(answer[0], answer[1], answer[2]));
    }

    public static void getChannelInfo(ChannelInfoCallback callback) {
        Log.d(TAG, "getChannelInfo " + channelInfo);
        // Gives back the text set by setChannelInfo, empty by default, rather than a channel read
        // from the installed package.
        callback.onReadResult(channelInfo);
    }

    public static void exit(Activity activity, VivoExitCallback callback) {
        Log.d(TAG, "exit");
        new AlertDialog.Builder(activity)
                .setMessage("确定退出游戏吗？")
                .setPositiveButton("退出", (dialog, which) -> callback.onExitConfirm())
                .setNegativeButton("取消", (dialog, which) -> callback.onExitCancel())
                .show();
    }

    // The player's side, for a test or the start command.

    /** The account the next login answers with; null for none. */
    public static void setAccount(String openId, String openId2, String authtoken) {
        account = openId2 == null ? null : new String[] {openId, openId2, authtoken};
    }

    public static void setChannelInfo(String info) {
        channelInfo = info == null ? "" : info;
    }

    /** Hands one missed order to the handler that the app registered. */
    public static void addMissOrder(OrderResultInfo order) {
        missOrderHandler.process(Collections.singletonList(order));
    }
}
