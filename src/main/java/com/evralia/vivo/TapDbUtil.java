/*
 * Static wrappers around TapDB. init uses the channel "vivo" and the app version from Tools, and
 * falls back to "3007" when that version is "error". The other methods pass player data and
 * lifecycle events straight through; StartActivity calls gameResume from onResume.
 */
package com.evralia.vivo;

import android.app.Activity;
import android.content.Context;

import com.tapdb.sdk.TapDB;

public class TapDbUtil {

    public static void init(Context context){
        String version=Tools.getInstance().gerCurVersion();
        // Only the exact string "error" triggers the fallback, and a null version would throw
        // here.
        if (version.equals("error")){
            version="3007";
        }
        TapDB.init(context, "YOUR_TAPDB_APP_ID", "vivo", version);
    }

    public static void setUser(String userId){
        //玩家ID
        TapDB.setUser(userId);
    }

    public static void setName(String name){
        //玩家名
        TapDB.setName(name);
    }

    public static void setLevel(int levelId){
        //玩家等级
        TapDB.setLevel(levelId);
    }

    public static void setServer(String serverId) {
        //服务器
        TapDB.setServer(serverId);
    }

    public static void onCharge(String orderId, String product, long amount, String currencyType){
        //充值
    }

    public static void gameResume(Activity activity){
        TapDB.onResume(activity);
    }

    public static void gameStop(Activity activity){
        TapDB.onStop(activity);
    }

}
