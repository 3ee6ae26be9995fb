/*
 * Drives the recommended-apps feature through the JavaScript bridge that MainActivity exposes,
 * against a local ReleaseServer serving files from a temporary folder. start writes a manifest for
 * each app in RecommendedAppPolicy.APPS before launching, takes the HongguoRecommendedApps bridge
 * from the WebView and makes it visible; stop ends the activity, the core and the server. Tests
 * call refresh or activate, then poll getStatus through await until an app reaches a state, idling
 * the main looper so posted work runs. The install test calls RecommendedAppInstallReceiver
 * directly with chosen session ids and version codes.
 */
package rocks.aston.hongguotv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.Signature;
import android.os.Looper;
import android.webkit.WebView;
import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.stream.Collectors;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import rocks.aston.hongguotv.RecommendedAppPolicy.App;
import rocks.aston.hongguotv.stubs.ReleaseServer;

@RunWith(RobolectricTestRunner.class)
public class RecommendedAppsTest {
    /**
     * Its root is the server's file root, so put can stage any URL's body before a request is
     * made.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    /**
     * All 5000 bytes are zero; their SHA-256 and length go into every manifest, so only these
     * exact bytes match.
     */
    private static final byte[] APK = new byte[5000];
    private ReleaseServer server;
    private ActivityController<MainActivity> controller;
    private RecommendedApps.Bridge bridge;

    @Before
    public void start() throws Exception {
        server = ReleaseServer.start(folder.getRoot());
        for (App app : RecommendedAppPolicy.APPS) {
            put(app.manifestUrl, manifest(app, app.packageName));
        }
        controller = AppStart.launch();
        // The bridge is the object the activity registered on its WebView under that name, so
        // calls reach the same code the page would.
        bridge = (RecommendedApps.Bridge) shadowOf(AppStart.webView(controller.get()))
                .getJavascriptInterface("HongguoRecommendedApps");
        bridge.setVisible(true);
    }

    @After
    public void stop() {
        // The activity is driven through pause, stop and destroy before the core and the server
        // go, so no download is left talking to a closed server.
        controller.pause().stop().destroy();
        AppStart.stopCore();
        server.close();
    }

    @Test
    public void refreshLoadsEveryManifestThroughTheFirstMirror() throws Exception {
        bridge.refresh();
        for (App app : RecommendedAppPolicy.APPS) {
            // Each app reaches available with the version and size that its manifest gives.
            JSONObject status = await(app.id, "available");
            assertEquals("1.2.3", status.getString("version"));
            assertEquals(APK.length, status.getLong("size"));
        }
        // One request each, through the first mirror, with the cache-defeating query.
        for (App app : RecommendedAppPolicy.APPS) {
            // Dropping the trailing check query must leave exactly one entry, the mirror prefix
            // plus the manifest URL: no direct request and no second attempt.
            assertEquals(Arrays.asList("https://gh-proxy.com/" + app.manifestUrl), server.requests()
                    .stream().filter(r -> r.contains(app.manifestUrl))
                    .map(r -> r.replaceFirst("\\?check=\\d+$", "")).collect(Collectors.toList()));
        }
    }

    @Test
    public void invalidManifestFailsAloneAndUntrustedPageGetsNothing() throws Exception {
        App mygo = RecommendedAppPolicy.find("mygo");
        // A package name that differs from the app's own makes only this manifest invalid.
        put(mygo.manifestUrl, manifest(mygo, "other.package"));
        bridge.refresh();
        assertEquals("metadata", await("mygo", "error").getString("error"));
        // The other three apps still load, so one bad manifest does not fail the rest.
        for (String id : new String[]{"doudou", "sports", "yunying"}) {
            assertEquals("available", status(id).getString("state"));
        }
        WebView web = AppStart.webView(controller.get());
        // Once a page from another origin starts loading, the bridge answers with an empty object
        // and lists no apps.
        shadowOf(web).getWebViewClient().onPageStarted(web, "https://example.com/", null);
        assertEquals("{}", bridge.getStatus());
    }

