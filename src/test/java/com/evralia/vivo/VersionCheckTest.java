package com.evralia.vivo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import gameengine.GameEngine;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;
import org.junit.Test;

public class VersionCheckTest extends AppTest {
    private static final String GAME_DIR = "preload/https/cdn.example/gong3/test/";

    private static File preloaded(StartActivity activity, String name) {
        return new File(activity.getFilesDir(), GAME_DIR + name);
    }

    @Test
    public void startClickStartsTheEngineAndChecksTheVersion() {
        StartActivity activity = startGame();
        assertTrue(logged("VivoUnionSDK", "init YOUR_VIVO_APP_ID"));
        assertEquals(View.GONE, activity.findViewById(R.id.start_button).getVisibility());
        assertTrue(logged("GameEngine", "start https://cdn.example/gong3/test/index.html preload="
                + activity.getFilesDir().getAbsolutePath() + "/preload/"));
        engine().gameStarted();
        assertEquals(View.GONE, activity.findViewById(R.id.background).getVisibility());

        // No res zips are served here, so version.php answers an empty object and the game is told
        // 0&0&0.
        waitForGame("checkAllLoaded 0&0&0");
        Map<String, String> judge = server.requests("/index.php/Login/judgeVersion").get(0);
        assertEquals("vivo", judge.get("platform"));
        // No apk/ file is served, so GameServer's judgeVersion answers ret 1 to the posted 52.
        assertEquals("52", judge.get("version"));
        waitReported("130", "0");
        assertEquals("0", Tools.getInstance().gerCurVersion());
    }

    @Test
    public void newerApkIsDownloadedAndHandedToTheInstaller() throws Exception {
        byte[] apk = new byte[300000];
        // A fixed seed keeps the payload the same every run; 300000 bytes rounds up to 1 in
        // GameServer's megabyte apk_size.
        new Random(1).nextBytes(apk);
        // 53 is above the posted 52, so judgeVersion answers ret 2 with this file's URL.
        serve("apk/53.apk", apk);
        StartActivity activity = startGame();

        DownloadActivity screen = openDownloadScreen(activity);
        Intent install = nextStarted(screen);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer intent must point at a file that holds exactly the served bytes.
        assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
        waitReported("130", "1");
    }

    @Test
    public void resourceListSkipsOldAndJumpedVersions() throws Exception {
        for (String version : new String[] {"1", "2", "3", "4", "5"}) {
            serve("res/" + version + ".zip", zip("a.txt", version));
        }
        // An empty file is enough, because GameServer only checks that it exists before adding
        // isJump 1 to version 3's entry.
        serve("res/3.isJump", new byte[0]);
        // Written before startGame so the check reads 2 as the local version. Versions 1 and 2 are
        // then not newer and 3 is jumped, which leaves 4 and 5: the game gets 1&2&2 and the step
        // 140 upload carries 2.
        Tools.getInstance().writeVersionToFile("2");
        startGame();
        waitForGame("checkAllLoaded 1&2&2");
        waitFor("step 140 / 1 with count 2", () -> server.requests("/index.php/Api/behaviour").stream()
                .anyMatch(upload -> upload.get("step").equals("140") && upload.get("extra").equals("2")));
    }

    @Test
    public void unreadableLocalVersionEndsTheCheckWithoutHotFix() throws Exception {
        serve("res/1.zip", zip("a.txt", "1"));
        // A folder sits at the resVersion path before start-up, so that path can't be read as a
        // file; the check still ends with 0&1&1 and no hot fix.
        new File(app().getFilesDir(), "resVersion").mkdirs();
        startGame();
        waitForGame("checkAllLoaded 0&1&1");
    }

    @Test
    public void hotFixUnpacksEachZipThenRestartsTheEngine() throws Exception {
        // The ../outside.txt entry climbs out of the target folder; the test later expects no such
        // file to exist.
        serve("res/1.zip", zip("index.js", "one", "../outside.txt", "escape"));
        serve("res/2.zip", zip("index.js", "two", "img/a.png", "png"));
        StartActivity activity = startGame();
        // The first engine is kept so its received messages can still be read after the app
        // replaces it.
        GameEngine first = engine();
        first.gameStarted();
        waitForGame("checkAllLoaded 1&2&2");

        first.request("update", "");
        waitFor("the engine to restart", () -> engine() != first);

        List<String> received = first.received();
        // The first unziping must directly follow a hotfixProcess starting 100&1&, and a later
        // unziping must follow for the second zip.
        int unzip = received.indexOf("unziping ");
        assertTrue(received.get(unzip - 1).startsWith("hotfixProcess 100&1&"));
        assertTrue(received.lastIndexOf("unziping ") > unzip);
        assertEquals("updateEnd ", received.get(received.size() - 1));
        // Zip 2 is unpacked after zip 1, so its index.js text two must be the one left.
        assertEquals("two", new String(Files.readAllBytes(preloaded(activity, "index.js").toPath())));
        assertTrue(preloaded(activity, "img/a.png").exists());
        assertFalse(preloaded(activity, "../outside.txt").exists());
        assertFalse(preloaded(activity, "1.zip").exists() || preloaded(activity, "2.zip").exists());
        assertEquals("2", Tools.getInstance().gerCurVersion());
        assertTrue(logged("GameEngine", "exit"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.background).getVisibility());
    }

