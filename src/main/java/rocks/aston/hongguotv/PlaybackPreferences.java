package rocks.aston.hongguotv;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.JavascriptInterface;

/**
 * Keeps the page's playback preferences in the app, since the page's own storage is tied to the
 * core's port, which changes at every start.
 */
final class PlaybackPreferences {

    private final SharedPreferences preferences;

    PlaybackPreferences(Context context) {
        preferences = context.getSharedPreferences("HongguoTVPlayback", Context.MODE_PRIVATE);
    }

    // A key never set reads as an empty string.
    @JavascriptInterface
    public String get(String key) {
        return preferences.getString(key, "");
    }

    @JavascriptInterface
    public void set(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }
}
