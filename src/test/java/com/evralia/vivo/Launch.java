/*
 * A single test that plays a whole session and prints all logs. It waits on the game's own
 * messages instead of asserting results, so it ends once the game gets preStart, or fails after a
 * 20 s wait.
 */
package com.evralia.vivo;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import com.vivo.unionsdk.open.VivoUnionSDK;

import gameengine.GameEngine;
import gameserver.GameServer;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The README's start command: the app in its host, Robolectric, against the game's server stand-in
 * serving -Dgame.folder (else an empty folder). It plays the player and the game: agree, start,
 * update when the server has resource zips, log in with a vivo account. Every log line is printed.
 */
public class Launch extends AppTest {
    private static String firstMessage(String name) {
        // Returns the first received message that starts with name, or null. So "checkAllLoaded 1"
        // matches "checkAllLoaded 1&..." and means an update is needed.
        for (String message : engine().received()) {
            if (message.startsWith(name)) {
                return message;
            }
        }
        return null;
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        String folder = System.getProperty("game.folder");
        if (folder != null) {
            // Stops the server that setUp started on the empty folder before starting one on the
            // given folder.
            tearDown();
            server = GameServer.start(new File(folder));
        }
        VivoUnionSDK.setAccount("vivo-open-id", "player-openid", "player-token");
        StartActivity activity = launch();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).findViewById(R.id.agree).performClick();
        activity.findViewById(R.id.start_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        engine().gameStarted();
        waitFor("the version check", () -> firstMessage("checkAllLoaded") != null);
        if (firstMessage("checkAllLoaded 1") != null) {
            GameEngine loading = engine();
            loading.request("update", "");
            // The update ends with a new engine, so the test waits for engine() to change and then
            // tells the new engine that the game started.
            waitFor("the update", () -> engine() != loading);
            engine().gameStarted();
        }
        engine().request("login", "");
        waitFor("the login", () -> firstMessage("preStart") != null);
        System.out.println("The game got: " + engine().received());
    }
}
