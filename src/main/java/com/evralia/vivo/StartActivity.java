/*
 * Launch activity that puts the game behind privacy consent and a network check, then starts the
 * engine and passes engine events on to it. onCreate rejects a second live instance, builds the
 * layout, and then either applies consent saved in SharedPreferences or shows a dialog that cannot
 * be cancelled, where the user must agree or disagree. With consent and a network, the start
 * button appears. A click initialises the vivo SDK through the application, creates the
 * GameController and starts the version check. Most public methods forward hot-fix progress, login
 * and order events to gameController, which stays null until that click; the static helpers reach
 * this activity through selfInstance.
 */
package com.evralia.vivo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.vivo.unionsdk.open.OrderResultInfo;
import com.vivo.unionsdk.open.VivoExitCallback;
import com.vivo.unionsdk.open.VivoUnionSDK;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class StartActivity extends Activity {
    private Context context;

    /**
     * Set in onCreate and cleared in onDestroy only by its own instance. goToGame, destroySelf and
     * the static getters dereference it, so they need a live activity.
     */
    private static StartActivity selfInstance = null;
    public static final int A_2_G_ShowError = 201;
    public static final int A_2_G_ShowException = 202;
    /**
     * initData creates these lists empty; getVersionList and getZipDownList return the same list
     * objects, not copies.
     */
    public ArrayList<String > versionList;
    public ArrayList<String > zipDownloadList;
    public ArrayList<String > zipSizeList;
    public int  curDownloadIdx = 0;
    public static final String SERVER_ADD = "https://api.game.example";
    public static final String LOG_TAG = "WSNBB";

    private final String CHANNEL_NAME = "vivo";
    /**
     * Set to true only when no saved consent is found.
     */
    private boolean isFirst=false;//是否首次启动（尚未同意隐私协议）

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(LOG_TAG," Start oncreate ");
        // A different live instance means this one is a duplicate: it finishes at once and skips
        // all setup. The same instance passes through.
        if(selfInstance!=null&&!selfInstance.equals(this)){
            Log.d(LOG_TAG,"Warning!Reduplicate game activity was detected.Activity will finish immediately.");
            finish();
            return ;
        }
        selfInstance = this;
        context = this;
        Tools.getInstance().hideVirtualKeyboard(selfInstance);
        initLayer();
        initData();
        // Order matters: initLayer must assign startButton before alertUserAgreement, because
        // saved consent goes straight to goToGame, which makes the button visible.
        alertUserAgreement();
    }
        private Button startButton;
        private void initLayer() {
        setContentView(R.layout.activity_start);

        ImageView background = findViewById(R.id.background);
        Tools.getInstance().changeBgShow(background,this);

        startButton = findViewById(R.id.start_button);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startClick();
            }
        });
    }

    private void initData() {
        versionList = new ArrayList<>();
        zipDownloadList = new ArrayList<>();
        zipSizeList = new ArrayList<>();
    }

    /**
     * Consent is saved under the key "userAgreementResult" in a private prefs file of the same
     * name; the default of false makes a first launch show the dialog.
     */
    private void alertUserAgreement() {
        //1. 获取sharedPreferences
        SharedPreferences sp = getSharedPreferences("userAgreementResult",
                MODE_PRIVATE);
        //2. 获取sp是否保留数据
        boolean agreed = sp.getBoolean("userAgreementResult",false);
        if (agreed){
            VivoUnionSDK.onPrivacyAgreed(selfInstance);
            goToGame();
            return;
        }

        isFirst = true;
        showPrivacy();
    }

    private AlertDialog dialog;
    /**
     * The dialog is sized from the display after show(). For example, a 1080×2340 screen gives a
     * 864×1170 dialog (4/5 of the width, 1/2 of the height). Because it cannot be cancelled, only
     * the agree or disagree handlers close it.
     */
    public void showPrivacy(){
        String privacy = readAsset("privacy.txt");

        View inflate = LayoutInflater.from(this).inflate(R.layout.privacy, null);
        TextView title = inflate.findViewById(R.id.tv_title);
        title.setText("隐私政策授权提示");
        TextView tv_content = inflate.findViewById(R.id.tv_content);
        tv_content.setText(privacy);

        dialog = new AlertDialog.Builder(this)
                .setView(inflate)
                .show();

        //设置弹框的额宽度和高度
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        layoutParams.width = metrics.widthPixels * 4/5;
        layoutParams.height = metrics.heightPixels *1/2;
        dialog.setCancelable(false);
        dialog.getWindow().setAttributes(layoutParams);
    }

    /**
     * Records step 120 with result 1, then saves consent with apply() (asynchronous). It then
     * dismisses the dialog and takes the same path as saved consent: onPrivacyAgreed followed by
     * goToGame.
     */
    public void onClickAgree(View view) {
        SharedPreferences sp = getSharedPreferences("userAgreementResult",
                MODE_PRIVATE);

        UserBehaviourTools.getInstance().checkDeviceExist();

        UserBehaviourTools.getInstance().uploadBehaviour("120",1,"");
        //3. 实例化SharedPreferences.Editor对象
        SharedPreferences.Editor edit = sp.edit();
        //4. 存储
        edit.putBoolean("userAgreementResult", true);
        //以提交异步方式提交，没有返回值
        edit.apply();
        //关闭弹框
        dialog.dismiss();

        VivoUnionSDK.onPrivacyAgreed(selfInstance);
        goToGame();
    }

    // 读取assets目录下的文件
    public String readAsset(String fileName) {
        // Stays null if opening or reading the asset throws an IOException.
        String contents = null;
        InputStream is = null;
        try {
            is = getAssets().open(fileName);
            contents = getString(is);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return contents;
    }

    /**
     * Reads UTF-8 line by line and ends every line with "\n". For example, "a\r\nb" becomes
     * "a\nb\n", and an empty stream gives "".
     */
    public static String getString(InputStream inputStream) {
        InputStreamReader inputStreamReader = null;
        try {
            inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        BufferedReader reader = new BufferedReader(inputStreamReader);
        StringBuffer sb = new StringBuffer("");
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line);
                sb.append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * Records step 120 with result -2 and exits the app through the application.
     */
    public void onClickDisagree(View view) {
        UserBehaviourTools.getInstance().uploadBehaviour("120",-2,"");
        NHBXApplication.appExit();
    }
    /**
     * Called from SDKTools during SDK setup, using the context saved in onCreate.
     */
    public void initTapDb(){
        TapDbUtil.init(context);
    }

    //判断网络是否可用
    private boolean isNetworkConnected(Context context) {
        if (context != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (mNetworkInfo != null) {
                return mNetworkInfo.isAvailable();
            }
        }
        return false;
    }

    /**
     * Shows the text in DownloadActivity, using downloadType 10086 and the message in the "url"
     * field.
     */
    public void showTipError(String showTip) {
        JSONObject apkData = new JSONObject();
        try {
            apkData.put("url", showTip);
            apkData.put("apkSize", 1);
            apkData.put("downloadType",10086);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Intent intent = new Intent(this,DownloadActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("apkData",apkData.toString());
        startActivity(intent);
    }

    public void showTips(final String content) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(StartActivity.this,content,Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Opens DownloadActivity with downloadType 1, passing the size string as it was given.
     */
    public void apkUpdate(String url, String size) {
        JSONObject apkData = new JSONObject();
        try {
            apkData.put("url", url);
            apkData.put("apkSize", size);
            apkData.put("downloadType",1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Intent intent = new Intent(this,DownloadActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("apkData",apkData.toString());
        startActivity(intent);
    }

    /**
     * Static, and works on selfInstance. Without a network it shows a tip and the start button
     * stays hidden, so the game cannot start from this path.
     */
    public static void goToGame() {
        if(!selfInstance.isNetworkConnected(selfInstance.context)) {
            selfInstance.showTipError("陛下,您似乎没有可用的网路哦,重新启动后.开始游戏吧~~");
            return;
        }
        Log.d("wsnbb","goToGame");
        selfInstance.showStartButton();
    }
    private void showStartButton(){
        startButton.setVisibility(View.VISIBLE);
    }

    private void initVivoSdk(){
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((NHBXApplication)getApplication()).initViVoSDK();
            }
        });
    }
    /**
     * runOnUiThread runs at once when called from the UI thread, so this runs in order: SDK init,
     * hide the button, launch the engine.
     */
    private void startClick(){
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                initVivoSdk();
                startButton.setVisibility(View.GONE);
                launchEngine();
            }
        });

    }

    /**
     * From here on gameController is non-null, which the forwarding methods below and enterGame
     * depend on.
     */
    private void launchEngine() {
        gameController = new GameController();
        gameController.initEngine(this);
        Tools.getInstance().hideVirtualKeyboard(StartActivity.this);
        HotFixTools.getInstance().checkAllVersion(this);
    }

    private GameController gameController = null;
    /**
     * Shows the background again, then shuts down the current engine and initialises it again on
     * the same controller.
     */
    public void launchRealEngine() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setBackgroundVisible(true);
                gameController.exitGame();
                gameController.initEngine(StartActivity.this);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1001 only logs whether all-files access is now granted
        // (Environment.isExternalStorageManager).
        if (requestCode == 1001) {
            //Android 11判断是否需要所有文件访问权限
            Log.d("MainActivity", "访问所有文件权限 ：  " + Environment.isExternalStorageManager());

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After an exit without killing the process, the next launch must not be taken for a duplicate.
        if (selfInstance == this) {
            selfInstance = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every denied permission opens Tools' permission dialog, whether or not a rationale
        // should be shown; after the loop, the start button is shown whatever the results.
        for(int i = 0, len = grantResults.length; i < len; i++) {
            if(grantResults[i]!= PackageManager.PERMISSION_GRANTED) {
                boolean showRequestPermission = ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i]);

                if(showRequestPermission) {
                    Tools.getInstance().showPermissionDialog(this);
                } else {
                    Tools.getInstance().showPermissionDialog(this);
                }
            }
        }

        showStartButton();
    }

    /**
     * Runs only while Tools reports missed orders. It passes each order's CP order number to
     * checkOrder(true, …), then clears the flag, so a second call does nothing until the flag is
     * set again.
     */
    public void handlerMissOrder() {
        if(Tools.getInstance().getMissOrder()){//获取的缺失订单
            List<OrderResultInfo> missOrderList =Tools.getInstance().getMissOrderList();//获取缺失的订单列表
            for (int j = 0; j <missOrderList.size() ; j++) {
                OrderResultInfo orderResultInfo=missOrderList.get(j);
                String orderNumber = orderResultInfo.getCpOrderNumber();//获取订单号
                selfInstance.gameController.checkOrder(true,orderNumber);
            }
            Tools.getInstance().setMissOrder(false);
        }
    }

    public void setBackgroundVisible(boolean visible) {
        ImageView background = findViewById(R.id.background);
        background.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void checkUpdateFinfish() {
        gameController.checkAllLoaded();
    }

    /**
     * Packs both values into one string; for example, (1, "ok") is sent as "1&ok".
     */
    public void gameShowTip(int yesno, String tip) {
        gameController.gameOperationCb(yesno + "&" + tip);
    }

    public void noticeGameDownPro(int percent, int zipIndex, long nowsize, long tosize, String speed) {
        gameController.hotfixProcess(percent,zipIndex,nowsize,tosize,speed);
    }

    public void setUserInfo(String mid) {
        gameController.setUserInfo(mid);
    }

    public void showLogin() {
        gameController.showLogin();
    }

    public void updateEnd() {
        gameController.updateEnd();
    }

    public void unziping() {gameController.unziping();}

    private boolean hotFixed = false;
    public boolean isHotFixed() {
        return hotFixed;
    }

    /**
     * Static; it needs selfInstance to be non-null.
     */
    public static void destroySelf() {
        selfInstance.finish();
    }

    public static List<String> getVersionList(){
        return selfInstance.versionList;
    }
    public static List<String> getZipDownList(){
        return selfInstance.zipDownloadList;
    }
    public static  int getCurVersionIdx(){
        return selfInstance.curDownloadIdx;
    }


    @Override
    protected void onPause() {
        Log.d(LOG_TAG, "onPause");
        super.onPause();
        // The engine exists only after the start button is clicked, hence the null check here and
        // in onResume.
        if (gameController != null) {
            gameController.Pause();
        }
    }

    @Override
    protected void onStop() {
        Log.d(LOG_TAG, "onStop");
        super.onStop();
    }

    @Override
    protected void onRestart() {
        Log.d(LOG_TAG, "onRestart");
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Tools.getInstance().hideVirtualKeyboard(this);
        if (gameController != null) {
            gameController.Resume();
        }

        // Resume tracking for TapDB, then Tools' manage-permission check; both run on every
        // resume, whether or not the engine exists.
        TapDbUtil.gameResume(this);
        Tools.getInstance().isHaveManagePermission();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            Tools.getInstance().hideVirtualKeyboard(this);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is swallowed (returns true) until the engine exists and reports entering the game.
        // After that it opens the vivo exit dialog: confirm exits the app and the JVM, and cancel
        // only hides the system keys again.
        if (keyCode == KeyEvent.KEYCODE_BACK ) {
            if (gameController == null || !gameController.isEnterGame()) {
                return true;
            }
            VivoUnionSDK.exit(selfInstance, new VivoExitCallback() {
                @Override
                public void onExitCancel() {
                    Tools.getInstance().hideVirtualKeyboard(selfInstance);
                }

                @Override
                public void onExitConfirm() {
                    NHBXApplication.appExit();
                    System.exit(0);
                }
            });
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Called from SDKTools during setup; vivoLogin runs on a new thread, not the UI thread.
     */
    public void sdkLogin() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                SDKTools.getInstance().vivoLogin();
            }
        }).start();
    }

    /**
     * Called by SDKTools on the UI thread after the server returns ret 1. It saves the member id
     * before preStart and needs gameController to be set.
     */
    public void enterGame() {
        UserBehaviourTools.getInstance().saveMid(SDKTools.getInstance().memberID());

        gameController.preStart();
        Tools.getInstance().hideVirtualKeyboard(this);
    }
}
