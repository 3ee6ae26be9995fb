package rocks.aston.hongguotv;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
// SKELETON: to be replaced by the real implementation.
public final class CoreService extends Service {
    static CoreEndpoint endpoint() { return null; }
    static String startupError() { return null; }
    static void prepareStart() { }
    @Override public IBinder onBind(Intent intent) { return null; }
}
