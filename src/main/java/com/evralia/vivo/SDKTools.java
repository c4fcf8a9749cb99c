/*
 * Runs the vivo account login and hands the result to the game server, as a single shared instance
 * that holds the login state. init stores the activity, then prepares TapDB and JPush and
 * registers the account callback. It then asks the activity to start login, and the activity calls
 * vivoLogin on a new thread. vivoLogin starts the SDK login along with a 5 s timer; if no account
 * callback has arrived when the timer fires, the timer opens a plugin download or a tip screen
 * instead. A valid callback stores the open id and token, then POSTs them to platform_login; a
 * reply with ret 1 stores member_id, enters the game on the UI thread and, for new accounts,
 * uploads channel info. init must run first, because every later step dereferences activity.
 */
package com.evralia.vivo;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.vivo.unionsdk.open.ChannelInfoCallback;
import com.vivo.unionsdk.open.VivoAccountCallback;
import com.vivo.unionsdk.open.VivoUnionSDK;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class SDKTools {
    private StartActivity activity = null;
    /**
     * Starts as a fixed default and is replaced only by a login callback whose second id has at
     * least 2 characters.
     */
    private String _openID="mainmainmainmain";
    /**
     * Stays null until the first accepted login callback; login() sends it as "authtoken" inside
     * the query JSON.
     */
    private String _authToken;
    /**
     * Stays null until the server answers with ret 1; memberID() returns it.
     */
    private String user_account;

    private static SDKTools instance = null;

    /**
     * The instance is created on the first call, and every later call returns that same object, so
     * all callers share the fields above.
     */
    public static SDKTools getInstance() {
        if (instance == null) {
            instance = new SDKTools();
        }
        return instance;
    }

    public String openID() {
        return _openID;
    }

    public String authToken() {
        return _authToken;
    }

    // 正式登录用户ID（与渠道无关，每个角色唯一）
    public String memberID() {
        return user_account;
    }

    /**
     * Must run before vivoLogin or any callback, because those dereference activity; it ends with
     * activity.sdkLogin(), which starts the login.
     */
    public void init(StartActivity startActivity) {
        activity = startActivity;
        sdkInit();
    }

    private void showLog(String info) {
        Log.d("WSNBB", info);
    }

    private void sdkInit() {
        init_other_sdk();
    }

    /**
     * The account callback is registered before sdkLogin() so that it is already in place when
     * VivoUnionSDK.login reports a result.
     */
    private void init_other_sdk() {
        activity.initTapDb();
        JPushInterface.setDebugMode(true);
        JPushInterface.init(activity);
        // 注册账号登录回调
        VivoUnionSDK.registerAccountCallback(activity, mAcccountCallback);
        // 准备工作完成，开始登录
        activity.sdkLogin();
    }

    /**
     * Runs on the thread that StartActivity.sdkLogin starts. It records step 230 with result 0,
     * then arms the 5 s watchdog that checks isReceiveLoginCB.
     */
    public void vivoLogin() {
        showLog("pre login ");
        UserBehaviourTools.getInstance().uploadBehaviour("230", 0,"");
        VivoUnionSDK.login(activity);
        startLoginTimer();
    }

    /**
     * Sends a form POST with platform_id 11 and query {"authtoken":…, "is_new":1}. For example, a
     * reply {"ret":1,"member_id":"m1","is_new":1} sets user_account to "m1", calls enterGame and
     * then uploads channel info. Any other ret shows msg and records 310 with -1, and an
     * unparsable reply records 310 with -2.
     */
    private void login() {
        UserBehaviourTools.getInstance().uploadBehaviour("310", 0,"");
        String url = Tools.getInstance().SERVER_ADDRESS() + "/index.php/Login/platform_login";
        StringFormRequest stringRequest = new StringFormRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                //processes the response from the server
                try {
                    JSONObject json = new JSONObject(s);
                    int ret = json.getInt("ret");
                    if (ret == 1) {
                        user_account = json.getString("member_id");
                        // isNull is checked first, so a missing or null "is_new" gives false
                        // instead of throwing; only the value 1 counts as new.
                        final boolean isNew = !(json.isNull("is_new")) && (json.getInt("is_new") == 1);

                        // enterGame and uploadChannelInfo touch the activity, so they are posted
                        // to the UI thread together with the success record.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                UserBehaviourTools.getInstance().uploadBehaviour("310", 1,"");
                                activity.enterGame();
                                if(isNew) {
                                    uploadChannelInfo();
                                }
                            }
                        });
                    } else {
                        showTips(" login fail : " + json.getString("msg"));
                        UserBehaviourTools.getInstance().uploadBehaviour("310",-1,"");
                    }
                } catch (Exception e) {
                    // This also catches a reply that has no "ret", or a failing reply that has no
                    // "msg"; the raw reply text is shown.
                    e.printStackTrace();
                    showTips(" login fail : " + s);
                    UserBehaviourTools.getInstance().uploadBehaviour("310",-2,"");
                }
            }
        }, new Response.ErrorListener() {
            // Network and HTTP failures only show a toast; no behaviour step is recorded for them.
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                //error handling
                showTips(" login failed " + volleyError.toString());
            }
        });

        stringRequest.setParams("platform_id","11");

        JSONObject params = new JSONObject();
        try {
            params.put("authtoken", _authToken);
            params.put("is_new",1);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        stringRequest.setParams("query", params.toString());
        // Caching is turned off so that every login goes to the server and is never answered from
        // Volley's cache.
        stringRequest.setShouldCache(false);
        RequestQueue queue = NHBXApplication.getRequestQueue();
        queue.add(stringRequest);
    }

    /**
     * Callers can be off the main thread, so the toast is posted to the UI thread.
     */
    private void showTips(final String content) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity,content,Toast.LENGTH_LONG).show();
            }
        });
    }

    private VivoAccountCallback mAcccountCallback = new VivoAccountCallback() {
        @Override
        public void onVivoAccountLogin(String openId,String openId2, String authtoken) {
            showLog(" login success "+openId2);
            // The flag is set before validation, so even a rejected id stops the 5 s watchdog from
            // opening the plugin screens.
            isReceiveLoginCB = true;
            // Only the second id is used. An id shorter than 2 characters, for example "" or "a",
            // is rejected and the server login is skipped; "ab" passes.
            if (openId2.equals("")||openId2.length()<2) {
                Toast.makeText(activity, Language.openID_Exception, Toast.LENGTH_LONG).show();
                UserBehaviourTools.getInstance().uploadBehaviour("230", -1,"");
                return;
            }

            UserBehaviourTools.getInstance().uploadBehaviour("230", 1,"");
            _openID = openId2;
            _authToken = authtoken;
            // Stored in Tools so that uploadChannelInfo can read it later from another callback.
            Tools.getInstance().setVivoOpenID(_openID);
            login();
        }

        @Override
        public void onVivoAccountLogout(int retCode) {
            Log.d("wsnbb", " onVivoAccountLogout " + retCode);
        }

        @Override
        public void onVivoAccountLoginCancel() {
            Log.d("wsnbb", " onVivoAccountLoginCancel ");
        }
    };


    /**
     * Called only for new accounts. The SDK channel string and the stored open id are URL-encoded
     * into the query (for example, "a b" becomes "a%20b"), and the POST reply and any error are
     * ignored.
     */
    private void uploadChannelInfo() {
        VivoUnionSDK.getChannelInfo(new ChannelInfoCallback() {
            @Override
            public void onReadResult(String s) {
                showLog(" result =" + s);
                String query = "openid=" + Uri.encode(Tools.getInstance().getVivoOpenID()) + "&channelInfo=" + Uri.encode(s);
                String url = "https://api.game.example/index.php/Api/query?" + query;
                StringFormRequest stringRequest = new StringFormRequest(Request.Method.POST, url, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                    }
                });
                stringRequest.setShouldCache(false);
                RequestQueue queue = NHBXApplication.getRequestQueue();
                queue.add(stringRequest);
            }
        });
    }

    /**
     * Written by the account callback and read by the timer thread.
     */
    private boolean isReceiveLoginCB = false;
    /**
     * Each call creates a new Timer that fires once, 5000 ms later, on the Timer's own thread.
     */
    private void startLoginTimer(){
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                guidePluginInstall();
            }
        }, 5000);
    }

    /**
     * Acts only if no login callback came in time. If the plugin package is absent, its download
     * starts; if it is present, pluginTips is shown instead.
     */
    private void guidePluginInstall(){
        if(!isReceiveLoginCB){
            boolean isPlugInstall = checkInstallPlugin();
            if(!isPlugInstall){
                downloadVivoPlugin();
            }else{
                showTipError(Language.pluginTips);
            }
        }
    }

    /**
     * DownloadActivity receives the JSON as the string extra "apkData", holding the url, apkSize
     * 27 and downloadType 2.
     */
    private void downloadVivoPlugin(){
        JSONObject apkData = new JSONObject();
        try {
            apkData.put("url", "https://cdn.game.example/test/apk/vivoPlugin/vivounionapk_v5.7.4.0.apk");
            apkData.put("apkSize", 27);
            apkData.put("downloadType",2);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Intent download = new Intent(activity,DownloadActivity.class);
        download.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        download.putExtra("apkData",apkData.toString());
        activity.startActivity(download);
    }

    /**
     * A package-info lookup; NameNotFoundException, or any other Throwable, makes it report that
     * the plugin is not installed.
     */
    private boolean checkInstallPlugin(){
        PackageManager pkManager = activity.getPackageManager();
        //检查手机中是否存在VIVO插件服务
        try {
            pkManager.getPackageInfo("com.vivo.sdkplugin", PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Reuses DownloadActivity as a message screen: the text goes in the "url" field, with apkSize
     * 1 and downloadType 10086, the same as StartActivity.showTipError.
     */
    private void showTipError(String showTip) {
        JSONObject apkData = new JSONObject();
        try {
            apkData.put("url", showTip);
            apkData.put("apkSize", 1);
            apkData.put("downloadType",10086);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Intent intent = new Intent(activity,DownloadActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("apkData",apkData.toString());
        activity.startActivity(intent);
    }
}
