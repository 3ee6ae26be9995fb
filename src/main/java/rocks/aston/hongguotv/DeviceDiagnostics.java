package rocks.aston.hongguotv;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;

/** Describes the device for the page's diagnostics. */
final class DeviceDiagnostics {

    // The snapshot is a JSON object string; on any failure it is "{}".
    static String snapshot(Context context) {
        try {
            JSONObject device = new JSONObject();
            device.put("manufacturer", Build.MANUFACTURER);
            device.put("model", Build.MODEL);
            device.put("release", Build.VERSION.RELEASE);
            device.put("sdk", Build.VERSION.SDK_INT);
            JSONArray abis = new JSONArray();
            for (String abi : Build.SUPPORTED_ABIS) abis.put(abi);
            device.put("abis", abis);
            device.put("television", isTelevision(context));
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            device.put("screen_width", metrics.widthPixels);
            device.put("screen_height", metrics.heightPixels);
            device.put("density_dpi", metrics.densityDpi);
            PackageInfo app = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            device.put("app_version", app.versionName);
            device.put("app_version_code", app.versionCode);
            // The WebView package can only be asked for from API 26, and may be absent.
            PackageInfo webView = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? WebView.getCurrentWebViewPackage() : null;
            if (webView != null) {
                device.put("webview_package", webView.packageName);
                device.put("webview_version", webView.versionName);
            }
            return device.toString();
        } catch (Exception ignored) {
            return "{}";
        }
    }

    // A television is the television UI mode or a device with the leanback feature.
    static boolean isTelevision(Context context) {
        int mode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK;
        return mode == Configuration.UI_MODE_TYPE_TELEVISION
                || context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    }
}
