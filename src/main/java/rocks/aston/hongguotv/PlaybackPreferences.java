package rocks.aston.hongguotv;
import android.content.Context;
// SKELETON: to be replaced by the real implementation.
final class PlaybackPreferences {
    PlaybackPreferences(Context context) { }
}
