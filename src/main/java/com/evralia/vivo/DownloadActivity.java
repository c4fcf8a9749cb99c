/*
 * Shows one text screen that either displays a message from the "apkData" extra or downloads an
 * APK and hands it to the system installer. onCreate picks the path. downloadApk streams the file
 * on a worker thread, and its text updates and the install start are posted back to the main
 * thread through showText and install.
 */
package com.evralia.vivo;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads "apkData" (url, apkSize in MB, downloadType). Type 10086 only shows the text carried in
 * url; the other types (1: game update, 2: vivo plugin) download the APK and start the installer.
 */
public class DownloadActivity extends Activity {
    private StorkeTextView tipText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download);
        tipText = findViewById(R.id.tip_text);
        try {
            // Malformed or incomplete JSON is only logged, which leaves the layout's own text and
            // starts no download.
            JSONObject apkData = new JSONObject(getIntent().getStringExtra("apkData"));
            String url = apkData.getString("url");
            if (apkData.getInt("downloadType") == 10086) {
                tipText.setText(url);
                return;
            }
            downloadApk(url, apkData.getString("apkSize"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Views may only change on the main thread, so the worker's updates are posted here.
     */
    private void showText(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tipText.setText(text);
            }
        });
    }

    private void downloadApk(final String apkUrl, final String apkSize) {
        // Names the file after the url's last segment, e.g. ".../vivoPlugin/a.apk" becomes "a.apk"
        // in the external files directory; without any '/' the whole url is used.
        final File apk = new File(getExternalFilesDir(null), apkUrl.substring(apkUrl.lastIndexOf('/') + 1));
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(apkUrl).openConnection();
                    conn.setConnectTimeout(10000);
                    // Non-200 answers become an IOException, so they end in the same failure text
                    // as a network error.
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new IOException("HTTP " + conn.getResponseCode());
                    }
                    try (InputStream in = conn.getInputStream(); FileOutputStream out = new FileOutputStream(apk)) {
                        byte[] buffer = new byte[4096];
                        long done = 0;
                        int len;
                        while ((len = in.read(buffer)) != -1) {
                            out.write(buffer, 0, len);
                            done += len;
                            // Bytes become megabytes with one decimal, e.g. 3,145,728 gives 3.0,
                            // while apkSize is printed as received.
                            showText(String.format("正在下载 %.1fM / %sM", done / 1048576f, apkSize));
                        }
                    }
                    conn.disconnect();
                    // Runs only after both streams are closed, so the installer gets the complete
                    // file.
                    install(apk);
                } catch (IOException e) {
                    e.printStackTrace();
                    showText(Language.conn_server_fail);
                }
            }
        }).start();
    }

    private void install(final File apk) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
    }
}
