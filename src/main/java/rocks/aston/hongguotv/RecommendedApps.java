/*
 * Manages a fixed list of recommended apps for an embedded web page: it fetches each app's
 * manifest, downloads and verifies the APK, then hands it to the system installer. Per-app state
 * lives in Entry objects changed on the UI thread, while one background worker does network, file
 * and session work and posts results back with runOnUiThread. A generation counter invalidates
 * stale work: each background task captures an epoch and drops its result once cancel, a new
 * download or destroy has moved the counter. Each state change calls publish, which rebuilds the
 * JSON snapshot the page reads through Bridge. The owning activity must forward resume, pause and
 * destroy.
 */
package rocks.aston.hongguotv;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.webkit.JavascriptInterface;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

final class RecommendedApps {
    /**
     * Callbacks from the owning activity: trusted gates every bridge call and automatic installs,
     * foreground gates loading and installing, and restoreFocus runs after returning from an
     * external installer.
     */
    interface Host {
        boolean trusted();

        boolean foreground();

        void restoreFocus();
    }

    private final Activity activity;
    private final Host host;
    private final SharedPreferences preferences;
    private final File directory;
    /**
     * A single thread serialises manifest fetches, downloads and session writes, so only one runs
     * at a time; queued tasks whose epoch went stale exit at their first validity check.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    // Incremented to invalidate any background work that is still running.
    private final AtomicInteger generation = new AtomicInteger();
    /**
     * Insertion order follows RecommendedAppPolicy.APPS, so the snapshot lists apps in policy
     * order.
     */
    private final Map<String, Entry> entries = new LinkedHashMap<>();

    /**
     * The most recently opened HTTP connection, volatile so cancel and destroy on the UI thread
     * can disconnect it under a worker blocked in a read.
     */
    private volatile HttpURLConnection connection;

    /**
     * Volatile because getStatus reads it from the WebView's bridge thread; it holds "{}" whenever
     * building the JSON fails.
     */
    private volatile String snapshot = "{}";
    private volatile boolean visible;
    private volatile boolean destroyed;
    /**
     * True while a load, download or session install is in flight; load, installSession and most
     * of activateEntry refuse to start new work while it is set.
     */
    private boolean busy;

    /**
     * The entry whose download is running; activating that entry again cancels it instead of
     * starting anything.
     */
    private Entry downloading;

