/*
 * Handles the installer's status broadcast for an update, records failures in the
 * "HongguoTVUpdates" preferences and rebroadcasts the outcome inside the app. onReceive ignores
 * broadcasts with another action or without a positive target version code. Otherwise it splits
 * three ways: pending user action launches a confirmation screen, success clears the waiting flags
 * and stored status, and any other status is saved as a failure. Each branch ends with notifyApp.
 * When no confirmation screen can be opened, the session is abandoned and a generic failure is
 * reported.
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
import android.os.Parcelable;

public final class UpdateInstallReceiver extends BroadcastReceiver {

    static final String ACTION_STATUS =
            "rocks.aston.hongguotv.UPDATE_INSTALL_STATUS";
    static final String ACTION_RESULT =
            "rocks.aston.hongguotv.UPDATE_INSTALL_RESULT";
    static final String EXTRA_TARGET_CODE = "update_target_code";
    static final String EXTRA_STATUS = "update_status";
    static final String EXTRA_STATUS_MESSAGE = "update_status_message";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !ACTION_STATUS.equals(intent.getAction())) {
            return;
        }
        // A missing extra reads as 0, so such broadcasts are ignored.
        int target = intent.getIntExtra(EXTRA_TARGET_CODE, 0);
        if (target <= 0) {
            return;
        }
        // A broadcast with no status is treated as a failure, never as success.
        int status = intent.getIntExtra(
                PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE
        );
        String message = intent.getStringExtra(
                PackageInstaller.EXTRA_STATUS_MESSAGE
        );
        SharedPreferences prefs = context.getSharedPreferences(
                "HongguoTVUpdates",
                Context.MODE_PRIVATE
        );
        if (UpdateInstallStatus.needsUserAction(status)) {
            // If the screen opens, the app is told the original pending status with an empty
            // message.
            if (startUserConfirmation(context, intent, target)) {
                notifyApp(context, target, status, "");
            } else {
                // -1 marks a missing session id; only ids of zero or more are abandoned.
                int sessionId = intent.getIntExtra(
                        PackageInstaller.EXTRA_SESSION_ID,
                        -1
                );
                if (sessionId >= 0) {
                    // Abandoning is best effort: its errors are swallowed so the failure is still
                    // saved and broadcast.
                    try {
                        context.getPackageManager()
                                .getPackageInstaller()
                                .abandonSession(sessionId);
                    } catch (Exception ignored) {
                    }
                }
                String result =
                        "系统无法打开安装确认界面";
                saveFailure(prefs, target, PackageInstaller.STATUS_FAILURE, result);
                notifyApp(context, target, PackageInstaller.STATUS_FAILURE, result);
            }
        } else if (status == PackageInstaller.STATUS_SUCCESS) {
            // Success clears both waiting flags and the stored status and message, but leaves
            // install_target_code in place.
            prefs.edit()
                    .putBoolean("waiting_permission", false)
                    .putBoolean("waiting_installer", false)
                    .remove("install_status")
                    .remove("install_message")
                    .apply();
            notifyApp(context, target, status, "");
        } else {
            // Stores the raw installer message; notifyApp is given an empty string when it is
            // null.
            saveFailure(prefs, target, status, message);
            notifyApp(context, target, status, message == null ? "" : message);
        }
    }

    // Opens the installer's confirmation screen, falling back to viewing the downloaded APK.
    private boolean startUserConfirmation(
            Context context,
            Intent intent,
            int target
    ) {
        // Prefers the intent the installer supplied in EXTRA_INTENT. NEW_TASK is needed because a
        // receiver has no activity task to start it from.
        Intent confirm = parcelableIntent(intent);
        if (confirm != null) {
            try {
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(confirm);
                return true;
            } catch (Exception ignored) {
                // If that launch throws, the session is abandoned before falling back, so it is
                // not left open alongside the view route.
                int sessionId = intent.getIntExtra(
                        PackageInstaller.EXTRA_SESSION_ID,
                        -1
                );
                if (sessionId >= 0) {
                    try {
                        context.getPackageManager()
                                .getPackageInstaller()
                                .abandonSession(sessionId);
                    } catch (Exception ignoredAgain) {
                    }
                }
            }
        }
        try {
            Intent view = new Intent(Intent.ACTION_VIEW);
            // The fallback opens a content URI built from this app's package name; the ClipData
            // and the read-grant flag let the receiving activity read it.
            Uri uri = Uri.parse("content://"
                    + context.getPackageName()
                    + ".updates/apk");
            view.setDataAndType(
                    uri,
                    "application/vnd.android.package-archive"
            );
            view.setClipData(
                    ClipData.newUri(
                            context.getContentResolver(),
                            "update",
                            uri
                    )
            );
            view.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_GRANT_READ_URI_PERMISSION
            );
            view.putExtra(EXTRA_TARGET_CODE, target);
            context.startActivity(view);
            return true;
        } catch (Exception ignored) {
            // Returning false makes onReceive abandon the session and report a generic failure.
            return false;
        }
    }

    /**
     * On API 33 and later the typed getParcelableExtra is used; older versions use the untyped
     * call plus an instanceof check. Any exception yields null, which skips straight to the view
     * fallback.
     */
    @SuppressWarnings("deprecation")
    private Intent parcelableIntent(Intent intent) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                return intent.getParcelableExtra(
                        Intent.EXTRA_INTENT,
                        Intent.class
                );
            }
            Parcelable value = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            return value instanceof Intent ? (Intent) value : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    private void saveFailure(
            SharedPreferences prefs,
            int target,
            int status,
            String message
    ) {
        // Saves the failure under its target code, storing a null message as "", and sets
        // waiting_installer to true, the opposite of what the success branch writes.
        prefs.edit()
                .putInt("install_target_code", target)
                .putInt("install_status", status)
                .putString(
                        "install_message",
                        message == null ? "" : message
                )
                .putBoolean("waiting_installer", true)
                .apply();
    }

    private void notifyApp(
            Context context,
            int target,
            int status,
            String message
    ) {
        // setPackage limits delivery of the result to this app's own receivers.
        Intent result = new Intent(ACTION_RESULT)
                .setPackage(context.getPackageName());
        result.putExtra(EXTRA_TARGET_CODE, target)
                .putExtra(EXTRA_STATUS, status)
                .putExtra(
                        EXTRA_STATUS_MESSAGE,
                        message == null ? "" : message
                );
        context.sendBroadcast(result);
    }
}
