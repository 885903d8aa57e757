/*
 * Walks the launcher screen's chain, using served data that each test edits as it needs.
 * startAndAgree builds the splash and taps agree in the policy dialog, which must already be
 * showing, and latestDialogWith waits for a showing dialog that contains a given view. Each test
 * then drives one branch: granting phone-state permission on the permission screen, disagreeing,
 * an unbound watch, a refused account, or a newer market version whose dialog is cancelled or
 * accepted. Outcomes are read from the next started activity, isFinishing, Session and the dialogs
 * shown.
 */
package com.jx.market.ui;

import static com.jx.market.AppTestSupport.app;
import static com.jx.market.AppTestSupport.waitFor;
import static com.jx.market.AppTestSupport.waitForStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalvidor.update.view.DownloadDialogActivity;
import com.jx.market.AppTestSupport;
import com.jx.market.IAppShare;
import com.jx.market.R;
import com.jx.market.common.MyApplication;
import com.jx.market.common.hipermission.PermissionActivity;
import com.jx.market.common.session.Session;
import com.jx.market.service.AppShareService;
import com.jx.market.ui.newui.activity.TabLayoutMainActivity;
import com.jx.market.ui.v2.AppAuthorizeCheckActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The launcher chain: privacy consent, permission, binding, self-update, account status, registration. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private SplashActivity startAndAgree() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The policy dialog has to be the latest dialog right after setup, and it has to be
        // showing.
        Dialog policy = ShadowDialog.getLatestDialog();
        assertTrue(policy.isShowing());
        policy.findViewById(com.ixmelia.library.R.id.btn_agree).performClick();
        return splash;
    }

    private static Dialog latestDialogWith(int viewId) {
        // Matching on a view id picks out the wanted dialog when several have been shown; a dialog
        // that lacks the view or is no longer showing keeps the wait going.
        Dialog[] found = new Dialog[1];
        waitFor("a dialog", () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            if (d != null && d.isShowing() && d.findViewById(viewId) != null) {
                found[0] = d;
                return true;
            }
            return false;
        });
        return found[0];
    }

    @Test
    public void agreeAndGrantOnABoundWatchRegistersAndOpensTheMainScreen() throws Exception {
        AppTestSupport.serveShippedData();
        startAndAgree();

        // HiPermission asks for READ_PHONE_STATE on its own screen
        PermissionActivity permission = Robolectric.buildActivity(PermissionActivity.class,
                waitForStarted(PermissionActivity.class)).setup().get();
        // The permission screen first shows its own dialog, and its next button is what leads to
        // the system permission request.
        ShadowDialog.getLatestDialog().findViewById(R.id.permission_next).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(permission).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_PHONE_STATE, request.requestedPermissions[0]);
        // Both steps are needed: granting through the shadow makes later permission checks pass,
        // and calling onRequestPermissionsResult delivers the answer the permission screen is
        // waiting for.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        permission.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});

        // no update → account status → registration → main screen
        waitForStarted(TabLayoutMainActivity.class);
        // The uid stored by registration has to be neither empty nor "0".
        String uid = Session.get(app()).getUid();
        assertFalse(TextUtils.isEmpty(uid));
        assertFalse("0".equals(uid));
        // other apps read it through AppShareService
        IAppShare share = IAppShare.Stub.asInterface(
                Robolectric.setupService(AppShareService.class).onBind(new Intent()));
        // The service is bound directly with a plain intent, and the uid it returns has to match
        // the one in Session.
        assertEquals(uid, share.getMarketUserId());
        // the hot words of getconfig, for the search screen
        waitFor("the hot words", () -> MyApplication.getInstance().getWords().contains("贪吃蛇"));
    }

    @Test
    public void disagreeClosesTheApp() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowDialog.getLatestDialog().findViewById(com.ixmelia.library.R.id.btn_disagree).performClick();
        waitFor("splash to finish", splash::isFinishing);
        // After disagreeing, the splash finishes and no activity is started.
        assertEquals(null, shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void anUnboundWatchOpensTheAuthorizationCheck() {
        AppTestSupport.serveShippedData();
        // Writing 0 to the global watch_bind setting marks the watch as unbound; the permission is
        // granted beforehand, so no permission step has to be driven.
        Settings.Global.putInt(app().getContentResolver(), "watch_bind", 0);
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        SplashActivity splash = startAndAgree();

        waitForStarted(AppAuthorizeCheckActivity.class);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void aRefusedAccountStatusShowsTheServerMessageAndCloses() {
        // The account status changes from 0 to 1 and gains a message; the dialog shows that
        // message, and its positive button finishes the splash without starting anything.
        AppTestSupport.serveEditedData(s -> s.replace(
                "\"new_account\": {\"money\": \"0\", \"phone\": \"13800000000\", \"status\": \"0\", \"message\": \"\"",
                "\"new_account\": {\"money\": \"0\", \"phone\": \"13800000000\", \"status\": \"1\", \"message\": \"该设备已停用\""));
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        SplashActivity splash = startAndAgree();

        Dialog refusal = latestDialogWith(R.id.ios_dialog_msg);
        assertEquals("该设备已停用", ((TextView) refusal.findViewById(R.id.ios_dialog_msg)).getText().toString());
        refusal.findViewById(R.id.ios_dialog_btn_pos).performClick();
        assertTrue(splash.isFinishing());
        assertEquals(null, shadowOf(app()).getNextStartedActivity());
    }

    /** Starts with a newer market version on the server and taps a button of its update dialog. */
    private SplashActivity tapInTheUpdateDialog(boolean forced, int buttonId) {
        // version_code goes from 136 to 137 so the server offers a newer market; forced sets
        // update_level to 1, otherwise it stays 0.
        AppTestSupport.serveEditedData(s -> s.replace("\"version_code\": 136", "\"version_code\": 137")
                .replace("\"update_level\": \"0\"", forced ? "\"update_level\": \"1\"" : "\"update_level\": \"0\""));
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        SplashActivity splash = startAndAgree();
        latestDialogWith(buttonId).findViewById(buttonId).performClick();
        return splash;
    }

    @Test
    public void cancellingAForcedUpdateCloses() {
        // Cancelling the forced update has to finish the splash and start nothing.
        SplashActivity splash = tapInTheUpdateDialog(true, com.jx.updatelibrary.R.id.jjdxm_update_id_cancel);
        waitFor("splash to finish", splash::isFinishing);
        assertEquals(null, shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void anAcceptedUpdateDownloadsWithProgressAndOpensTheInstaller() {
        tapInTheUpdateDialog(false, com.jx.updatelibrary.R.id.jjdxm_update_id_ok);
        // Accepting starts DownloadDialogActivity, which is built from that intent; the wait then
        // takes started activities one at a time until an ACTION_VIEW intent for the installer
        // appears.
        ActivityController<DownloadDialogActivity> dialog = Robolectric.buildActivity(DownloadDialogActivity.class,
                waitForStarted(DownloadDialogActivity.class)).setup();
        DownloadDialogActivity progress = dialog.get();
        Intent[] installer = new Intent[1];
        waitFor("the installer", () -> {
            installer[0] = shadowOf(app()).getNextStartedActivity();
            return installer[0] != null && Intent.ACTION_VIEW.equals(installer[0].getAction());
        });
        assertEquals("application/vnd.android.package-archive", installer[0].getType());
        assertEquals("com.jx.market.fileprovider", installer[0].getData().getAuthority());
        assertTrue(progress.isFinishing());

        // once closed, the dialog no longer follows a download's progress
        TextView percent = progress.findViewById(com.jx.updatelibrary.R.id.jjdxm_update_progress_text);
        String shown = percent.getText().toString();
        // Once the dialog activity is paused, stopped and destroyed, a synchronous progress
        // broadcast must leave the percent text as it was.
        dialog.pause().stop().destroy();
        LocalBroadcastManager.getInstance(app()).sendBroadcastSync(
                new Intent("com.jx.update.downloadBroadcast").putExtra("type", 37L));
        assertEquals(shown, percent.getText().toString());
    }

    @Test
    public void cancellingAnOptionalUpdateGoesOnToTheMainScreen() {
        // Cancelling the optional update lets the chain go on to the main screen.
        tapInTheUpdateDialog(false, com.jx.updatelibrary.R.id.jjdxm_update_id_cancel);
        waitForStarted(TabLayoutMainActivity.class);
    }
}
