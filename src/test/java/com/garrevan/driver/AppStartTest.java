/*
 * Drives the app's start under Robolectric against a local test backend. It covers the
 * application's push-token broadcast and SpalishActivity's permission request, network check,
 * version check, update popup and APK download. A fresh backend starts in setUp and stops in
 * tearDown. newerVersion adds a version entry to the backend's data before the splash screen is
 * built, and the helpers then wait for and check the popup, the progress dialog or the move to
 * LoginActivity.
 */
package com.garrevan.driver;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garrevan.backend.BackendServer;
import com.garrevan.driver.activity.LoginActivity;
import com.garrevan.driver.activity.SpalishActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.garrevan.driver.TestSupport.app;
import static com.garrevan.driver.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** App start and splash: permissions, network, version check and update. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * The five permissions the splash screen is expected to request, in this order; splash grants
     * all of them.
     */
    private static final String[] PERMISSIONS = {"android.permission.CAMERA",
            "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
    /**
     * The MIME type the install intent must carry.
     */
    private static final String APK = "application/vnd.android.package-archive";
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startBackend();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void newerVersion(String mandatory) throws Exception {
        // Version code 2 is above the app's own version, which the popup text shows as 1.0;
        // mandatory is "Y" for a forced update and "N" otherwise.
        server.data().getJSONArray("versions").put(new JSONObject().put("ver_code", "2")
                .put("vername", "2.0").put("verdesc", "修复问题").put("ismandatory", mandatory));
    }

    private ActivityController<SpalishActivity> splash() {
        // Granted before the activity is built, so its permission check passes on create.
        shadowOf(app()).grantPermissions(PERMISSIONS);
        // setup runs create, start, postCreate, resume and visible.
        return Robolectric.buildActivity(SpalishActivity.class).setup();
    }

    private static void assertLogin(SpalishActivity activity) {
        // peek leaves the intent queued, so getNextStartedActivity below can still read it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The splash finishes itself after starting login.
        assertTrue(activity.isFinishing());
    }

    private PopupWindow updatePopup() {
        waitFor(() -> shadowOf(app()).getLatestPopupWindow() != null);
        return shadowOf(app()).getLatestPopupWindow();
    }

    private static TextView view(PopupWindow popup, int id) {
        return (TextView) popup.getContentView().findViewById(id);
    }

    @Test
    public void appStartStoresThePushTokenBeforeBroadcastingIt() {
        List<String> seen = new ArrayList<>();
        app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Reads the stored token at the moment the broadcast arrives; if storing came
                // after broadcasting, this would record "".
                seen.add(context.getSharedPreferences("com.garrevan.driver.driverowner.deviceToken", 0)
                        .getString("deviceToken", ""));
            }
        }, new IntentFilter("com.garrevan.driver.updateToken"));
        waitFor(() -> !seen.isEmpty());
        String token = app().getSharedPreferences("com.garrevan.driver.driverowner.deviceToken", 0)
                .getString("deviceToken", "");
        assertFalse(token.isEmpty());
        // Exactly one broadcast, and its stored value matches the one read afterwards.
        assertEquals(Arrays.asList(token), seen);
        assertTrue(shadowOf(app()).getBroadcastIntents().stream()
                .anyMatch(i -> "com.garrevan.driver.updateToken".equals(i.getAction())));
        // App start also initialises the image loader that ImageUtil.showImg uses.
        assertTrue(ImageLoader.getInstance().isInited());
    }

    @Test
    public void grantedAndUpToDateGoesToLogin() {
        SpalishActivity activity = splash().get();
        assertLogin(activity);
        // With no newer version on the backend, no update popup appears.
        assertNull(shadowOf(app()).getLatestPopupWindow());
    }

    @Test
    public void withoutNetworkGoesToLoginWithoutAskingForAVersion() throws Exception {
        newerVersion("N");
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network: even with a newer version on the backend, the splash shows no popup
        // and goes to login.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertLogin(splash().get());
        assertNull(shadowOf(app()).getLatestPopupWindow());
    }

    @Test
    public void withoutPermissionsAsksForThemAndStays() {
        SpalishActivity activity = Robolectric.buildActivity(SpalishActivity.class).setup().get();
        assertArrayEquals(PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(0, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Robolectric records a permission request as a started activity with this action. Reading
        // it consumes it, so the next read checks that nothing else, such as login, was started.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS",
                shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The splash waits for the answer instead of moving on.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void newerVersionShowsTheUpdatePopupAndLaterGoesToLogin() throws Exception {
        newerVersion("N");
        SpalishActivity activity = splash().get();
        PopupWindow popup = updatePopup();
        assertTrue(popup.isShowing());
        assertEquals("是否立即升级？", view(popup, R.id.base_title).getText().toString());
        // Pins the message format: current version, latest version, then the description on its
        // own line after a space.
        assertEquals("当前版本: 1.0\n最新版本: 2.0\n更新信息:\n 修复问题",
                view(popup, R.id.base_popupwindow_tv_con).getText().toString());
        TextView later = view(popup, R.id.base_popupwindow_tv_cancle);
        assertEquals(View.VISIBLE, later.getVisibility());
        assertEquals("下次再说", later.getText().toString());
        // No login while the popup waits for an answer.
        assertNull(shadowOf(activity).getNextStartedActivity());
        later.performClick();
        assertFalse(popup.isShowing());
        assertLogin(activity);
    }

    @Test
    public void mandatoryUpdateHasNoLaterAndBackLeavesWithoutLogin() throws Exception {
        newerVersion("Y");
        SpalishActivity activity = splash().get();
        PopupWindow popup = updatePopup();
        assertEquals(View.GONE, view(popup, R.id.base_popupwindow_tv_cancle).getVisibility());
        // onKeyDown returns false here, yet the popup is dismissed and the splash finishes without
        // starting login.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(popup.isShowing());
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void backDuringTheDownloadClosesItsDialogAndGoesToLogin() throws Exception {
        newerVersion("N");
        SpalishActivity activity = splash().get();
        PopupWindow popup = updatePopup();
        server.stop(); // no file reaches the installer, whose FileProvider roots would outlive this test
        view(popup, R.id.base_popupwindow_tv_sure).performClick();
        // runOneTask steps the main looper one task at a time, so the loop stops as soon as the
        // dialog exists.
        while (ShadowDialog.getLatestDialog() == null) { // the dialog comes before any download callback
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        Dialog progress = ShadowDialog.getLatestDialog();
        // Gives the download a moment to start before Back is sent.
        Thread.sleep(200); // the download has started
        // Back is sent to the dialog itself; the asserts check that it closes and that login
        // follows.
        progress.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(progress.isShowing());
        assertLogin(activity);
    }

    @Test
    public void updateNowDownloadsTheApkAndHandsItToTheInstaller() throws Exception {
        // Registers an installer activity matching ACTION_VIEW on a content: URI with the APK
        // type, so the install intent resolves.
        ComponentName installer = new ComponentName("com.android.packageinstaller", "com.android.packageinstaller.InstallStart");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(installer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("content");
        filter.addDataType(APK);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(installer, filter);
        newerVersion("N");
        ActivityController<SpalishActivity> controller = splash();
        SpalishActivity activity = controller.get();
        PopupWindow popup = updatePopup();
        view(popup, R.id.base_popupwindow_tv_sure).performClick();
        assertFalse(popup.isShowing());
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        // Progress is measured out of 100.
        assertEquals(100, ((ProgressDialog) progress).getMax());

        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content", install.getData().getScheme());
        // The APK is handed over through the app's FileProvider authority with a read grant, not
        // as a file: URI.
        assertEquals("com.garrevan.driver.fileprovider", install.getData().getAuthority());
        assertEquals(APK, install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The downloaded file is expected at the root of external storage as ybsj1.0.apk.
        File apk = new File(Environment.getExternalStorageDirectory(), "ybsj1.0.apk");
        assertTrue(install.getData().getPath().endsWith("/ybsj1.0.apk"));
        assertTrue(apk.length() > 0);
        assertEquals(100, ((ProgressDialog) progress).getProgress());
        assertFalse(progress.isShowing());
        // The splash stays open while the installer is in front.
        assertFalse(activity.isFinishing());

        // Pausing and resuming, as when the installer returns, is what moves the splash on to
        // login.
        controller.pause().resume();
        assertLogin(activity);
    }

    @Test
    public void failedDownloadSaysSoAndGoesToLogin() throws Exception {
        newerVersion("N");
        SpalishActivity activity = splash().get();
        PopupWindow popup = updatePopup();
        // With the backend stopped, the download fails.
        server.stop();
        view(popup, R.id.base_popupwindow_tv_sure).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertLogin(activity);
        // The failure is reported with the toast text "下载出错", and the splash still goes on to
        // login.
        assertEquals("下载出错", ShadowToast.getTextOfLatestToast());
        assertFalse(progress.isShowing());
    }
}
