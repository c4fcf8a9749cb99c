/*
 * Tests the start screen. It covers the privacy dialog and what agreeing or refusing stores,
 * skipping the dialog after consent, surviving recreation, the no-network tip screen, the
 * permission dialog, and the outline drawn behind the tip text.
 */
package com.evralia.vivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class StartScreenTest extends AppTest {
    private static boolean agreementStored() {
        // Reads the same preference file and key that consent() writes; false when absent.
        return app().getSharedPreferences("userAgreementResult", Context.MODE_PRIVATE).getBoolean("userAgreementResult", false);
    }

    private static AlertDialog privacyDialog() {
        // The latest dialog must be showing and carry the privacy title, or the calling test fails
        // here.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("隐私政策授权提示", ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
        return dialog;
    }

    @Test
    public void firstStartAgreeStoresConsentAndShowsStartButton() {
        StartActivity activity = launch();
        assertNotNull(((ImageView) activity.findViewById(R.id.background)).getDrawable());
        AlertDialog dialog = privacyDialog();
        assertTrue(((TextView) dialog.findViewById(R.id.tv_content)).getText().toString().startsWith("欢迎来到游戏！\n"));
        View startButton = activity.findViewById(R.id.start_button);
        // The start button stays hidden until the player agrees.
        assertEquals(View.GONE, startButton.getVisibility());

        dialog.findViewById(R.id.agree).performClick();

        assertFalse(dialog.isShowing());
        assertTrue(agreementStored());
        // Agreeing also creates the device id through UserBehaviourTools and tells the vivo SDK,
        // then reports step 120 / 1.
        assertTrue(app().getSharedPreferences("userBehaviour", Context.MODE_PRIVATE).contains("device_id"));
        assertTrue(logged("VivoUnionSDK", "onPrivacyAgreed"));
        assertEquals(View.VISIBLE, startButton.getVisibility());
        waitReported("120", "1");
    }

    @Test
    public void disagreeEndsTheAppWithoutStoringAndAsksAgainNextStart() {
        StartActivity activity = launch();
        // Refusing finishes the activity, stores nothing and reports 120 / -2, so the next launch
        // asks again.
        privacyDialog().findViewById(R.id.disagree).performClick();

        assertTrue(activity.isFinishing());
        assertFalse(agreementStored());
        waitReported("120", "-2");

        launch();
        privacyDialog();
    }

    @Test
    public void startAfterConsentSkipsTheDialog() {
        consent();
        StartActivity activity = launch();
        // With consent stored no dialog is shown at all, yet the SDK is still told that privacy
        // was agreed.
        assertNull(ShadowAlertDialog.getLatestDialog());
        assertTrue(logged("VivoUnionSDK", "onPrivacyAgreed"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.start_button).getVisibility());
    }

    @Test
    public void recreatedStartScreenStaysOpen() {
        consent();
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();
        // recreate destroys and rebuilds the activity; the new one must not finish itself and must
        // show the start button.
        controller.recreate();
        assertFalse(controller.get().isFinishing());
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.start_button).getVisibility());
    }

    @Test
    public void noNetworkShowsTheTipScreenAndKeepsStartHidden() {
        // A null active network makes the device look offline, and the launch then opens the
        // download screen as a tip screen.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        consent();
        StartActivity activity = launch();
        assertEquals("陛下,您似乎没有可用的网路哦,重新启动后.开始游戏吧~~", tipScreenText(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.start_button).getVisibility());
    }

    @Test
    public void deniedPermissionShowsThePermissionDialogThenTheStartButton() {
        StartActivity activity = launch();
        assertEquals(View.GONE, activity.findViewById(R.id.start_button).getVisibility());
        // Request code 1 with a denied result must show the settings dialog from
        // Tools.showPermissionDialog and still reveal the start button.
        activity.onRequestPermissionsResult(1, new String[] {"android.permission.CAMERA"},
                new int[] {PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("权限申请", shadowOf(dialog).getTitle().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.start_button).getVisibility());
    }

    @Test
    public void tipTextIsDrawnOverAWhiteOutlineCopy() throws Exception {
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        consent();
        DownloadActivity screen = openDownloadScreen(launch());
        StorkeTextView text = (StorkeTextView) screen.findViewById(R.id.tip_text);
        text.measure(0, 0);
        Field outline = StorkeTextView.class.getDeclaredField("outlineTextView");
        outline.setAccessible(true);
        TextView copy = (TextView) outline.get(text);
        // The copy must carry the same text, drawn as a white stroke.
        assertEquals(text.getText().toString(), copy.getText().toString());
        assertEquals(Paint.Style.STROKE, copy.getPaint().getStyle());
        assertEquals(Color.WHITE, copy.getCurrentTextColor());
    }
}
