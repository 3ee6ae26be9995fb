package rocks.aston.hongguotv;
import android.content.Context;
import android.content.Intent;
import org.json.JSONObject;
// SKELETON: to be replaced by the real implementation.
final class TvHomeChannelManager {
    TvHomeChannelManager(Context context) { }
    static JSONObject parseLaunchIntent(Intent intent) { return null; }
    void ensureDefaultChannel(boolean pageReady) { }
    void syncRecommendations(String payload) { }
    void destroy() { }
}
