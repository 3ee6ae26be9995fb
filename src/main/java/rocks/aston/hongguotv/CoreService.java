package rocks.aston.hongguotv;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.UUID;

/**
 * Runs the core program shipped in the native library folder on a free loopback port, in the
 * foreground. The endpoint and startup error are static, so MainActivity can poll them.
 */
public final class CoreService extends Service {
    static final String PROGRAM = "libhongguo_core.so";
    private static final String CHANNEL = "hongguo_core";

    private static volatile CoreEndpoint endpoint;
    private static volatile String startupError;
    private Process process;

    static CoreEndpoint endpoint() {
        return endpoint;
    }

    static String startupError() {
        return startupError;
    }

    /**
     * Clears a previous error before each start, so a retry polls afresh.
     */
    static void prepareStart() {
        startupError = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(1, notification());
        // A start while the core runs keeps it.
        if (process == null || !process.isAlive()) startCore();
        return START_NOT_STICKY;
    }

    private void startCore() {
        endpoint = null;
        try {
            int port;
            try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                port = socket.getLocalPort();
            }
            String instanceId = UUID.randomUUID().toString();
            File data = new File(getFilesDir(), "core");
            data.mkdirs();
            Process started = new ProcessBuilder(
                    new File(getApplicationInfo().nativeLibraryDir, PROGRAM).getPath(),
                    "--port", String.valueOf(port),
                    "--instance", instanceId,
                    "--data", data.getPath())
                    .redirectErrorStream(true)
                    .redirectOutput(new File(data, "core.log"))
                    .start();
            process = started;
            endpoint = new CoreEndpoint(port, instanceId);
            Thread watcher = new Thread(() -> {
                try {
                    int code = started.waitFor();
                    // Only the current program's exit counts; onDestroy clears process first.
                    synchronized (this) {
                        if (process != started) return;
                        process = null;
                    }
                    endpoint = null;
                    startupError = "本机服务已退出（" + code + "），请重试";
                } catch (InterruptedException ignored) {
                }
            }, "hongguo-tv-core-watch");
            watcher.setDaemon(true);
            watcher.start();
        } catch (Exception error) {
            process = null;
            startupError = "本机服务无法启动，请重试";
        }
    }

    private Notification notification() {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                    getString(R.string.notification_title), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL);
        } else {
            builder = new Notification.Builder(this);
        }
        return builder.setSmallIcon(R.drawable.ic_stat_core)
                .setContentTitle(getString(R.string.notification_title))
                .setContentText(getString(R.string.notification_running))
                .setOngoing(true)
                .build();
    }

    @Override
    public void onDestroy() {
        Process running;
        synchronized (this) {
            running = process;
            process = null;
        }
        endpoint = null;
        if (running != null) running.destroy();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
