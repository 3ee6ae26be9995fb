/*
 * Robolectric tests of the native video player that the page drives through the
 * HongguoNativePlayer bridge. A local HTTP server serves a bundled MP4 clip, records every
 * requested path, and answers 404 for anything but /clip.mp4. Tests register a shadow H.264
 * decoder where one is needed. The Page shadow records every script the app evaluates on any
 * WebView, and tests search that list for the events, progress and capture results the player
 * reports. Page.calls is cleared before each launch, so indexes start at zero in every test.
 */
package rocks.aston.hongguotv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Looper;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.FrameLayout;
import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;
import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodec.CodecConfig;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;
import rocks.aston.hongguotv.stubs.DisplayStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DisplayStandIn.SurfaceViewShadow.class, NativePlayerTest.Page.class})
public class NativePlayerTest {
    /** The page's side: keeps every script the app evaluates (Robolectric keeps the last). */
    @Implements(WebView.class)
    public static class Page extends DisplayStandIn.WebViewShadow {
        /**
         * Static, so scripts from every WebView the app creates land in one list. Copy-on-write
         * lets it be read while scripts are still being added.
         */
        static final List<String> calls = new CopyOnWriteArrayList<>();

        @Implementation @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // Records only: the script is never run and the callback is never invoked.
            calls.add(script);
        }
    }

    // Paths in request order, added by the server's handler thread.
    private final List<String> served = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private String base;
    private ActivityController<MainActivity> app;
    private PlayerBridge player;

    @Before
    public void start() throws Exception {
        byte[] clip = getClass().getResourceAsStream("/native-player.mp4").readAllBytes();
        // Port 0 lets the system pick a free port. base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            served.add(exchange.getRequestURI().getPath());
            boolean found = exchange.getRequestURI().getPath().equals("/clip.mp4");
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? clip.length : -1);
            if (found) exchange.getResponseBody().write(clip);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Clears media3's cached decoder lookups, so the decoder registered by the running test is
        // the one found.
        MediaCodecUtil.clearDecoderInfoCache();
        Page.calls.clear();
        app = AppStart.launch();
        player = (PlayerBridge) shadowOf(AppStart.webView(app.get()))
                .getJavascriptInterface("HongguoNativePlayer");
    }

    @After
    public void stop() {
        // Ends the activity before the core and the server stop.
        app.pause().stop().destroy();
        AppStart.stopCore();
        server.stop(0);
    }

    /** The device's H.264 decoder; frames go to the display stand-in's surface. */
    private static void avcDecoder(CodecConfig.Codec codec) {
        CodecProfileLevel level = new CodecProfileLevel();
        level.profile = CodecProfileLevel.AVCProfileBaseline;
        level.level = CodecProfileLevel.AVCLevel52;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("c2.android.avc.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1920, 1080))
                        .setProfileLevels(new CodecProfileLevel[] {level})
                        .setColorFormats(new int[] {0x7f420888}).build())
                .build());
        // 64000-byte input and output buffers. The codec callback decides what each buffer
        // becomes: a pass-through copy yields frames, and a throwing onConfigured breaks the
        // start.
        ShadowMediaCodec.addDecoder("c2.android.avc.decoder", new CodecConfig(64000, 64000, codec));
    }

    private String urls(String... names) {
        // urls("a", "b") gives {"urls":["<base>a","<base>b"]}.
        return "{\"urls\":[\"" + base + String.join("\",\"" + base, names) + "\"]}";
    }
    /** Index of the first script from index from on that contains part, or -1. */
    private static int sent(int from, String part) {
        for (int i = from; i < Page.calls.size(); i++) {
            if (Page.calls.get(i).contains(part)) return i;
        }
        return -1;
    }

    private static String event(String id, String type) {
        // Ends at the comma after the type, so a payload can be appended to match a full event.
        return "HongguoNativePlayback.event(\"" + id + "\",\"" + type + "\",";
    }

    /** Position in the next progress report. */
    private static long position() throws InterruptedException {
        // Only scripts added after this index count, so an earlier report is never read again.
        int from = Page.calls.size();
        AppStart.waitFor(10, () -> sent(from, ".progress(\"s1\"") >= 0);
        // From the first script at or after that index containing "ss(", takes the two trailing
        // numbers. The first is returned as the position, and the second must be exactly 6000.
        Matcher m = Pattern.compile(",(\\d+),6000\\)$").matcher(Page.calls.get(sent(from, "ss(")));
        assertTrue(m.find());
        return Long.parseLong(m.group(1));
    }

    @Test
    public void playsTheSecondUrlWhenTheFirstFails() throws Exception {
        avcDecoder((in, out) -> out.put(in));
        // Bounds are fractions: full width and the top half.
        player.bounds(0f, 0f, 1f, 0.5f);
        // missing.mp4 gets a 404, so the player moves on to clip.mp4.
        player.play("s1", urls("missing.mp4", "clip.mp4"));
        AppStart.waitFor(10, () -> sent(0, event("s1", "playing")) >= 0);
        // The frame event carries the clip's 96 by 160 size. A buffering event must come before
        // it, and it must not be the first script.
        int frame = sent(0, event("s1", "frame") + "{\"width\":96,\"height\":160}");
        assertTrue(sent(0, event("s1", "buffering")) < frame && frame > 0);
        assertEquals("/missing.mp4", served.get(0));
        assertEquals("/clip.mp4", served.get(served.size() - 1));
        // The video layer is the first child of the WebView's parent, so it is drawn beneath the
        // page.
        View layer = ((ViewGroup) AppStart.webView(app.get()).getParent()).getChildAt(0);
        assertEquals(View.VISIBLE, layer.getVisibility());
        assertEquals(235, layer.getHeight());
        assertTrue(position() > 0);

        // Requests a still capture tagged 7. The result is a JPEG data URL whose slash is escaped
        // as JSON writes it.
        player.capturePortraitBackdrop("s1", "7");
        AppStart.waitFor(0, () -> sent(0, "Receive(\"s1\",\"7\",\"data:image\\/jpeg;base64,") >= 0);

        player.pause();
        AppStart.waitFor(10, () -> sent(0, event("s1", "paused")) >= 0);
        // Two successive reports while paused must give the same position.
        assertEquals(position(), position());
        player.seekTo(2.5);
        // A seek to 2.5 seconds is reported as 2500.
        assertEquals(2500, position());
        // Taken before resume, so the playing event from the first start is not counted.
        int resumed = Page.calls.size();
        player.resume();
        AppStart.waitFor(10, () -> sent(resumed, event("s1", "playing")) >= 0);
        assertTrue(position() > 2500);

        player.stop();
        // After 600 ms to let the stop settle, two more seconds must add no script: nothing is
        // reported after the stop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        int stopped = Page.calls.size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(stopped, Page.calls.size());
        assertEquals(View.GONE, layer.getVisibility());
    }

    @Test
    public void triesTheNextUrlWhenResumedBeforeTheFirstFrame() throws Exception {
        // Accepts connections and never answers, so the first URL never renders a frame.
        try (ServerSocket stalled = new ServerSocket(0, 8, InetAddress.getLoopbackAddress())) {
            player.bounds(0f, 0f, 1f, 1f);
            player.play("t1", "{\"urls\":[\"http://127.0.0.1:" + stalled.getLocalPort()
                    + "/stalled.mp4\",\"" + base + "clip.mp4\"]}");
            AppStart.waitFor(10, () -> sent(0, event("t1", "buffering")) >= 0);
            // A pause and resume before any frame, followed by 25 seconds of looper time, must
            // make the player drop the stalled URL and request the clip.
            player.pause();
            player.resume();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
            AppStart.waitFor(10, () -> served.contains("/clip.mp4"));
        }
    }

    @Test
    public void refusesBadRequestsAndEndsOnDecoderFailure() throws Exception {
        // No valid URL: a plain error. No bounds yet: the display is refused.
        player.play("e1", "{\"urls\":[\"ftp://h/a.mp4\",\"\"],\"source\":\"file:///a.mp4\"}");
        player.play("e2", urls("clip.mp4"));
        AppStart.waitFor(10, () -> sent(0, event("e2", "error") + "{\"kind\":\"display\"}") >= 0);
        // e1's payload must be an empty object, matched up to the closing parenthesis.
        assertTrue(sent(0, event("e1", "error") + "{})") >= 0);

        // A decoder that fails to start ends the session without trying the second URL.
        avcDecoder(new CodecConfig.Codec() {
            @Override public void process(ByteBuffer in, ByteBuffer out) {}

            @Override public void onConfigured(MediaFormat f, Surface s, MediaCrypto c, int flags) {
                throw new IllegalStateException("broken decoder");
            }
        });
        player.bounds(0f, 0f, 1f, 1f);
        player.play("d1", urls("clip.mp4", "other.mp4"));
        // The error names the decoder and carries code 4001, and other.mp4 must never be
        // requested.
        String failed = event("d1", "error") + "{\"kind\":\"decoder\",\"code\":4001}";
        AppStart.waitFor(10, () -> sent(0, failed) >= 0);
        assertFalse(served.contains("/other.mp4"));
    }

    @Test
    public void keepsDecoderModeSafeStartAndDiagnosticsForTheNextStart() throws Exception {
        assertEquals(35, Util.SDK_INT); // media3 keeps the real SDK, the app sees API 23
        // The finally block restores 35, the value checked above, because SDK_INT is static.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
        try {
            // Safe start is reported at first here, and is no longer reported once a decoder mode
            // has been set.
            assertTrue(player.safeStart());
            player.setDecoderMode("fast");
            // At API 23 a request for fast is kept as standard.
            assertEquals("standard", player.decoderMode());
            player.setDecoderMode("compatibility");
            assertEquals("compatibility", player.decoderMode());
            assertFalse(player.safeStart());

            // Playback starts, then the process dies: the next start is a safe start.
            player.bounds(0f, 0f, 1f, 1f);
            player.play("c1", urls("clip.mp4"));
            AppStart.waitFor(10, () -> sent(0, event("c1", "buffering")) >= 0);
            // A second adapter from the factory reads what the first one left: playback started
            // and never stopped cleanly, so it reports a safe start and the last diagnostics.
            NativePlayerAdapter next = PlayerFactory.create(
                    new WebView(app.get()), new FrameLayout(app.get()));
            assertTrue(next.safeStart());
            String kept = next.diagnostics();
            assertTrue(kept, kept.contains("\"state\":\"buffering\",\"surface\":\"SurfaceView\","
                    + "\"mode\":\"compatibility\",\"audio_output\":\"PCM\""));
            player.stop();
            shadowOf(Looper.getMainLooper()).idle();
            // After a clean stop that record is cleared, so a later start is no longer a safe
            // start.
            assertFalse(next.safeStart());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }
}