    /**
     * Entry handed to an external installer screen; resume inspects its outcome when the activity
     * returns.
     */
    private Entry waitingInstaller;
    /**
     * Entry whose user was sent to the install-permission settings; resume retries the install if
     * permission was granted.
     */
    private Entry waitingPermission;
    /**
     * Install results are dropped unless the app id is known, a manifest is loaded and target_code
     * equals the version code verified for that entry, so a late result for an older download
     * cannot change state. Pending user action keeps the entry installing; any other status checks
     * whether the package is now present, and an absent package goes back to ready with error
     * "incomplete".
     */
    private final BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (destroyed || intent == null) return;
            Entry entry = entries.get(intent.getStringExtra("app_id"));
            if (entry == null || entry.manifest == null || entry.installCode <= 0
                    || intent.getIntExtra("target_code", 0) != entry.installCode) return;
            int status = intent.getIntExtra("status", PackageInstaller.STATUS_FAILURE);
            // The session install flow left busy set; this result ends that flow.
            busy = false;
            if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                waitingInstaller = entry;
                entry.state = "installing";
            } else {
                waitingInstaller = null;
                if (!markInstalled(entry)) {
                    entry.state = "ready";
                    entry.error = "incomplete";
                }
            }
            publish();
        }
    };

    RecommendedApps(Activity activity, Host host) {
        this.activity = activity;
        this.host = host;
        preferences = activity.getSharedPreferences("HongguoRecommendedApps", Context.MODE_PRIVATE);
        // The stored visibility flag starts false and only becomes true once the page reports
        // itself visible while in the foreground.
        preferences.edit().putBoolean("visible", false).apply();
        directory = new File(activity.getCacheDir(), "recommended-apps");
        directory.mkdirs();
        for (RecommendedAppPolicy.App app : RecommendedAppPolicy.APPS) {
            Entry entry = new Entry(app, directory);
            entries.put(app.id, entry);
            // Leftover partial downloads are always discarded, and APKs older than 24 hours
            // (86,400,000 ms) are deleted; one modified 2 hours ago stays on disk.
            entry.partial.delete();
            if (System.currentTimeMillis() - entry.apk.lastModified() > 24L * 60L * 60L * 1000L) {
                entry.apk.delete();
            }
        }
        // Not exported, so only broadcasts from this app reach the receiver; destroy unregisters
        // it.
        ContextCompat.registerReceiver(activity, resultReceiver,
                new IntentFilter("rocks.aston.hongguotv.RECOMMENDED_INSTALL_RESULT"),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        publish();
    }

    /**
     * Any installed version counts; the version code is not compared.
     */
    private boolean installed(Entry entry) {
        try {
            activity.getPackageManager().getPackageInfo(entry.app.packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException ignored) {
            return false;
        }
    }

    /**
     * Called before most actions so an app installed outside this flow is noticed; when the
     * package is absent the entry is left untouched and false is returned.
     */
    private boolean markInstalled(Entry entry) {
        if (!installed(entry)) return false;
        entry.state = "installed";
        entry.error = "";
        entry.verified = false;
        entry.apk.delete();
        return true;
    }

    /**
     * Runs only when visible, in the foreground and not busy. An entry once installed but now
     * removed goes back to idle with its manifest discarded; entries with no manifest, in error or
     * available are refetched, while ready, downloading, permission, installing and incompatible
     * entries keep theirs.
     */
    private void load() {
        if (destroyed || !visible || !host.foreground() || busy) return;
        List<Entry> pending = new ArrayList<>();
        for (Entry entry : entries.values()) {
            if (markInstalled(entry)) continue;
            if ("installed".equals(entry.state)) {
                entry.state = "idle";
                entry.manifest = null;
            }
            if (entry.manifest == null || "error".equals(entry.state)
                    || "available".equals(entry.state)) {
                entry.state = "loading";
                pending.add(entry);
            }
        }
        // Nothing to fetch, but publishing still reflects any installed-state changes made above.
        if (pending.isEmpty()) {
            publish();
            return;
        }
        busy = true;
        publish();
        // The epoch is read, not incremented, so loading invalidates nothing; a later cancel or
        // destroy stops this task.
        int epoch = generation.get();
        worker.execute(() -> {
            for (Entry entry : pending) {
                if (!valid(epoch)) return;
                RecommendedAppManifest manifest = null;
                // The timestamp query defeats caches; each URL from RecommendedAppPolicy.sources
                // is tried in turn, and a fetch or parse failure moves to the next one, leaving
                // manifest null if all fail.
                for (String source : RecommendedAppPolicy.sources(entry.app.manifestUrl + "?check="
                        + System.currentTimeMillis())) {
                    try {
                        manifest = new RecommendedAppManifest(entry.app, read(source, epoch));
                        break;
                    } catch (Exception ignored) {
                        if (!valid(epoch)) return;
                    }
                }
                RecommendedAppManifest loaded = manifest;
                // Each entry is posted separately so the page sees results as they arrive: null
                // gives error with "metadata", a manifest minSdk above the device gives
                // incompatible (minSdk 26 on SDK 24), otherwise available.
                activity.runOnUiThread(() -> {
                    if (!valid(epoch)) return;
                    if (!markInstalled(entry)) {
                        entry.manifest = loaded;
                        entry.error = loaded == null ? "metadata" : "";
                        entry.state = loaded == null ? "error"
                                : loaded.minSdk > Build.VERSION.SDK_INT ? "incompatible" : "available";
                    }
                    publish();
                });
            }
            // Runs after every entry was tried and ends the load by clearing busy.
            activity.runOnUiThread(() -> {
                if (!valid(epoch)) return;
                busy = false;
                publish();
            });
        });
    }

    /**
     * Order matters: installed apps are detected first, a tap on the running download cancels it
     * even while busy, and only then does busy block permission, install, metadata reload or a new
     * download. An incompatible manifest returns silently.
     */
    private void activateEntry(Entry entry) {
        if (markInstalled(entry)) {
            publish();
            return;
        }
        if (entry == downloading) {
            cancel();
            return;
        }
        if (busy) return;
        if ("permission".equals(entry.state)) {
            permission(entry);
            return;
        }
        if ("ready".equals(entry.state) && entry.verified) {
            install(entry);
            return;
        }
        if (entry.manifest == null || "metadata".equals(entry.error)) {
            load();
            return;
        }
        if (entry.manifest.minSdk > Build.VERSION.SDK_INT) return;
        RecommendedAppManifest manifest = entry.manifest;
        // A fresh epoch separates this download from any earlier cancelled one, whose late posts
        // are then ignored.
        int epoch = generation.incrementAndGet();
        entry.state = "downloading";
        entry.error = "";
        entry.downloaded = 0L;
        entry.verified = false;
        downloading = entry;
        busy = true;
        publish();
        // The manifest is captured so a later reload of entry.manifest cannot change what this
        // task downloads.
        worker.execute(() -> download(entry, manifest, epoch));
    }

    /**
     * For each source: delete the partial file, open the connection, compare Content-Length with
     * the manifest size, copy with the size and hash handed to copyChecked, verify the archive,
     * then rename the partial file to the APK. Any failure deletes the partial file and tries the
     * next source; when none succeeds the entry ends in error with "download".
     */
    private void download(Entry entry, RecommendedAppManifest manifest, int epoch) {
        try {
            Exception lastError = new IOException("download");
            for (String source : RecommendedAppPolicy.sources(manifest.url)) {
                ensureValid(epoch);
                entry.partial.delete();
                try {
                    HttpURLConnection request = open(source, epoch);
                    try (InputStream input = request.getInputStream()) {
                        String length = request.getHeaderField("Content-Length");
                        // A missing header is accepted; an unparsable one throws
                        // NumberFormatException, which moves on to the next source like any other
                        // failure.
                        if (length != null && Long.parseLong(length) != manifest.size) {
                            throw new IOException("size");
                        }
                        UpdateFiles.copyChecked(input, entry.partial, manifest.size, manifest.sha,
                                new UpdateFiles.Monitor() {
                                    private long lastProgress;

                                    @Override
                                    public void check() throws IOException {
                                        // Lets the copy stop as soon as the epoch changes.
                                        ensureValid(epoch);
                                    }

                                    @Override
                                    public void progress(long downloaded) {
                                        long now = SystemClock.elapsedRealtime();
                                        // Throttled by elapsedRealtime: with calls at 1000, 1100
                                        // and 1400 ms, the 1100 call is dropped (100 < 350) and
                                        // 1400 posts (400 ≥ 350).
                                        if (now - lastProgress < 350L) return;
                                        lastProgress = now;
                                        activity.runOnUiThread(() -> {
                                            if (!valid(epoch)) return;
                                            entry.downloaded = downloaded;
                                            publish();
                                        });
                                    }
                                });
                    } finally {
                        request.disconnect();
                        // Cleared only if it still refers to this request, so a newer connection
                        // stays reachable for cancel.
                        if (connection == request) connection = null;
                    }
                    ensureValid(epoch);
                    // Verification runs on the partial file, so the APK path only ever receives a
                    // file that passed it.
                    int code = verifyArchive(entry, manifest, entry.partial);
                    ensureValid(epoch);
                    entry.apk.delete();
                    if (!entry.partial.renameTo(entry.apk)) throw new IOException("storage");
                    // On success the archive's version code becomes installCode, which the result
                    // receiver matches against; installation starts automatically only if the page
                    // is visible, in the foreground and trusted.
                    activity.runOnUiThread(() -> {
                        if (!valid(epoch)) return;
                        downloading = null;
                        busy = false;
                        if (markInstalled(entry)) {
                            publish();
                            return;
                        }
                        entry.verified = true;
                        entry.installCode = code;
                        entry.state = "ready";
                        entry.downloaded = manifest.size;
                        publish();
                        if (visible && host.foreground() && host.trusted()) install(entry);
                    });
                    return;
                } catch (Exception error) {
                    entry.partial.delete();
                    lastError = new IOException("download", error);
                }
            }
            // Reaches the common failure path; with no sources the initial IOException is thrown.
            throw lastError;
        } catch (Exception ignored) {
            entry.partial.delete();
            activity.runOnUiThread(() -> {
                if (!valid(epoch)) return;
                downloading = null;
                busy = false;
                entry.state = "error";
                entry.error = "download";
                publish();
            });
        }
    }

    /**
     * Hashes each signing certificate with SHA-256 as hex and lets
     * RecommendedAppPolicy.matchingArchive compare package name, version code and name, and
     * certificate hashes against the app and manifest. Throws on any mismatch and returns the
     * archive's version code.
     */
    private int verifyArchive(Entry entry, RecommendedAppManifest manifest, File file)
            throws Exception {
        PackageInfo information = activity.getPackageManager().getPackageArchiveInfo(
                file.getPath(), PackageManager.GET_SIGNATURES);
        if (information == null || information.signatures == null) throw new IOException("archive");
        Signature[] signatures = information.signatures;
        String[] sha = new String[signatures.length];
        for (int index = 0; index < sha.length; index++) {
            byte[] certificate = signatures[index].toByteArray();
            sha[index] = UpdatePolicy.hex(MessageDigest.getInstance("SHA-256").digest(certificate));
        }
        if (!RecommendedAppPolicy.matchingArchive(entry.app, information.packageName,
                information.versionCode, information.versionName, manifest.code,
                manifest.version, sha)) throw new IOException("signature");
        // applicationInfo.minSdkVersion exists only from API 24, hence the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                && information.applicationInfo.minSdkVersion > Build.VERSION.SDK_INT) {
            throw new IOException("incompatible");
        }
        return information.versionCode;
    }

    /**
     * Walks the routes from UpdateInstallPolicy, starting at the index chosen by nextRoute:
     * "install_package" starts at 1, "session" at 2, anything else at 0. "settings" asks for
     * permission, "session" uses PackageInstaller, and other routes launch an installer intent; a
     * RuntimeException from startActivity falls through to the next route.
     */
    private void install(Entry entry) {
        if (destroyed || !visible || !host.foreground() || !host.trusted() || !entry.verified
                || !entry.apk.isFile()) return;
        if (markInstalled(entry)) {
            publish();
            return;
        }
        entry.error = "";
        // Before API 26 there is no per-app install permission, so installs count as allowed.
        boolean allowed = Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || activity.getPackageManager().canRequestPackageInstalls();
        String[] routes = UpdateInstallPolicy.routes(UpdateInstallPolicy.canUsePackageInstallerSession(
                Build.VERSION.SDK_INT, allowed));
        int first = "install_package".equals(entry.nextRoute) ? 1
                : "session".equals(entry.nextRoute) ? 2 : 0;
        Uri uri = FileProvider.getUriForFile(activity,
                activity.getPackageName() + ".recommendedapps", entry.apk);
        for (int index = first; index < routes.length; index++) {
            String route = routes[index];
            if ("settings".equals(route)) {
                entry.state = "permission";
                publish();
                return;
            }
            if ("session".equals(route)) {
                installSession(entry);
                return;
            }
            try {
                String action = "view".equals(route)
                        ? Intent.ACTION_VIEW : Intent.ACTION_INSTALL_PACKAGE;
                Intent intent = new Intent(action);
                intent.setDataAndType(uri, "application/vnd.android.package-archive");
                // The ClipData carries the URI so the read grant also applies through it.
                intent.setClipData(ClipData.newUri(activity.getContentResolver(), "apk", uri));
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                activity.startActivity(intent);
                waitingInstaller = entry;
                // Advancing nextRoute makes the next attempt, after the user returns, start with a
                // different route.
                entry.nextRoute = RecommendedAppPolicy.nextInstallRoute(route);
                entry.state = "installing";
                publish();
                return;
            } catch (RuntimeException ignored) {
            }
        }
        // Every route failed: on API 26 and later without permission the user is asked for it,
        // otherwise the entry reports an installer error.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !activity.getPackageManager().canRequestPackageInstalls()) {
            entry.state = "permission";
        } else {
            entry.state = "ready";
            entry.error = "installer";
        }
        publish();
    }

    /**
     * On API 26 and later without permission this opens the unknown-sources screen for this
     * package, falling back to app details; waitingPermission is set before launching so resume
     * can continue. With permission, or before API 26, it installs directly.
     */
    private void permission(Entry entry) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !activity.getPackageManager().canRequestPackageInstalls()) {
            try {
                waitingPermission = entry;
                activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.getPackageName())));
            } catch (RuntimeException settings) {
                try {
                    activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + activity.getPackageName())));
                } catch (RuntimeException details) {
                    waitingPermission = null;
                    entry.error = "installer";
                    publish();
                }
            }
            return;
        }
        install(entry);
    }

    /**
     * Streams the APK into a PackageInstaller session on the worker and commits it with a
     * PendingIntent aimed at RecommendedAppInstallReceiver. busy stays set until the result
     * broadcast or a failure clears it, and nextRoute returns to "view" so a retry restarts from
     * the first route.
     */
    private void installSession(Entry entry) {
        if (busy) return;
        int epoch = generation.get();
        // Captured on the UI thread so the session is tied to the version code verified for this
        // APK.
        int code = entry.installCode;
        busy = true;
        entry.state = "installing";
        entry.nextRoute = "view";
        publish();
        worker.execute(() -> {
            int sessionId = -1;
            boolean closed = false;
            PackageInstaller installer =
                    activity.getPackageManager().getPackageInstaller();
            try {
                ensureValid(epoch);
                PackageInstaller.SessionParams parameters =
                        new PackageInstaller.SessionParams(
                                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                parameters.setAppPackageName(entry.app.packageName);
                parameters.setSize(entry.apk.length());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // From API 31 the user is always asked to confirm.
                    parameters.setRequireUserAction(
                            PackageInstaller.SessionParams.USER_ACTION_REQUIRED);
                }
                sessionId = installer.createSession(parameters);
                try (PackageInstaller.Session session =
                             installer.openSession(sessionId)) {
                    try (InputStream input = new FileInputStream(entry.apk);
                         OutputStream output = session.openWrite("base.apk",
                                 0, entry.apk.length())) {
                        byte[] buffer = new byte[32 * 1024];
                        int count;
                        while ((count = input.read(buffer)) != -1) {
                            // Checked between chunks so a cancel aborts mid-copy and the finally
                            // block abandons the session.
                            ensureValid(epoch);
                            output.write(buffer, 0, count);
                        }
                        session.fsync(output);
                    }
                    ensureValid(epoch);
                    // The commit happens only while the page is visible and in the foreground;
                    // otherwise the failure path abandons the session.
                    if (!visible || !host.foreground()) throw new IOException("not_visible");
                    preferences.edit().putInt(entry.app.id + ".session", sessionId)
                            .putInt(entry.app.id + ".code", code)
                            .remove(entry.app.id + ".status")
                            .apply();
                    // The session id in the data URI and as request code keeps each session's
                    // PendingIntent distinct, so FLAG_UPDATE_CURRENT cannot overwrite another
                    // session's extras.
                    Intent callback = new Intent(activity, RecommendedAppInstallReceiver.class)
                            .setAction("rocks.aston.hongguotv.RECOMMENDED_INSTALL_STATUS")
                            .setData(Uri.parse("hongguo-recommended://session/" + sessionId))
                            .putExtra("app_id", entry.app.id)
                            .putExtra("target_code", code);
                    // From API 31 the intent must be mutable so the installer can add its status
                    // extras.
                    int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                            ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
                            : PendingIntent.FLAG_UPDATE_CURRENT;
                    PendingIntent pending = PendingIntent.getBroadcast(activity, sessionId,
                            callback, flags);
                    session.commit(pending.getIntentSender());
                    // After a commit the session belongs to the system and must not be abandoned.
                    closed = true;
                }
            } catch (Exception failure) {
                // On failure the APK stays verified, so the next activation can try installing
                // again.
                activity.runOnUiThread(() -> {
                    if (!valid(epoch)) return;
                    busy = false;
                    entry.state = "ready";
                    entry.error = "installer";
                    publish();
                });
            } finally {
                // Only a session that was created but never committed is abandoned.
                if (!closed && sessionId >= 0) {
                    try {
                        installer.abandonSession(sessionId);
                    } catch (RuntimeException ignored) {
                    }
                }
            }
        });
    }

    /**
     * Settles hand-offs to outside screens. A waiting installer entry that did not install returns
     * to permission (API 26+ without permission) or ready, with error "incomplete". A waiting
     * permission entry installs at once if permission is now granted. Visible entries are then
     * rechecked for installation.
     */
    void resume() {
        if (destroyed) return;
        preferences.edit().putBoolean("visible", visible && host.foreground()).apply();
        Entry pending = waitingInstaller;
        if (pending != null) {
            waitingInstaller = null;
            if (!markInstalled(pending)) {
                pending.state = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        && !activity.getPackageManager().canRequestPackageInstalls()
                        ? "permission" : "ready";
            }
            if (!"installed".equals(pending.state)) pending.error = "incomplete";
            publish();
            host.restoreFocus();
        }
        Entry permission = waitingPermission;
        if (permission != null) {
            waitingPermission = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    && activity.getPackageManager().canRequestPackageInstalls()) {
                permission.state = "ready";
                publish();
                install(permission);
            } else {
                permission.state = "permission";
                publish();
            }
        }
        if (visible) {
            for (Entry entry : entries.values()) markInstalled(entry);
            publish();
        }
    }

    /**
     * Only the stored flag is cleared; the in-memory visible value is kept so resume can restore
     * the flag.
     */
    void pause() {
        preferences.edit().putBoolean("visible", false).apply();
    }

    /**
     * Manifest bodies are capped at 64 KiB: with 65,000 bytes buffered, a 4,096-byte chunk gives
     * 69,096 > 65,536 and fails with "metadata_size". The body is decoded as UTF-8.
     */
    private String read(String source, int epoch) throws Exception {
        HttpURLConnection request = open(source, epoch);
        try (InputStream input = request.getInputStream();
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int count;
            while ((count = input.read(buffer)) != -1) {
                ensureValid(epoch);
                if (output.size() + count > 64 * 1024) throw new IOException("metadata_size");
                output.write(buffer, 0, count);
            }
            return output.toString("UTF-8");
        } finally {
            request.disconnect();
            if (connection == request) connection = null;
        }
    }

    /**
     * Follows redirects by hand, at most 5, since the sixth response being a redirect ends the
     * loop with "redirect_limit". Every hop must be https without user info, relative Locations
     * resolve against the current URL, and anything but 200 fails. The caller must disconnect the
     * returned connection.
     */
    private HttpURLConnection open(String source, int epoch) throws Exception {
        URL url = new URL(source);
        for (int redirect = 0; redirect < 6; redirect++) {
            ensureValid(epoch);
            if (!"https".equals(url.getProtocol()) || url.getUserInfo() != null) {
                throw new IOException("https_required");
            }
            HttpURLConnection request = (HttpURLConnection) url.openConnection();
            // Published before the blocking response call so cancel or destroy can disconnect it.
            connection = request;
            request.setConnectTimeout(6000);
            request.setReadTimeout(12000);
            request.setInstanceFollowRedirects(false);
            request.setUseCaches(false);
            request.setRequestProperty("Cache-Control", "no-cache");
            // Identity encoding keeps the transferred bytes and Content-Length comparable with the
            // manifest size.
            request.setRequestProperty("Accept-Encoding", "identity");
            request.setRequestProperty("User-Agent", "HongguoTV/0.2.180");
            try {
                int status = request.getResponseCode();
                ensureValid(epoch);
                if (status >= 300 && status < 400) {
                    String location = request.getHeaderField("Location");
                    request.disconnect();
                    if (location == null) throw new IOException("redirect");
                    url = new URL(url, location);
                    continue;
                }
                if (status != HttpURLConnection.HTTP_OK) throw new IOException("http");
                return request;
            } catch (Exception failure) {
                request.disconnect();
                throw failure;
            }
        }
        throw new IOException("redirect_limit");
    }

    private boolean valid(int epoch) {
        return !destroyed && generation.get() == epoch;
    }

    /**
     * Turns invalidation into an IOException so it flows through the normal failure handling.
     */
    private void ensureValid(int epoch) throws IOException {
        if (!valid(epoch)) throw new IOException("cancelled");
    }

    /**
     * Bumping the epoch makes the worker's own failure post a no-op, and disconnecting unblocks a
     * pending read. The cancelled entry returns to available with zero bytes.
     */
    private void cancel() {
        generation.incrementAndGet();
        HttpURLConnection request = connection;
        if (request != null) request.disconnect();
        if (downloading != null) {
            downloading.state = "available";
            downloading.downloaded = 0L;
        }
        downloading = null;
        busy = false;
        publish();
    }

    private void publish() {
        try {
            JSONArray applications = new JSONArray();
            for (Entry entry : entries.values()) {
                JSONObject value = new JSONObject();
                value.put("id", entry.app.id);
                value.put("state", entry.state);
                value.put("error", entry.error);
                // Without a manifest, defaults are reported: the app's min SDK, empty version,
                // size 0.
                value.put("min_sdk",
                        entry.manifest == null ? entry.app.minSdk : entry.manifest.minSdk);
                value.put("version", entry.manifest == null ? "" : entry.manifest.version);
                value.put("size", entry.manifest == null ? 0L : entry.manifest.size);
                value.put("downloaded", entry.downloaded);
                // Every entry but the downloading one reports busy, so the page can disable the
                // others while still offering cancel.
                value.put("busy", busy && downloading != entry);
                // True once nextRoute has moved past the default "view".
                value.put("alternative", !"view".equals(entry.nextRoute));
                applications.put(value);
            }
            snapshot = new JSONObject().put("apps", applications).toString();
        } catch (Exception ignored) {
            snapshot = "{}";
        }
    }

    /**
     * Setting destroyed and bumping the epoch first makes any queued UI posts no-ops before the
     * worker is interrupted with shutdownNow.
     */
    void destroy() {
        destroyed = true;
        generation.incrementAndGet();
        preferences.edit().putBoolean("visible", false).apply();
        activity.unregisterReceiver(resultReceiver);
        HttpURLConnection request = connection;
        if (request != null) request.disconnect();
        worker.shutdownNow();
    }

    /**
     * Methods exposed to the page run on a WebView thread, so they check trust and post real work
     * to the UI thread; untrusted callers get "{}" or nothing.
     */
    final class Bridge {
        @JavascriptInterface
        public String getStatus() {
            return host.trusted() ? snapshot : "{}";
        }

        @JavascriptInterface
        public void setVisible(boolean value) {
            if (!host.trusted()) return;
            activity.runOnUiThread(() -> {
                visible = value;
                // The stored flag is true only when the page is visible and the activity is in the
                // foreground.
                preferences.edit().putBoolean("visible", value && host.foreground()).apply();
            });
        }

        @JavascriptInterface
        public void refresh() {
            if (host.trusted()) activity.runOnUiThread(RecommendedApps.this::load);
        }

        @JavascriptInterface
        public void activate(String id) {
            if (!host.trusted()) return;
            activity.runOnUiThread(() -> {
                Entry entry = entries.get(id);
                // Rechecked on the UI thread, since state may change between posting and running.
                if (!destroyed && visible && host.foreground() && entry != null) {
                    activateEntry(entry);
                }
            });
        }
    }

    /**
     * Per-app mutable state. state is one of idle, loading, available, incompatible, error,
     * downloading, ready, permission, installing or installed; installCode stays 0 until an
     * archive is verified, so the receiver ignores results before then.
     */
    private static final class Entry {
        final RecommendedAppPolicy.App app;
        final File apk;
        final File partial;
        RecommendedAppManifest manifest;
        String state = "idle";
        String error = "";
        long downloaded;
        boolean verified;
        int installCode;
        String nextRoute = "view";

        Entry(RecommendedAppPolicy.App app, File directory) {
            this.app = app;
            apk = new File(directory, app.id + ".apk");
            partial = new File(directory, app.id + ".part");
        }
    }
}
