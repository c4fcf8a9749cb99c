/*
 * Process-wide singleton that groups launcher helpers: immersive mode, the settings dialog, the
 * storage-permission check, a resource version file, per-zip download progress, and the vivo
 * openID and missed-order state. NHBXApplication's handler fills missOrderList and sets missOrder,
 * which later callers read and reset. The file and preference helpers use the application Context,
 * so they work without an activity but need NHBXApplication created first.
 */
package com.evralia.vivo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;

import com.vivo.unionsdk.open.OrderResultInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Tools {
    private static Tools instance = null;
    private String vivoOpenID;
    private boolean missOrder = false;
    private final List<OrderResultInfo> missOrderList = new ArrayList<>();

    public static Tools getInstance() {
        if (instance == null) {
            instance = new Tools();
        }
        return instance;
    }

    public String SERVER_ADDRESS() {
        return StartActivity.SERVER_ADD;
    }

    /**
     * Hides the status and navigation bars (immersive full screen).
     */
    public void hideVirtualKeyboard(Activity activity) {
        // IMMERSIVE_STICKY lets a swipe show the bars briefly, after which they hide again without
        // another call.
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    public void changeBgShow(ImageView background, Activity activity) {
        // The activity argument is not used; the same drawable is always set.
        background.setImageResource(R.drawable.background);
    }

    public void showPermissionDialog(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle("权限申请")
                .setMessage("游戏需要该权限才能正常运行，请在设置中开启")
                .setPositiveButton("去设置", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The "package" URI opens this app's own details page in system settings;
                        // Cancel only closes the dialog.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", activity.getPackageName(), null));
                        activity.startActivity(intent);
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    //Android 11以下不需要所有文件访问权限
    public boolean isHaveManagePermission() {
        // The short-circuit means isExternalStorageManager, which exists from API 30, is never
        // called on older systems.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.R || Environment.isExternalStorageManager();
    }

    // 热更新资源的存放目录，以"/"结尾
    public String getPreloadPath(Activity activity) {
        return activity.getFilesDir().getAbsolutePath() + "/preload/";
    }

    private File versionFile() {
        return new File(NHBXApplication.getContext().getFilesDir(), "resVersion");
    }

    // 没有版本文件时写入基础资源版本"0"
    public void verifyVersionIsExits() {
        if (!versionFile().exists()) {
            writeVersionToFile("0");
        }
    }

    public String gerCurVersion() {
        try (FileInputStream in = new FileInputStream(versionFile())) {
            // trim drops surrounding whitespace such as a trailing newline. A missing or
            // unreadable file returns "error" instead of throwing, so callers compare against that
            // text.
            return StartActivity.getString(in).trim();
        } catch (IOException e) {
            return "error";
        }
    }

    public void writeVersionToFile(String version) {
        // FileOutputStream truncates, so the file holds only the latest version, e.g. "0" from
        // verifyVersionIsExits.
        try (FileOutputStream out = new FileOutputStream(versionFile())) {
            out.write(version.getBytes("UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private SharedPreferences downloadPrefs() {
        return NHBXApplication.getContext().getSharedPreferences("downloadProgress", Context.MODE_PRIVATE);
    }

    // 按zip包名记录下载进度，供断点续传使用
    public void saveDownloadResProgress(String zipName, long progress, long total, boolean finish) {
        JSONObject json = new JSONObject();
        try {
            json.put("finish", finish);
            json.put("fileProgress", progress);
            json.put("totalLength", total);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // There is one entry per zip name, so saving the same zip again replaces its record. E.g.
        // ("a.zip", 4096, 10240, false) stores finish false, fileProgress 4096 and totalLength
        // 10240 as JSON; apply writes asynchronously.
        downloadPrefs().edit().putString(zipName, json.toString()).apply();
    }

    public String getDownloadContent(String zipName) {
        // "error" marks a zip with no saved progress, and callers must test for it before parsing.
        return downloadPrefs().getString(zipName, "error");
    }

    public void setVivoOpenID(String openID) {
        // Held only in this field and never persisted.
        vivoOpenID = openID;
    }

    public String getVivoOpenID() {
        return vivoOpenID;
    }

    public boolean getMissOrder() {
        return missOrder;
    }

    public void setMissOrder(boolean missOrder) {
        this.missOrder = missOrder;
    }

    public List<OrderResultInfo> getMissOrderList() {
        // Returns the live list, not a copy, so callers change the shared list directly.
        return missOrderList;
    }
}
