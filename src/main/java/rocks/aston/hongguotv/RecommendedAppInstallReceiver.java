/*
 * Receives the PackageInstaller status broadcast for a recommended-app install and matches it
 * against the session id and target version code stored in shared preferences. It records the
 * final status there and rebroadcasts it within this package as ACTION_RESULT. When the installer
 * asks for user action, the app must be marked visible. It then launches the system confirmation,
 * or abandons the session and opens the cached APK with a view intent. If the app is not visible
 * or neither launch works, the session is abandoned and the status is recorded as aborted.
 */
package rocks.aston.hongguotv;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;

public final class RecommendedAppInstallReceiver extends BroadcastReceiver {
    /**
     * Per-app keys are built as id plus ".code", ".session" and ".status", next to a shared
     * "visible" flag.
     */
    static final String PREFERENCES = "HongguoRecommendedApps";
    static final String ACTION_STATUS = "rocks.aston.hongguotv.RECOMMENDED_INSTALL_STATUS";
    static final String ACTION_RESULT = "rocks.aston.hongguotv.RECOMMENDED_INSTALL_RESULT";

    @Override public void onReceive(Context context, Intent intent) {
        if (intent == null || !ACTION_STATUS.equals(intent.getAction())) return;
        String id = intent.getStringExtra("app_id");
        // find throws for an unknown or null id, so such broadcasts are ignored.
        try { RecommendedAppPolicy.find(id); } catch (IllegalArgumentException ignored) { return; }
        SharedPreferences preferences =
                context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        int session = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1);
        int code = intent.getIntExtra("target_code", 0);
        // Drops broadcasts from an older session or for a different target code, and those missing
        // either extra.
        if (code <= 0 || code != preferences.getInt(id + ".code", 0)
                || session < 0 || session != preferences.getInt(id + ".session", -1)) return;
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION
                && (!preferences.getBoolean("visible", false) || !confirmation(context, intent, id))) {
            try { context.getPackageManager().getPackageInstaller().abandonSession(session); }
            catch (RuntimeException ignored) {}
            status = PackageInstaller.STATUS_FAILURE_ABORTED;
        }
        // The status is saved before the result broadcast, so listeners reading preferences see
        // the same value.
        preferences.edit().putInt(id + ".status", status).apply();
        // setPackage limits delivery of the result to this app.
        context.sendBroadcast(new Intent(ACTION_RESULT).setPackage(context.getPackageName())
                .putExtra("app_id", id).putExtra("target_code", code).putExtra("status", status));
    }

    @SuppressWarnings("deprecation")
    private boolean confirmation(Context context, Intent result, String id) {
        Intent confirmation = null;
        try {
            // API 33 and later use the typed getter; older versions check the extra's type before
            // casting.
            confirmation = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? result.getParcelableExtra(
                    Intent.EXTRA_INTENT, Intent.class)
                    : result.getParcelableExtra(Intent.EXTRA_INTENT) instanceof Intent
                    ? (Intent) result.getParcelableExtra(Intent.EXTRA_INTENT) : null;
        } catch (RuntimeException ignored) {}
        if (confirmation != null) try {
            confirmation.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(confirmation); return true;
        } catch (RuntimeException ignored) {}
        // The pending session is abandoned before the view-intent fallback, so only the view
        // install remains.
        int session = result.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1);
        try { if (session >= 0) context.getPackageManager().getPackageInstaller()
                .abandonSession(session); } catch (RuntimeException ignored) {}
        try {
            // The fallback expects the archive at cache/recommended-apps/<id>.apk and returns
            // false if it is absent.
            File apk = new File(context.getCacheDir(), "recommended-apps/" + id + ".apk");
            if (!apk.isFile()) return false;
            // The authority must match a FileProvider declared for this package with that suffix,
            // or this throws and the method returns false.
            Uri uri = FileProvider.getUriForFile(context,
                    context.getPackageName() + ".recommendedapps", apk);
            Intent install = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive");
            // ClipData carries the URI as well, so the read grant applies to the receiving
            // installer.
            install.setClipData(ClipData.newUri(context.getContentResolver(), "apk", uri));
            install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(install); return true;
        } catch (RuntimeException e) { return false; }
    }
}
