/*
 * Robolectric tests that start MainActivity and drive it as the game would. Each bridge call goes
 * through nativeAndroid.call, and then the main looper is idled. The outcome is read back from
 * what the runtime logged under "EgretNative", and from toasts, dialogs, started intents, the
 * vibrator and the content views. The update tests also serve an apk from a local HttpServer and
 * poll until the download thread's result reaches the main looper.
 */
package com.ixrevo.spirit.android;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.ixrevo.common.WebDetailActivity;
import com.sun.net.httpserver.HttpServer;
import com.util.IDUtil;
import com.util.UpdateManager;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Toast text expected each time the update check finds that the installed version is older.
     */
    private static final String NEW_VERSION = "游戏已上线新版本，建议前往应用商店下载";
    /**
     * Regex for the error reply to an ad request: adtype 2 with any numeric errorCode, so the
     * exact code does not matter.
     */
    private static final String AD_ERROR = "\\{\"adtype\":2,\"errorCode\":\\d+}";
    /**
     * Body served as the apk; the download test compares the saved file with it byte for byte.
     */
    private static final byte[] APK = "served apk".getBytes();
    /**
     * The permissions the download must request, in this order, because assertArrayEquals also
     * compares order.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private HttpServer server;

    @Before
    public void launch() throws Exception {
        // Clears UpdateManager's private static field instance by reflection before the activity
        // is built, so no value left by an earlier test is seen here.
        Field instance = UpdateManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // setup() runs create, start and resume, so by the time a test starts the runtime is
        // configured and has logged one resume.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void stopServer() {
        // server is set only in tests that called serveApk; stop(0) closes it without delay.
        if (server != null) server.stop(0);
    }

    /** What the runtime stand-in logged, each line that starts with prefix, less the prefix. */
    private static List<String> runtimeLog(String prefix) {
        // ShadowLog keeps every line logged since launch, so counts taken from this list include
        // earlier calls. Example: prefix "callExternalInterface loginBack " on the line
        // "callExternalInterface loginBack {...}" gives "{...}".
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EgretNative")) {
            if (item.msg.startsWith(prefix)) lines.add(item.msg.substring(prefix.length()));
        }
        return lines;
    }

    /**
     * Gives the messages the app sent back to the game under that callback name, oldest first.
     */
    private static List<String> sent(String name) {
        return runtimeLog("callExternalInterface " + name + " ");
    }

    private static String last(List<String> list) {
        // An empty list throws here, which fails the test when nothing was sent.
        return list.get(list.size() - 1);
    }

    private void game(String name, String message) {
        activity.nativeAndroid.call(name, message);
        // Idling runs the work the call posted, such as ad listener callbacks and handler
        // messages, before the test asserts anything.
        shadowOf(getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 1000 times, 10 ms apart, which is about ten seconds. It idles the looper
        // each round so that messages posted by a background thread get handled.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        // If done never turns true within the polls, this assert fails the test.
        assertTrue(done.getAsBoolean());
    }

    private String update(int code, int minCode, String apkname) {
        String apkurl = server == null ? "http://127.0.0.1:9/" : "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        return "{\"code\":" + code + ",\"min_code\":" + minCode + ",\"apkurl\":\"" + apkurl + "\",\"apkname\":\"" + apkname + "\"}";
    }

    private void serveApk() throws Exception {
        // Port 0 lets the system pick a free port. Only /spirit.apk has a context, so a request
        // for missing.apk gets a 404 from HttpServer.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/spirit.apk", exchange -> {
            // Sending the exact length gives the response a Content-Length, so the download can
            // report percent progress.
            exchange.sendResponseHeaders(200, APK.length);
            exchange.getResponseBody().write(APK);
            exchange.close();
        });
        server.start();
    }

    private static String latestDialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The message is a CharSequence, and String.valueOf makes it comparable with equals.
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    private void assertInstallerStartedAndGameEnded(File apk) {
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.parse("file://" + apk), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // runtimeLog strips "exitGame" from the line "exitGame" and leaves one empty string per
        // call, so this asserts exactly one exit.
        assertEquals(Arrays.asList(""), runtimeLog("exitGame"));
        assertTrue(activity.isFinishing());
    }

    /**
     * showFPS and clearCache default to true in Config, so the false values prove the app set
     * them. The registration list is compared in order.
     */
    @Test
    public void startConfiguresTheRuntimeRegistersTheCallsAndShowsItsView() {
        EgretNativeAndroid.Config config = activity.nativeAndroid.config;
        assertFalse(config.showFPS);
        assertEquals(30, config.fpsLogTime);
        assertFalse(config.clearCache);
        assertEquals(0, config.loadingTimeout);
        assertEquals(Arrays.asList("updateVersion", "vibrateShort", "vibrateLong", "openUrl", "login", "openGDTV",
                "createBanner", "changeBanner"), runtimeLog("setExternalInterface "));
        assertEquals(Arrays.asList("https://tool.egret-labs.org/Weiduan/game/index.html"), runtimeLog("initialize "));
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The runtime's root layout must be content child 0; the banner test expects the banner at
        // index 1 after it.
        assertSame(activity.nativeAndroid.getRootFrameLayout(), content.getChildAt(0));
    }

    @Test
    public void backKeyAsksBeforeEndingTheGame() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.app_name), shadowOf(dialog).getTitle());
        assertEquals("确定要退出吗？", latestDialogMessage());
        // The negative button only closes the dialog: no exitGame is logged and the activity keeps
        // running.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(runtimeLog("exitGame").isEmpty());
        assertFalse(activity.isFinishing());

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // A second back press opens a new dialog; its positive button must log exactly one
        // exitGame and finish the activity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(1, runtimeLog("exitGame").size());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pauseAndResumeReachTheRuntime() {
        controller.pause();
        assertEquals(1, runtimeLog("pause").size());
        controller.resume();
        // The count is two because setup already logged one resume before the pause.
        assertEquals(2, runtimeLog("resume").size());
    }

    /**
     * Logs in twice: the second login must send the openid that the first one stored. deviceid
     * joins the three getIDArr values with "+" in order: ANDROID_ID, Build.DEVICE and
     * Build.FINGERPRINT.
     */
    @Test
    public void loginSendsTheKeptOpenidAndTheDeviceIds() throws Exception {
        game("login", "");
        game("login", "");
        JSONObject first = new JSONObject(sent("loginBack").get(0));
        JSONObject second = new JSONObject(sent("loginBack").get(1));
        assertFalse(first.getString("openid").isEmpty());
        assertEquals(first.getString("openid"), second.getString("openid"));
        // session_key is expected as an empty string, not as a missing key, because getString
        // would throw on a missing one.
        assertEquals("", first.getString("session_key"));
        String[] ids = IDUtil.getIDArr();
        assertEquals(ids[0] + "+" + ids[1] + "+" + ids[2], first.getString("deviceid"));
        assertEquals(IDUtil.getDeviceInfo(), first.getString("deviceInfo"));
    }

    @Test
    public void vibrateShortAndLong() {
        // vibrateShort must vibrate for 100 ms and vibrateLong for 500 ms.
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        game("vibrateShort", "");
        assertEquals(100, shadowOf(vibrator).getMilliseconds());
        game("vibrateLong", "");
        assertEquals(500, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void openUrlLoadsThePageInWebDetailActivity() {
        String url = "https://example.org/notice.html";
        // The openUrl message is the address itself, and it travels to WebDetailActivity as the
        // "URL" extra.
        game("openUrl", url);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(url, intent.getStringExtra("URL"));
        // Builds WebDetailActivity with the captured intent to check that the extra really reaches
        // the WebView placed in web_frame.
        WebDetailActivity web = Robolectric.buildActivity(WebDetailActivity.class, intent).setup().get();
        WebView webView = (WebView) ((ViewGroup) web.findViewById(R.id.web_frame)).getChildAt(0);
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void rewardVideoReportsShowAndCloseOrError() {
        // The message holds two parts split by a comma. The reply list must match exactly, so a
        // missing or extra reply breaks it.
        game("openGDTV", "pos,app");
        assertEquals(Arrays.asList("1", "{\"adtype\":1}", "{\"adtype\":3}"), sent("openGDTVBack"));
        // An empty first part, as in ",app", makes the ad report an error, and the game gets the
        // error reply.
        game("openGDTV", ",app");
        assertTrue(last(sent("openGDTVBack")).matches(AD_ERROR));
    }

    @Test
    public void bannerShowsFullWidthAtTheBottomAndGoes() {
        // createBanner loads the banner, changeBanner "1" adds it to the content view and "2"
        // removes it.
        game("createBanner", "pos,app");
        assertEquals(Arrays.asList("{\"adtype\":1}"), sent("createBannerBack"));
        game("changeBanner", "1");
        ViewGroup content = activity.findViewById(android.R.id.content);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) content.getChildAt(1).getLayoutParams();
        Point screen = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(screen);
        assertEquals(screen.x, params.width);
        // The height is the screen width divided by 6.4 and rounded: a screen 320 px wide gives a
        // banner 50 px high.
        assertEquals(Math.round(screen.x / 6.4f), params.height);
        assertEquals(Gravity.BOTTOM, params.gravity);
        game("changeBanner", "2");
        // Only the runtime's root layout stays after "2".
        assertEquals(1, content.getChildCount());
    }

    @Test
    public void bannerWithoutAdIdReportsTheError() {
        game("createBanner", ",app");
        assertTrue(last(sent("createBannerBack")).matches(AD_ERROR));
    }

    /**
     * An empty message, or code and min_code both 1, gives no toast; raising either one to 2 must
     * toast by itself. Offline, the same newer version gives no toast, since
     * ObjectUtil.isNetworkAvailable treats null network info as no network.
     */
    @Test
    public void updateCheckToastsOnlyWhenTheInstalledVersionIsOlder() {
        game("updateVersion", "");
        game("updateVersion", update(1, 1, "spirit.apk"));
        assertNull(ShadowToast.getLatestToast());
        game("updateVersion", update(2, 1, "spirit.apk"));
        assertEquals(NEW_VERSION, ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        game("updateVersion", update(1, 2, "spirit.apk"));
        assertEquals(NEW_VERSION, ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        game("updateVersion", update(2, 1, "spirit.apk"));
        assertNull(ShadowToast.getLatestToast());
    }

    /**
     * Three rounds. In the first, missing.apk gets a 404, so the download fails. In the second,
     * the apk arrives but the installer cannot start. In the third, the installer starts and the
     * game ends.
     */
    @Test
    public void updateDownloadInstallsTheServedApkOrSaysItFailed() throws Exception {
        serveApk();
        game("updateVersion", update(2, 1, "missing.apk"));
        // Calls start2gDownLoad directly, as the confirm button of ObjectUtil.showConfirmUpdate
        // does.
        UpdateManager.getInstance().start2gDownLoad();
        assertArrayEquals(STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Gives a download thread 300 ms to start; none may start while the permission request is
        // pending.
        Thread.sleep(300);
        shadowOf(getMainLooper()).idle();
        assertTrue(ShadowDialog.getShownDialogs().isEmpty()); // nothing downloads before the permission is granted
        shadowOf(activity).grantPermissions(STORAGE);
        // Delivers the grant with UpdateManager.REQUEST_EXTERNAL_STORAGE; each 0 in the results is
        // PackageManager.PERMISSION_GRANTED.
        activity.onRequestPermissionsResult(UpdateManager.REQUEST_EXTERNAL_STORAGE, STORAGE, new int[] {0, 0});
        waitFor(() -> "更新失败".equals(latestDialogMessage()));
        // The progress dialog is the first one shown, and it must already be dismissed when the
        // failure message appears.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().get(0);
        assertFalse(progress.isShowing());

        game("updateVersion", update(2, 1, "spirit.apk"));
        // With checkActivities(true), startActivity throws when no activity handles the intent, so
        // installing the downloaded apk fails.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no installer for the apk
        UpdateManager.getInstance().start2gDownLoad();
        // Four dialogs: a progress dialog and a failure dialog from each of the first two rounds.
        // Index 2 is this round's progress dialog, which must be closed.
        waitFor(() -> ShadowDialog.getShownDialogs().size() == 4);
        assertFalse(ShadowDialog.getShownDialogs().get(2).isShowing());
        assertEquals("更新失败", latestDialogMessage());

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        // With the checks off, the installer intent is only recorded, so this round finishes the
        // download and ends the game.
        UpdateManager.getInstance().start2gDownLoad();
        waitFor(() -> activity.isFinishing());
        // Index 4 is the third round's progress dialog, and it must have reached 100 percent.
        progress = (ProgressDialog) ShadowDialog.getShownDialogs().get(4);
        assertEquals(100, progress.getProgress());
        // The apk is saved under external storage with the apkname from the update message, and it
        // holds exactly the served bytes.
        File apk = new File(Environment.getExternalStorageDirectory(), "spirit.apk");
        assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
        assertInstallerStartedAndGameEnded(apk);
    }

    /**
     * backgroundDownLoad asks for the same permissions, so the grant is answered with whatever
     * request code it used. The finished download must ask before installing, and only the
     * positive button starts the installer and ends the game.
     */
    @Test
    public void backgroundDownloadAsksBeforeInstalling() throws Exception {
        serveApk();
        game("updateVersion", update(2, 1, "spirit.apk"));
        UpdateManager.getInstance().backgroundDownLoad();
        shadowOf(activity).grantPermissions(STORAGE);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, STORAGE, new int[] {0, 0});
        waitFor(() -> "系统为你下载了最新版本，是否安装？".equals(latestDialogMessage()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertInstallerStartedAndGameEnded(new File(Environment.getExternalStorageDirectory(), "spirit.apk"));
    }
}
