/*
 * Robolectric tests that drive MainActivity's update flow against a local ReleaseServer, which
 * serves files from a temporary folder laid out as host/path. Each test writes update.json and the
 * APK there, sets the installed app's signature and the archive info that the package manager
 * reports for the downloaded update.part, then launches through AppStart. The helpers play the
 * page's part: they answer canShowAppUpdate or call the page bridge's check(), then wait on the
 * main looper for a dialog with an exact message or a started activity. The tests cover an install
 * with an installer failure, checks that are not due, mismatched package or version, and digest or
 * signer rejection.
 */
package rocks.aston.hongguotv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import rocks.aston.hongguotv.stubs.ReleaseServer;

@RunWith(RobolectricTestRunner.class)
public class AppUpdaterTest {
    /**
     * The manifest's size and sha256 are derived from these bytes, so a download of them verifies.
     */
    private static final byte[] APK = "hongguo-tv-0.2.181 package".getBytes();
    private static final String RELEASES = "example-owner/hongguo-tv-releases";
    @Rule public TemporaryFolder root = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private ReleaseServer server;
    private WebView web;
    /**
     * The last canShowAppUpdate callback answered. allowPrompt waits for a different one, so a
     * later check is not satisfied by an old question.
     */
    private ValueCallback<String> answered;