    @Test
    public void stalledDownloadStopsAndResumesFromItsProgress() throws Exception {
        byte[] random = new byte[300000];
        new Random(2).nextBytes(random);
        // Base64 of random bytes barely compresses, so the zip stays well above the 100000-byte
        // pause point.
        String big = Base64.getEncoder().encodeToString(random);
        byte[] zip = zip("big.bin", big);
        serve("res/1.zip", zip);
        StartActivity activity = startGame();
        waitForGame("checkAllLoaded 1&1&1");
        // Only sendFile honours the pause, so the next file served, 1.zip, stops after 100000
        // bytes while JSON answers go on.
        server.pauseAt(100000);

        engine().request("update", "");
        waitForGame("gameOperationCb 202&103");
        server.resumeFiles();
        waitForGame("gameOperationCb 202&101");
        // The saved progress must lie between the pause offset and the full size, so that the
        // second update can resume from it.
        long progress = new JSONObject(Tools.getInstance().getDownloadContent("1.zip")).getLong("fileProgress");
        assertTrue(progress >= 100000 && progress < zip.length);

        engine().request("update", "");
        waitForGame("updateEnd ");
        List<Map<String, String>> downloads = server.requests("/res/1.zip");
        // The retry asks from the saved offset up to zip.length. That is one past the last byte,
        // so GameServer clamps the end to length - 1.
        assertEquals("bytes=" + progress + "-" + zip.length, downloads.get(1).get("Range"));
        assertEquals(big, new String(Files.readAllBytes(preloaded(activity, "big.bin").toPath()), "UTF-8"));
    }

    @Test
    public void downloadThatGetsNoDataFailsAfterTheReadTimeout() throws Exception {
        serve("res/1.zip", zip("a.txt", "1"));
        startGame();
        waitForGame("checkAllLoaded 1&1&1");
        // The pause at 0 is never resumed: headers go out, then the server holds for up to 60
        // seconds. The app's own timeout must end the download with 202&101.
        server.pauseAt(0);

        engine().request("update", "");
        waitForGame("gameOperationCb 202&101");
    }

    @Test
    public void brokenZipAndMissingFileAreReportedToTheGame() throws Exception {
        byte[] zip = zip("index.js", "a long enough text to be cut in the middle of its entry");
        // Only 50 bytes are served, which cuts the zip before its entry's data ends, so unpacking
        // fails with 201&104.
        File served = serve("res/1.zip", Arrays.copyOf(zip, 50));
        startGame();
        waitForGame("checkAllLoaded 1&1&1");

        engine().request("update", "");
        waitForGame("gameOperationCb 201&104");

        // With the file gone, GameServer answers 404, which the game must see as 202&101.
        served.delete();
        engine().request("update", "");
        waitForGame("gameOperationCb 202&101");
    }

    @Test
    public void versionCheckErrorsOpenTheTipScreen() throws Exception {
        // Each row holds five values: the path to override, the body to answer with (null gives
        // status 500), the text the tip screen must show, and the step and value of the expected
        // upload (null when no upload is checked).
        String[][] cases = {
                {"/index.php/Login/judgeVersion", "not json", "JSONException", null, null},
                {"/index.php/Login/judgeVersion", "{\"ret\":\"x\"}", "judgeVersion json error", "130", "-1"},
                {"/index.php/Login/judgeVersion", null, " checkVersion Error: com.android.volley.ServerError", "130", "-2"},
                {"/version.php", null, Language.conn_server_fail, "140", "-1"},
                {"/version.php", "not json", "JSONException", null, null},
                {"/version.php", "{\"1.5\":{}}", "version json error", null, null},
        };
        for (String[] c : cases) {
            // tearDown and setUp run between rows, so each start-up is checked on its own, with
            // only that row's override.
            tearDown();
            setUp();
            server.answer(c[0], c[1]);
            assertEquals(c[2], tipScreenText(startGame()));
            if (c[3] != null) {
                waitReported(c[3], c[4]);
            }
        }
    }
}
