/*
 * Copies a centred, portrait-shaped crop of a SurfaceView's frame with PixelCopy into a bitmap 192
 * pixels tall. The bitmap is JPEG-encoded on a background thread and handed to the page as a
 * base64 data URL through a global JavaScript callback. The PixelCopy callback and the final reply
 * run on the main looper, and encoding runs on a worker thread created on first use. busy allows
 * one capture in flight, and lastRequest allows at most one start per 950 ms. Once close is
 * called, no further reply is delivered.
 */
package rocks.aston.hongguotv;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;

final class PortraitBackdropCapture {
    interface Guard {
        boolean valid();
    }

    private final WebView web;
    private final Handler main = new Handler(Looper.getMainLooper());
    private HandlerThread thread;
    private Handler worker;
    /**
     * Starts at -1000 so the first request clears the 950 ms throttle even when uptime is near
     * zero: now minus -1000 is at least 1000.
     */
    private long lastRequest = -1_000L;
    /**
     * Set when a capture starts and cleared on every failure path or after the encode result is
     * posted back to main.
     */
    private boolean busy;
    private boolean destroyed;

    PortraitBackdropCapture(WebView web) { this.web = web; }
    static boolean supported() { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O; }

    // PixelCopy for a SurfaceView needs API 26; requests return early when unsupported.
    @SuppressWarnings("NewApi")
    void request(SurfaceView surface, String sessionId, String requestId, double ratio, Guard guard) {
        // The guard is also rechecked before encoding and before replying, so a capture started
        // for a stale session is dropped at each stage.
        if (!supported() || destroyed || busy
                || !PortraitBackdropGeometry.validRequest(sessionId, requestId) || !guard.valid()) return;
        long now = SystemClock.uptimeMillis();
        // Example: starts at 1000 ms and 1500 ms; the second is dropped because 500 < 950.
        if (now - lastRequest < 950 || surface == null || !surface.getHolder().getSurface().isValid()) return;
        int[] crop = PortraitBackdropGeometry.crop(surface.getHolder().getSurfaceFrame().width(), surface.getHolder().getSurfaceFrame().height(), ratio);
        if (crop == null) return;
        // The timestamp and busy flag are set only after a valid crop exists, so rejected requests
        // do not use up the throttle window.
        lastRequest = now; busy = true;
        // PixelCopy scales the crop into this bitmap, which is 192 tall and 192×ratio wide; ratio
        // 0.5625 gives 108×192.
        int width = Math.max(1, (int) Math.round(192 * ratio)); Bitmap bitmap = null;
        try {
            bitmap = Bitmap.createBitmap(width, 192, Bitmap.Config.ARGB_8888);
            copy(surface, new Rect(crop[0], crop[1], crop[2], crop[3]), bitmap, sessionId, requestId, ratio, guard);
        } catch (RuntimeException | OutOfMemoryError e) {
            // A synchronous failure clears busy without replying, so the page gets no callback for
            // this request.
            if (bitmap != null) bitmap.recycle();
            busy = false;
        }
    }

    private void copy(SurfaceView surface, Rect source, Bitmap bitmap, String sessionId, String requestId, double ratio, Guard guard) {
        PixelCopy.request(surface, source, bitmap, result -> {
            // A failed copy still replies, with an empty URL; reply itself drops it if the capture
            // was closed or the guard is invalid.
            if (result != PixelCopy.SUCCESS || destroyed || !guard.valid()) {
                bitmap.recycle(); busy = false; reply(sessionId, requestId, "", ratio, guard); return;
            }
            try {
                // The worker thread is created lazily on the first successful copy and reused for
                // later ones.
                if (worker == null) { thread = new HandlerThread("portrait-artwork", android.os.Process.THREAD_PRIORITY_BACKGROUND); thread.start(); worker = new Handler(thread.getLooper()); }
                // post returns false once the worker looper has quit; the bitmap is then freed
                // here, because encode will never run.
                if (!worker.post(() -> encode(bitmap, sessionId, requestId, ratio, guard))) { bitmap.recycle(); busy = false; }
            } catch (RuntimeException | OutOfMemoryError e) { bitmap.recycle(); busy = false; }
        }, main);
    }

    private void encode(Bitmap bitmap, String sessionId, String requestId, double ratio, Guard guard) {
        String url = "";
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Quality 55; output over 100000 bytes is discarded, and the page then receives an
            // empty URL.
            if (bitmap.compress(Bitmap.CompressFormat.JPEG, 55, out) && out.size() <= 100_000)
                url = "data:image/jpeg;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        } catch (RuntimeException | OutOfMemoryError ignored) {
        } finally { bitmap.recycle(); }
        String reply = url;
        // busy is cleared on the main handler, the same thread as the other callback-side writes.
        main.post(() -> { busy = false; reply(sessionId, requestId, reply, ratio, guard); });
    }

    private void reply(String sessionId, String requestId, String url, double ratio, Guard guard) {
        if (destroyed || !guard.valid()) return;
        try {
            // The call does nothing if the page has not defined the receiver. The ids and URL are
            // JSON-quoted, and ratio is appended as Java's double text.
            web.evaluateJavascript("window.HongguoPortraitBackdropReceive&&window.HongguoPortraitBackdropReceive("
                + JSONObject.quote(sessionId) + "," + JSONObject.quote(requestId) + "," + JSONObject.quote(url) + "," + ratio + ")", null);
        } catch (RuntimeException ignored) {}
    }

    /**
     * quitSafely lets an already queued encode finish; its posted reply is then dropped because
     * destroyed is set.
     */
    void close() {
        destroyed = true;
        if (thread != null) thread.quitSafely();
        thread = null; worker = null;
    }
}