    @Before
    public void serve() throws Exception {
        // Files written by put() under this folder are what the server returns for host + path.
        server = ReleaseServer.start(root.getRoot());
        put("github.com/" + RELEASES + "/releases/download/v0.2.181/hongguo-tv-0.2.181.apk", APK);
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        // The installed app is signed with "release-key". archive() sets the signer that the
        // downloaded file reports, so "release-key" matches and any other key does not.
        packages.getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("release-key".getBytes())};
        // By default the download reports the right package, version 181 and a matching signer.
        archive("release-key");
    }

    @After
    public void close() {
        server.close();
        // AppStart keeps the core service in a static field, so it is stopped here to let the next
        // test's launch start a fresh one.
        AppStart.stopCore();
    }

    @Test
    public void updateDownloadsVerifiesInstallsAndReportsTheInstaller() throws Exception {
        // The manifest's digest matches APK, so the download passes its integrity check.
        manifest("rocks.aston.hongguotv", 181, "0.2.181", sha(APK));
        ActivityController<MainActivity> controller = launch();
        AlertDialog offer = allowPrompt();
        assertEquals("发现新版本 0.2.181", shadowOf(offer).getTitle().toString());
        assertTrue(shadowOf(offer).getMessage().toString().contains("标准版"));
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        Uri uri = Uri.parse("content://rocks.aston.hongguotv.updates/apk");
        // The install is handed over as this provider URI, and reading it returns exactly the APK
        // bytes.
        assertEquals(uri, view.getData());
        try (InputStream served = app.getContentResolver().openInputStream(uri)) {
            assertEquals(new String(APK), new String(served.readAllBytes()));
        }
        // The installer's failure, reported through UpdateInstallReceiver.
        new UpdateInstallReceiver().onReceive(app, new Intent(UpdateInstallReceiver.ACTION_STATUS)
                .putExtra(UpdateInstallReceiver.EXTRA_TARGET_CODE, 181)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_STORAGE));
        // The storage-failure status shows a notice, and its positive button reopens the
        // installer.
        AlertDialog failure = dialog("设备存储空间不足");
        failure.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, started().getAction());
        // Back from that installer without the update: incomplete, and back closes the notice.
        controller.pause().resume();
        // Resuming without the update installed shows the incomplete notice.
        AlertDialog incomplete = dialog("安装未完成，可重试或保存安装包后自行安装");
        controller.get().onBackPressed();
        idle();
        assertFalse(incomplete.isShowing());
        // Back closed the notice and was not passed to the page as requestBack.
        assertFalse(shadowOf(web).getLastEvaluatedJavascript().contains("requestBack"));
    }

    @Test
    public void checksOnlyWhenDueAndOffersNoOtherPackageOrOlderVersion() throws Exception {
        // The last attempt is stored as now, so the check at launch is not due.
        app.getSharedPreferences("HongguoTVUpdates", 0).edit()
                .putLong("last_check_attempt", System.currentTimeMillis()).commit();
        // The manifest names another package, which the page's check reports as a mismatch.
        manifest("rocks.aston.other", 181, "0.2.181", sha(APK));
        launch();
        // Not due: no request. The page's check still runs, over all five sources.
        assertTrue(server.requests().isEmpty());
        check();
        dialog("更新包与当前应用版本类型不匹配");
        assertEquals(5, server.requests().size());
        // Version 179 is refused with another message, and the page is never asked
        // canShowAppUpdate.
        manifest("rocks.aston.hongguotv", 179, "0.2.179", sha(APK));
        check();
        dialog("更新信息尚未刷新或版本不一致，请稍后重试");
        assertFalse(shadowOf(web).getLastEvaluatedJavascript().contains("canShowAppUpdate"));
    }

    @Test
    public void wrongDigestOrForeignSignerNeverInstalls() throws Exception {
        // The digest is of other bytes, so the downloaded APK fails the integrity check.
        manifest("rocks.aston.hongguotv", 181, "0.2.181", sha("other".getBytes()));
        launch();
        allowPrompt().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        dialog("更新下载失败（安装包完整性校验失败）");
        manifest("rocks.aston.hongguotv", 181, "0.2.181", sha(APK));
        // The digest is now correct, but the archive is signed by another key.
        archive("someone-else");
        check();
        allowPrompt().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        dialog("安装包与当前应用的签名或版本不一致，已停止更新");
        assertNull(shadowOf(app).getNextStartedActivity());
        // After either refusal, no activity is started and the verified file is never written.
        assertFalse(UpdatePackageProvider.file(app).exists());
    }

    private ActivityController<MainActivity> launch() {
        ActivityController<MainActivity> controller = AppStart.launch();
        web = AppStart.webView(controller.get());
        return controller;
    }

    /**
     * Calls the page-facing bridge directly, as the page's own check would.
     */
    private void check() {
        ((AppUpdater.Bridge) shadowOf(web).getJavascriptInterface("HongguoTVUpdates")).check();
    }

    // The page's part: answers the updater's canShowAppUpdate() question with true.
    private AlertDialog allowPrompt() throws Exception {
        // A step of 0 runs only tasks that are already due; waitFor's sleep gives background work
        // time to finish.
        AppStart.waitFor(0, () -> shadowOf(web).getLastEvaluatedJavascript().contains("canShowAppUpdate")
                && shadowOf(web).getLastEvaluatedJavascriptCallback() != answered);
        answered = shadowOf(web).getLastEvaluatedJavascriptCallback();
        answered.onReceiveValue("true");
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private AlertDialog dialog(String message) throws Exception {
        // Matches the whole message; String.valueOf turns a null message into "null" instead of
        // failing.
        AppStart.waitFor(0, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && message.equals(String.valueOf(
                        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private Intent started() throws Exception {
        // getNextStartedActivity consumes the intent it returns, so the lambda keeps it in this
        // one-element array.
        Intent[] started = new Intent[1];
        AppStart.waitFor(0, () -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        return started[0];
    }

    /**
     * The info is tied to update.part in the cache, the path the downloaded file is checked at.
     */
    private void archive(String signer) {
        PackageInfo info = new PackageInfo();
        info.packageName = "rocks.aston.hongguotv";
        info.versionCode = 181;
        info.signatures = new Signature[]{new Signature(signer.getBytes())};
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(
                new File(app.getCacheDir(), "update.part").getPath(), info);
    }

    /**
     * Only version name "0.2.181" gives a download_url whose file serve() wrote; "size" is always
     * APK's length.
     */
    private void manifest(String pack, int code, String name, String sha) throws Exception {
        put("raw.githubusercontent.com/" + RELEASES + "/main/update.json", ("{\"schema\":1,"
                + "\"channel\":\"standard\",\"package_name\":\"" + pack + "\",\"version_code\":"
                + code + ",\"version_name\":\"" + name + "\",\"min_sdk\":23,\"size\":" + APK.length
                + ",\"sha256\":\"" + sha + "\",\"download_url\":\"https://github.com/" + RELEASES
                + "/releases/download/v" + name + "/hongguo-tv-" + name + ".apk\"}").getBytes());
    }

    private void put(String path, byte[] body) throws Exception {
        File file = new File(root.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), body);
    }

    private static String sha(byte[] bytes) throws Exception {
        // Hex-encoded with the app's own UpdatePolicy.hex.
        return UpdatePolicy.hex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    private static void idle() {
        // Runs every task already due on the main looper without moving its clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
