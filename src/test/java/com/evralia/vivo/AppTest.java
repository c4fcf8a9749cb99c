/*
 * Base for the Robolectric tests. Before each test it clears the app's singletons, resets the vivo
 * account and channel info, and starts a GameServer on a fresh temporary folder, which tearDown
 * stops. The helpers play the player (consent, launch, start), wait on the main looper for game
 * messages, behaviour uploads and started screens, and prepare files and zips for the server to
 * hand out.
 */
package com.evralia.vivo;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.vivo.unionsdk.open.VivoUnionSDK;

import gameengine.GameEngine;
import gameserver.GameServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Starts each test on a new game server stand-in, with the app's singletons cleared. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    @Rule
    public TemporaryFolder serverFolder = new TemporaryFolder();
    protected GameServer server;

    @Before
    public void setUp() throws Exception {
        // Nulls only static fields whose type is the class itself, which are the lazily created
        // singletons. Each test therefore builds them anew and gets none of an earlier test's
        // state, while other statics stay as they are.
        for (Class<?> type : new Class<?>[] {StartActivity.class, HotFixTools.class, SDKTools.class, Tools.class, UserBehaviourTools.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        VivoUnionSDK.setAccount(null, null, null);
        VivoUnionSDK.setChannelInfo(null);
        // Each test gets its own empty folder from the TemporaryFolder rule, so files served by
        // one test are gone in the next.
        server = GameServer.start(serverFolder.getRoot());
        // Gives external storage a directory, so getExternalFilesDir(null), where DownloadActivity
        // saves APKs, has somewhere to point.
        ShadowEnvironment.addExternalDir("sdcard");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    protected static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds, for 20 s at most. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            // Work that worker threads post, such as Volley replies and download updates, runs
            // only when the test idles the main looper, so polling alone would never see it. The
            // 10 ms sleep lets those threads progress.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static void consent() {
        // commit writes synchronously, so the value is stored before launch reads it.
        app().getSharedPreferences("userAgreementResult", Context.MODE_PRIVATE).edit()
                .putBoolean("userAgreementResult", true).commit();
    }

    protected static StartActivity launch() {
        return Robolectric.buildActivity(StartActivity.class).setup().get();
    }

    /** A start after consent, and a click on the start button. */
    protected static StartActivity startGame() {
        consent();
        StartActivity activity = launch();
        activity.findViewById(R.id.start_button).performClick();
        // Runs what the click posted to the main looper before the caller continues.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    protected static GameEngine engine() {
        return GameEngine.current();
    }

    protected static void waitForGame(String message) {
        // Matches whole messages, e.g. "preStart " with its trailing space, not prefixes.
        waitFor("the game to get " + message, () -> engine().received().contains(message));
    }

    protected boolean reported(String step, String state) {
        for (Map<String, String> upload : server.requests("/index.php/Api/behaviour")) {
            if (upload.get("step").equals(step) && upload.get("state").equals(state)) {
                return true;
            }
        }
        return false;
    }

    protected void waitReported(String step, String state) {
        waitFor("step " + step + " / " + state, () -> reported(step, state));
    }

    protected static boolean logged(String tag, String message) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.equals(message));
    }

    /** The next screen that activity starts. */
    protected static Intent nextStarted(Activity activity) {
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so each call yields the next one;
        // the one-element array carries it out of the lambda.
        waitFor("a screen to start", () -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    protected static DownloadActivity openDownloadScreen(Activity from) {
        // Building with the started intent passes its extras, such as apkData, to
        // DownloadActivity.
        return Robolectric.buildActivity(DownloadActivity.class, nextStarted(from)).setup().get();
    }

    protected static String tipScreenText(Activity from) {
        return ((TextView) openDownloadScreen(from).findViewById(R.id.tip_text)).getText().toString();
    }

    protected File serve(String path, byte[] content) throws IOException {
        File file = new File(serverFolder.getRoot(), path);
        // The path is relative to the server folder, e.g. "test/apk/vivoPlugin/x.apk"; missing
        // directories are created first.
        file.getParentFile().mkdirs();
        return Files.write(file.toPath(), content).toFile();
    }

    /** A zip of entry names and their texts. */
    protected static byte[] zip(String... namesAndTexts) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // Arguments alternate name and text, e.g. zip("a.txt", "hi", "b/c.txt", "yo") gives
            // two entries.
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
                zip.write(namesAndTexts[i + 1].getBytes("UTF-8"));
            }
        }
        // Read only after the try block has closed the stream, which writes the zip's central
        // directory; bytes taken earlier would be incomplete.
        return bytes.toByteArray();
    }
}
