package rocks.aston.hongguotv;
import android.content.Context;
// SKELETON: to be replaced by the real implementation.
final class DeviceDiagnostics {
    static String snapshot(Context context) { return "{}"; }
    static boolean isTelevision(Context context) { return false; }
}
