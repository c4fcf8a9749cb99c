/*
 * Tests the login flow. Each test starts the game with a vivo account set on VivoUnionSDK and lets
 * the game send "login". It then checks the requests the server received, the behaviour steps,
 * toasts and screens, and the messages sent back to the game.
 */
package com.evralia.vivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.vivo.unionsdk.open.OrderResultInfo;
import com.vivo.unionsdk.open.VivoUnionSDK;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTest {
    private static final String LOGIN = "/index.php/Login/platform_login";

    /** Starts the game, then sends the game's login request with this vivo account. */
    private static StartActivity startAndLogin(String openId2, String authtoken) {
        VivoUnionSDK.setAccount("vivo-open-id", openId2, authtoken);
        StartActivity activity = startGame();
        // An empty server folder means no update, so the version check ends in "checkAllLoaded
        // 0&0&0"; login is sent only after it.
        waitForGame("checkAllLoaded 0&0&0");
        engine().request("login", "");
        return activity;
    }

    private static long count(String message) {
        // Counts exact matches only, so repeated messages can be compared, e.g. two "preStart "
        // after two logins.
        return engine().received().stream().filter(message::equals).count();
    }

    private static void settle() throws InterruptedException {
        // The sleep lets worker threads finish any request, then idling runs their callbacks, so a
        // check afterwards also proves what did not happen.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void loginExchangesTheVivoAccountForAGameAccount() throws Exception {
        VivoUnionSDK.setChannelInfo("channel-7");
        startAndLogin("player-openid", "token-1");
        waitForGame("preStart ");
        assertTrue(logged("TapDB", "init YOUR_TAPDB_APP_ID channel=vivo version=0"));
        assertTrue(logged("JPushInterface", "init com.evralia.vivo"));
        waitReported("230", "0");
        waitReported("230", "1");
        waitReported("310", "1");
        Map<String, String> login = server.requests(LOGIN).get(0);
        assertEquals("11", login.get("platform_id"));
        JSONObject query = new JSONObject(login.get("query"));
        assertEquals("token-1", query.getString("authtoken"));
        assertEquals(1, query.getInt("is_new"));
        waitFor("the channel info", () -> server.requests("/index.php/Api/query").size() == 1);
        Map<String, String> channel = server.requests("/index.php/Api/query").get(0);
        assertEquals("player-openid", channel.get("openid"));
        assertEquals("channel-7", channel.get("channelInfo"));

        // A second login must answer with preStart again but leave the channel query at one
        // request.
        engine().request("login", "");
        waitFor("the second login", () -> count("preStart ") == 2);
        settle();
        assertEquals(1, server.requests("/index.php/Api/query").size());
        // At least one 230 upload must carry the mid 10001 learned from the login.
        assertTrue(server.requests("/index.php/Api/behaviour").stream()
                .anyMatch(upload -> upload.get("step").equals("230") && upload.get("mid").equals("10001")));
    }

    @Test
    public void shortOpenIdIsRejectedAndTheGuideStaysAway() throws Exception {
        // "x" is rejected before any login request is made.
        StartActivity activity = startAndLogin("x", "token-1");
        waitReported("230", "-1");
        assertEquals(Language.openID_Exception, ShadowToast.getTextOfLatestToast());
        // The 5.5 s wait gives any delayed screen time to start before the test checks that none
        // did.
        Thread.sleep(5500);
        settle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(server.requests(LOGIN).isEmpty());
    }

    @Test
    public void serverRefusalAndBadAnswerAreReported() throws Exception {
        // With an empty authtoken the server refuses the login. This is reported as step 310 state
        // -1, with the server's reason in the toast.
        startAndLogin("player-openid", "");
        waitReported("310", "-1");
        assertEquals(" login fail : authtoken is empty", ShadowToast.getTextOfLatestToast());

        // The server now answers "busy", which is reported as 310 / -2.
        server.answer(LOGIN, "busy");
        engine().request("login", "");
        waitReported("310", "-2");
        assertEquals(" login fail : busy", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void silentVivoLoginGuidesToThePlugin() throws Exception {
        // Served at the path the download screen fetches; the install intent's file name must
        // match its last segment.
        serve("test/apk/vivoPlugin/vivounionapk_v5.7.4.0.apk", new byte[] {1, 2, 3});
        // With no account the vivo login stays silent, which sends the player to the download
        // screen for the plugin.
        VivoUnionSDK.setAccount(null, null, null);
        StartActivity activity = startGame();
        waitForGame("checkAllLoaded 0&0&0");
        engine().request("login", "");
        Intent install = nextStarted(openDownloadScreen(activity));
        assertTrue(install.getData().getPath().endsWith("/vivounionapk_v5.7.4.0.apk"));

        PackageInfo plugin = new PackageInfo();
        plugin.packageName = "com.vivo.sdkplugin";
        // Once the package is installed, the plugin is no longer downloaded, and the tip screen
        // shows pluginTips instead.
        shadowOf(activity.getPackageManager()).installPackage(plugin);
        engine().request("login", "");
        assertEquals(Language.pluginTips, tipScreenText(activity));
    }

    @Test
    public void backKeyAsksTheVivoExitDialogOnlyInGame() {
        StartActivity activity = startAndLogin("player-openid", "token-1");
        // Before preStart the key is consumed, but no dialog appears.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertNull(ShadowAlertDialog.getLatestDialog());

        waitForGame("preStart ");
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        AlertDialog exit = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        View decor = activity.getWindow().getDecorView();
        // Clearing the flags first proves that the negative button applies immersive mode again.
        decor.setSystemUiVisibility(0);
        exit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void missedOrdersAreCheckedOnceInGame() {
        VivoUnionSDK.setAccount("vivo-open-id", "player-openid", "token-1");
        startGame();
        // The orders are queued after start and before login. Right after preStart the game must
        // get one checkOrder per order, in queue order, and the flag must be cleared.
        VivoUnionSDK.addMissOrder(new OrderResultInfo("cp-1"));
        VivoUnionSDK.addMissOrder(new OrderResultInfo("cp-2"));
        waitForGame("checkAllLoaded 0&0&0");
        engine().request("login", "");
        waitForGame("checkOrder true&cp-2");
        List<String> received = engine().received();
        int preStart = received.indexOf("preStart ");
        assertEquals(List.of("checkOrder true&cp-1", "checkOrder true&cp-2"), received.subList(preStart + 1, preStart + 3));
        assertFalse(Tools.getInstance().getMissOrder());
    }

    @Test
    public void pauseAndResumeReachTheEngineAndTapDb() {
        consent();
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();
        controller.get().findViewById(R.id.start_button).performClick();
        controller.pause();
        assertTrue(logged("GameEngine", "pause"));
        // Clearing first ensures the resume lines come from controller.resume and not from setup.
        ShadowLog.clear();
        controller.resume();
        assertTrue(logged("GameEngine", "resume"));
        assertTrue(logged("TapDB", "onResume StartActivity"));

        // Each static TapDbUtil setter must log one line with its value.
        TapDbUtil.setUser("u1");
        TapDbUtil.setName("n1");
        TapDbUtil.setLevel(3);
        TapDbUtil.setServer("s1");
        for (String call : new String[] {"setUser u1", "setName n1", "setLevel 3", "setServer s1"}) {
            assertTrue(call, logged("TapDB", call));
        }
    }
}