    @Test
    public void activateRejectsBadArchivesAndCancels() throws Exception {
        bridge.refresh();
        await("mygo", "available");
        App app = RecommendedAppPolicy.find("doudou");
        // The download URL the doudou manifest names, built the same way manifest builds it.
        String url = "https://github.com/" + app.repository
                + "/releases/download/v1.2.3/doudou-tv-1.2.3.apk";
        // The folder downloads are written to; after each rejected download it must be empty
        // again.
        File kept = new File(controller.get().getCacheDir(), "recommended-apps");
        // The archive parse: everything as the manifest says, but signed by another key.
        PackageInfo info = new PackageInfo();
        info.packageName = app.packageName;
        info.versionCode = 5;
        info.versionName = "1.2.3";
        info.signatures = new Signature[]{new Signature(new byte[]{1, 2, 3})};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.minSdkVersion = 23;
        // The archive parse is tied to the partial file's path, so it applies to whatever body
        // lands there.
        shadowOf(controller.get().getPackageManager())
                .setPackageArchiveInfo(new File(kept, "doudou.part").getPath(), info);
        byte[] changed = APK.clone();
        // Flipping one byte keeps the size but changes the SHA-256.
        changed[9] = 1;
        // Another SHA-256, another size, then the right bytes under the wrong signer.
        for (byte[] body : new byte[][]{changed, Arrays.copyOf(APK, 4000), APK}) {
            put(url, body);
            bridge.activate("doudou");
            assertEquals("download", await("doudou", "error").getString("error"));
            assertEquals(0, kept.list().length);
        }
        assertTrue(server.requests().contains("https://gh-proxy.com/" + url));
        // A second activate while the first runs cancels it, and the app goes straight back to
        // available.
        bridge.activate("doudou");
        bridge.activate("doudou");
        assertEquals("available", status("doudou").getString("state"));
        // A refresh runs after the cancelled task: no progress or result of that task may show.
        bridge.refresh();
        await("mygo", "available");
        assertEquals("available", status("doudou").getString("state"));
        assertEquals(0, status("doudou").getLong("downloaded"));
    }

    @Test
    public void installCallbackCountsOnlyForTheRecordedSession() {
        MainActivity activity = controller.get();
        SharedPreferences preferences = activity.getSharedPreferences(
                RecommendedAppInstallReceiver.PREFERENCES, 0);
        // The recorded install session is 7 for version code 5.
        preferences.edit().putInt("doudou.session", 7).putInt("doudou.code", 5).commit();
        // A wrong session, then a wrong code, then the matching pair; the status must still be
        // absent before each call, so only the last may record it.
        for (int[] call : new int[][]{{8, 5}, {7, 4}, {7, 5}}) {
            assertFalse(preferences.contains("doudou.status"));
            new RecommendedAppInstallReceiver().onReceive(activity,
                    new Intent(RecommendedAppInstallReceiver.ACTION_STATUS)
                            .putExtra("app_id", "doudou").putExtra("target_code", call[1])
                            .putExtra(PackageInstaller.EXTRA_SESSION_ID, call[0])
                            .putExtra(PackageInstaller.EXTRA_STATUS,
                                    PackageInstaller.STATUS_SUCCESS));
        }
        assertEquals(PackageInstaller.STATUS_SUCCESS, preferences.getInt("doudou.status", -1));
        // Exactly one result broadcast is sent, for the matching call.
        assertEquals(1, shadowOf(activity.getApplication()).getBroadcastIntents().stream().filter(
                i -> RecommendedAppInstallReceiver.ACTION_RESULT.equals(i.getAction())).count());
    }

    private void put(String url, byte[] body) throws Exception {
        // Dropping the scheme gives root/host/path, the same file the server looks up for both the
        // plain and the mirror form.
        File file = new File(folder.getRoot(), url.substring("https://".length()));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), body);
    }

    private static byte[] manifest(App app, String pack) throws Exception {
        String name = app.filePrefix + "1.2.3.apk";
        String url = "https://github.com/" + app.repository + "/releases/download/v1.2.3/" + name;
        String sha = UpdatePolicy.hex(MessageDigest.getInstance("SHA-256").digest(APK));
        // Apps read through the release API get a release object with an uploaded asset whose
        // digest is prefixed sha256:; the rest get a schema 1 manifest carrying the given package
        // name.
        return (app.releaseApi ? new JSONObject().put("draft", false).put("prerelease", false)
                .put("tag_name", "v1.2.3").put("assets", new JSONArray().put(new JSONObject()
                        .put("name", name).put("state", "uploaded").put("digest", "sha256:" + sha)
                        .put("size", APK.length).put("browser_download_url", url)))
                : new JSONObject().put("schema", 1).put("package_name", pack)
                .put("version_code", 5).put("version_name", "1.2.3").put("min_sdk", 23)
                .put("size", APK.length).put("sha256", sha).put("download_url", url)).toString()
                .getBytes();
    }

    private JSONObject status(String id) throws Exception {
        JSONArray apps = new JSONObject(bridge.getStatus()).getJSONArray("apps");
        // The loop has no bound: an id not in the list runs past the end, and the JSON lookup
        // throws.
        for (int i = 0; ; i++) {
            if (apps.getJSONObject(i).getString("id").equals(id)) return apps.getJSONObject(i);
        }
    }

    private JSONObject await(String id, String state) throws Exception {
        // Up to 500 rounds of 20 ms, about 10 s, idling the main looper each time; the assertion
        // then reports a state that never came.
        for (int i = 0; i < 500 && !state.equals(status(id).getString("state")); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(state, status(id).getString("state"));
        return status(id);
    }
}
