/*
 * Bridges a WebView page to a native Media3 ExoPlayer that draws into a SurfaceView inside a
 * holder layout placed over the page. Page JavaScript calls the @JavascriptInterface methods,
 * which check their arguments and post the real work to a main-thread handler, where all player
 * and session state is read and written. play() builds a Session of candidate URLs, and
 * startCandidate() loads one of them into a player that ensurePlayer() reuses or rebuilds to match
 * the session's codec, header and live settings. Listener callbacks move on to the next URL
 * through retry() after stream errors or a first-frame timeout, or end the session through fail();
 * events, progress ticks and errors go back to the page through evaluateJavascript. Callbacks
 * compare the session reference and a generation#candidate#decoderAttempt media id, so events from
 * earlier players or candidates are ignored.
 */
package rocks.aston.hongguotv;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Besides the page-facing methods, the host drives onPause(), onResume() and destroy(); after
 * destroy() the destroyed flag makes queued and late callbacks return early.
 */
final class PlayerBridge implements NativePlayerAdapter {
    private final WebView web;
    private final FrameLayout holder;
    private final PortraitBackdropCapture portraitBackdrop;
    private final SharedPreferences preferences;
    private final SurfaceView surface;
    private final TextureView texture;
    /**
     * The view placed inside holder and measured for diagnostics; it is the same object as
     * surface.
     */
    private final View renderView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The active session, or null after begin(), stop() or destroy(). Callbacks compare it by
     * identity, so replacing it makes every pending callback for the old one a no-op.
     */
    private Session session;
    private ExoPlayer player;
    /**
     * The pending first-frame watchdog, kept so clearTimeout() can remove it from the handler;
     * null when none is armed.
     */
    private Runnable timeout;
    /**
     * Set by onPause() and cleared by onResume(); while set, playback is not started and the
     * first-frame watchdog does not retry.
     */
    private boolean background;
    private boolean destroyed;
    /**
     * Pre-incremented in play(), so the first session gets generation 1. It feeds mediaId(), which
     * keeps ids from different sessions apart even when their candidate and attempt counters
     * match.
     */
    private long nextSessionGeneration;

    /**
     * Volatile because diagnostics() returns it on the JavaScript thread while updateDiagnostic()
     * replaces it on the main thread. It starts as the snapshot persisted by the previous run.
     */
    private volatile String diagnostic = "{}";
    /**
     * Mutable diagnostic map for the current session. play() replaces it, and it is serialized
     * into diagnostic on each update.
     */
    private JSONObject diagnosticFields = new JSONObject();

    /**
     * The settings the current player was built with. ensurePlayer() compares them with the target
     * session to decide whether the player can be reused, and releasePlayer() resets them.
     */
    private Map<String, String> playerHeaders = Collections.emptyMap();
    private boolean playerCompatibility;
    private boolean playerPcmAudio;
    private boolean playerLive;
    private boolean playerForceSoftwareHevc;
    private boolean playerHardwareHevc;
    /**
     * Decoded video size and pixel aspect ratio from onVideoSizeChanged; zero width or height
     * means unknown, and fit() then leaves the view alone.
     */
    private int videoWidth;
    private int videoHeight;
    private float pixelRatio = 1f;
    private float requestedVolume = 1f;
    /**
     * Starts muted, so playback stays silent until the page calls setVolume() with muted false.
     */
    private boolean requestedMuted = true;
    /**
     * Player rectangle as fractions (0 to 1) of the WebView's width and height. bounds() stores
     * them and applyBounds() turns them into pixels.
     */
    private float left;
    private float top;
    private float width;
    private float height;

    /**
     * A progress loop that re-posts itself every 500 ms from the constructor until destroy()
     * removes all handler callbacks. It only reports once the current session has rendered a first
     * frame.
     */
    private final Runnable progress = new Runnable() {
        @Override
        public void run() {
            if (destroyed) return;
            Session current = session;
            if (current != null && player != null && current.firstFrame) {
                long duration = player.getDuration();
                long position = player.getCurrentPosition();
                // The playback clock reports a fault for non-live sessions.
                boolean clockFault = !current.live && current.clock.observe(
                        position,
                        SystemClock.elapsedRealtime(),
                        player.isPlaying() && !background);
                // A clock fault ends the session at once with kind "clock"; unlike stream errors,
                // it does not try the next URL.
                if (clockFault) {
                    fail(current, "clock", 0);
                } else {
                    // Refreshes the snapshot but keeps the last recorded state, so a tick does not
                    // overwrite "paused" or "buffering".
                    updateDiagnostic(current, diagnosticFields.optString("state", "playing"));
                    // getDuration() can be negative before the duration is known, so it is clamped
                    // to 0 before it goes to the page.
                    web.evaluateJavascript("window.HongguoNativePlayback&&window.HongguoNativePlayback.progress("
                            + JSONObject.quote(current.id) + "," + position + "," + Math.max(0L, duration) + ")", null);
                }
            }
            // Re-posted even with no session, so ticks resume as soon as a later session reaches
            // its first frame.
            handler.postDelayed(this, 500L);
        }
    };

    /**
     * Per-play state. The final fields fix the player configuration for the session, and the
     * mutable ones track retry progress through the candidate URLs and decoder attempts.
     */
    private static final class Session {
        final long generation;
        final String id;
        final List<String> urls;
        final Map<String, String> headers;
        final boolean live;
        final boolean compatibility;
        final boolean pcmAudio;
        final boolean hardwareHevc;
        String diagnosticId = "";
        /**
         * Starts false and is set by retrySoftwareHevc(). Because ensurePlayer() compares it,
         * setting it forces a new player with HEVC restricted to software decoders.
         */
        boolean forceSoftwareHevc;
        boolean triedSoftwareHevcFallback;
        /**
         * Index into urls of the URL being tried; retry() moves it forward and fails the session
         * once it passes the end.
         */
        int candidate;
        /**
         * Bumped on the software-HEVC retry so that mediaId() changes even though the same URL is
         * reloaded.
         */
        int decoderAttempt;
        /**
         * Start position in milliseconds for the next load. It is set from the request and moved
         * forward on retries of non-live streams.
         */
        long position;
        boolean firstFrame;
        final PlaybackClock clock = new PlaybackClock();
        boolean wantsPlay = true;

        Session(long generation, String id, List<String> urls, Map<String, String> headers, boolean live,
                boolean compatibility, boolean hardwareHevc) {
            this.generation = generation;
            this.id = id;
            this.urls = urls;
            this.headers = headers;
            this.live = live;
            this.compatibility = compatibility;
            // Derived once from the compatibility flag, the live flag and the running API level,
            // so toggling settings later does not affect this session.
            this.pcmAudio = PlaybackCodecPolicy.pcmAudio(
                    compatibility, live, Build.VERSION.SDK_INT);
            this.hardwareHevc = hardwareHevc;
        }
    }

    /**
     * Builds the render view, loads the persisted diagnostics so diagnostics() reports the last
     * run's snapshot, and starts the progress loop.
     */
    PlayerBridge(WebView web, FrameLayout holder) {
        this.web = web;
        this.holder = holder;
        portraitBackdrop = new PortraitBackdropCapture(web);
        preferences = web.getContext().getSharedPreferences("doudou_playback", Context.MODE_PRIVATE);
        diagnostic = preferences.getString("last_diagnostics", "{}");
        surface = new SurfaceView(web.getContext());
        // With texture null and renderView set to surface, every surface-or-texture branch in this
        // class takes the SurfaceView path.
        texture = null;
        renderView = surface;
        renderView.setFocusable(false);
        holder.addView(renderView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // Hidden until play() has valid bounds and a candidate to start.
        holder.setVisibility(View.GONE);
        handler.postDelayed(progress, 500L);
        // When the holder is resized, the video is re-fitted and the stored view sizes in the
        // diagnostics are refreshed.
        holder.addOnLayoutChangeListener((view, newLeft, newTop, newRight, newBottom,
                oldLeft, oldTop, oldRight, oldBottom) -> {
            fit();
            if (session != null && player != null && holder.getVisibility() == View.VISIBLE) {
                updateDiagnostic(session, diagnosticFields.optString("state", "preparing"));
            }
        });
        // The bounds are fractions of the WebView, so any change in its layout recomputes the
        // holder's pixel margins and size.
        web.addOnLayoutChangeListener((view, newLeft, newTop, newRight, newBottom,
                oldLeft, oldTop, oldRight, oldBottom) -> applyBounds());
    }

    @Override
    @JavascriptInterface
    public boolean isAvailable() {
        return nativePlaybackAvailable(Build.VERSION.SDK_INT);
    }

    @Override
    @JavascriptInterface
    public String engine() {
        return "webview_media3";
    }

    @JavascriptInterface
    public boolean portraitBackdropSupported() {
        return PortraitBackdropCapture.supported();
    }

    /**
     * The request ids are checked on the calling thread; the capture itself is queued to the main
     * thread.
     */
    @JavascriptInterface
    public void capturePortraitBackdrop(String sessionId, String requestId) {
        if (!PortraitBackdropGeometry.validRequest(sessionId, requestId)) return;
        handler.post(() -> {
            Session current = session;
            ExoPlayer activePlayer = player;
            // The candidate index is captured now so that the later check can tell whether
            // playback moved to another URL before the capture finished.
            int candidate = current == null ? -1 : current.candidate;
            if (current == null || activePlayer == null
                    || !current.id.equals(sessionId) || !current.firstFrame) return;
            // The aspect ratio accounts for non-square pixels and is 0 when the video height is
            // unknown. The supplier is evaluated later and lets the capture go ahead only while
            // this same session, player and candidate are still playing in the foreground.
            portraitBackdrop.request(surface, sessionId, requestId,
                    videoHeight > 0
                            ? videoWidth * (double) pixelRatio / videoHeight : 0,
                    () -> !destroyed && !background
                            && session == current && player == activePlayer
                            && current.candidate == candidate
                            && current.wantsPlay && activePlayer.isPlaying());
        });
    }

    @Override
    @JavascriptInterface
    public void play(String id, String request) {
        // Ids must be 1 to 80 characters from [A-Za-z0-9_-] and the request at most 64 KiB;
        // otherwise the call is dropped without any event.
        if (id == null || !id.matches("[A-Za-z0-9_-]{1,80}")
                || request == null || request.length() > 65536) return;
        try {
            JSONObject json = new JSONObject(request);
            JSONArray array = json.optJSONArray("urls");
            List<String> urls = new ArrayList<>();
            if (array != null) {
                // Only the first eight array entries are examined, and invalid ones are skipped.
                // For example, with ten entries of which the third is invalid, entries 0–7 yield
                // seven URLs.
                for (int i = 0; i < Math.min(8, array.length()); i++) {
                    String value = array.optString(i);
                    if (MediaUrlPolicy.valid(value)) urls.add(value);
                }
            }
            String single = json.optString("source", "");
            // The single "source" value is used only when the array produced no valid URL.
            if (urls.isEmpty() && MediaUrlPolicy.valid(single)) urls.add(single);

            Map<String, String> headers = new HashMap<>();
            JSONObject allowed = json.optJSONObject("headers");
            if (allowed != null) {
                // Only these two header names pass through. optString returns an empty string for
                // a missing key, and that passes the length check, so both names are put in the
                // map with empty values when absent.
                for (String key : new String[] {"User-Agent", "Referer"}) {
                    String value = allowed.optString(key);
                    if (value.length() <= 512 && !value.contains("\r") && !value.contains("\n")) {
                        headers.put(key, value);
                    }
                }
            }

            // Everything from here runs on the main thread, where the player and session live.
            handler.post(() -> {
                if (destroyed) return;
                clearTimeout();
                // The previous player is silenced and emptied but not released, so ensurePlayer()
                // can reuse it when the new session needs the same configuration.
                if (player != null) {
                    player.setVolume(0f);
                    player.pause();
                    player.clearMediaItems();
                }
                diagnosticFields = new JSONObject();
                videoWidth = 0;
                videoHeight = 0;
                session = new Session(++nextSessionGeneration, id, urls, headers,
                        "hls".equals(json.optString("format")),
                        "compatibility".equals(decoderMode()),
                        hardwareHevcPreferred());
                String sourceId = json.optString("diagnostic_id", "");
                if (sourceId.matches("[A-Za-z0-9_-]{1,120}")) {
                    session.diagnosticId = sourceId;
                }
                session.position = PlaybackStart.positionMs(
                        json.optDouble("start_position", 0), session.live);
                session.wantsPlay = !json.optBoolean("paused", false);
                // No usable URL: the session is already set, so the error event is delivered under
                // the new id.
                if (urls.isEmpty()) {
                    releasePlayer();
                    holder.setVisibility(View.GONE);
                    markInactive();
                    event(session, "error");
                    return;
                }
                // Fails with "display" when the stored bounds are invalid or would map to an
                // invisible pixel size, for example before bounds() was ever called.
                if (!applyBounds()) {
                    fail(session, "display", 0);
                    return;
                }
                // commit() writes synchronously, so the flag is on disk before decoding starts. On
                // API 23 or lower, for non-live streams, it stays true until markInactive(), and
                // safeStart() reports it on the next launch.
                if (!preferences.edit()
                        .putBoolean("playback_active", Build.VERSION.SDK_INT <= Build.VERSION_CODES.M
                                && !session.live)
                        .commit()) {
                    fail(session, "settings", 0);
                    return;
                }
                holder.setVisibility(View.VISIBLE);
                startCandidate(session);
            });
        } catch (Exception error) {
            handler.post(() -> {
                if (!destroyed) send(id, "error");
            });
        }
    }

    /**
     * Loads the current candidate URL. It is called by play() and by both retry paths, so it
     * resets first-frame state, the clock and the video size before loading.
     */
    private void startCandidate(Session current) {
        if (destroyed || session != current) return;
        current.firstFrame = false;
        current.clock.reset();
        videoWidth = 0;
        videoHeight = 0;
        if (texture != null) {
            // Undoes the scaling from fit() so the new video starts from a full-size view until
            // its size is known.
            texture.setTransform(new Matrix());
        } else {
            surface.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    Gravity.CENTER));
        }
        // The player may be rebuilt here if the session's settings differ from the current
        // player's.
        ExoPlayer active = ensurePlayer(current);
        if (active == null || session != current) return;
        active.setVolume(requestedMuted ? 0f : requestedVolume);
        active.pause();
        active.clearMediaItems();
        event(current, "buffering");
        // The media id tags this exact load; listeners compare it through currentMediaMatches() to
        // drop callbacks from earlier loads.
        MediaItem item = new MediaItem.Builder()
                .setMediaId(mediaId(current))
                .setUri(current.urls.get(current.candidate))
                .setMimeType(current.live
                        ? MimeTypes.APPLICATION_M3U8
                        : MimeTypes.VIDEO_MP4)
                .build();
        // Starts at the recorded position: the request's start for the first URL, or the advanced
        // position on retries.
        active.setMediaItem(item, current.position);
        active.prepare();
        // Prepares in either case but plays only when the page wants playback and the app is in
        // the foreground.
        active.setPlayWhenReady(current.wantsPlay && !background);

        // After 25 s without a first frame, in the foreground, the next URL is tried. The media-id
        // check keeps a late watchdog from skipping a newer load.
        timeout = () -> {
            if (session == current && player == active && currentMediaMatches(current)
                    && !current.firstFrame && !background) {
                retry(current, "first_frame_timeout", 0);
            }
        };
        handler.postDelayed(timeout, 25000L);
    }

    private ExoPlayer ensurePlayer(Session target) {
        // Reuse is allowed only when all six settings match; a change in any one, including the
        // headers map, releases and rebuilds the player.
        if (player != null && playerCompatibility == target.compatibility
                && playerPcmAudio == target.pcmAudio
                && playerLive == target.live && playerHeaders.equals(target.headers)
                && playerForceSoftwareHevc == target.forceSoftwareHevc
                && playerHardwareHevc == target.hardwareHevc) {
            return player;
        }
        releasePlayer();

        // 10 s to connect, 120 s between reads, and the session's headers on every request.
        DefaultHttpDataSource.Factory source = new DefaultHttpDataSource.Factory()
                .setConnectTimeoutMs(10000)
                .setReadTimeoutMs(120000)
                .setDefaultRequestProperties(target.headers);

        // Builds the decoder list for each MIME type: it filters Media3's default list through the
        // policy, splits it into platform-software and other decoders, and lets the policy order
        // them.
        MediaCodecSelector selector = (mimeType, secureRequired, tunnelingRequired) -> {
            if (!PlaybackCodecPolicy.allowsDecoder(mimeType)) {
                // An empty list means no decoder is offered for this MIME type.
                return Collections.emptyList();
            }
            List<MediaCodecInfo> hardware =
                    new ArrayList<>();
            List<MediaCodecInfo> software =
                    new ArrayList<>();
            for (MediaCodecInfo codec :
                    MediaCodecSelector.DEFAULT.getDecoderInfos(
                            mimeType, secureRequired, tunnelingRequired)) {
                if (PlaybackCodecPolicy.excludesDecoderForSoftwareHevc(
                        target.forceSoftwareHevc, mimeType, codec.name)) {
                    continue;
                }
                // Compatibility rules cover every type when the session is in compatibility mode,
                // but only AAC audio when just the PCM audio path is on.
                boolean compatibilityMode = target.compatibility
                        || (target.pcmAudio && MimeTypes.AUDIO_AAC.equals(mimeType));
                if (!PlaybackCodecPolicy.allowsInMode(mimeType, codec.name, compatibilityMode)) {
                    continue;
                }
                (PlaybackCodecPolicy.platformSoftware(codec.name)
                        ? software : hardware).add(codec);
            }
            return PlaybackCodecPolicy.decoderOrder(
                    mimeType, Build.VERSION.SDK_INT,
                    target.hardwareHevc, hardware, software);
        };

        DefaultRenderersFactory renderers =
                PlayerRendererPolicy.create(web.getContext(),
                        target.forceSoftwareHevc, target.pcmAudio, selector);

        ExoPlayer.Builder builder = new ExoPlayer.Builder(web.getContext(), renderers)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(source));
        // Live streams keep a short buffer (3 s minimum, 10 s maximum, 0.75 s before starting, 1.5
        // s after a rebuffer) and no back buffer.
        if (target.live) {
            builder.setLoadControl(new DefaultLoadControl.Builder()
                    .setBufferDurationsMs(3_000, 10_000, 750, 1_500)
                    .setBackBuffer(0, false)
                    .build());
        }
        ExoPlayer active = builder.build();
        player = active;
        playerCompatibility = target.compatibility;
        playerPcmAudio = target.pcmAudio;
        playerLive = target.live;
        playerForceSoftwareHevc = target.forceSoftwareHevc;
        playerHardwareHevc = target.hardwareHevc;
        // A copy is kept, so later comparisons do not depend on the session's own map.
        playerHeaders = new HashMap<>(target.headers);
        if (surface != null) active.setVideoSurfaceView(surface);
        else active.setVideoTextureView(texture);
        // A new player always starts at normal speed; a speed set earlier through setSpeed() is
        // not carried over.
        active.setPlaybackParameters(PlaybackParameters.DEFAULT);
        active.setVolume(requestedMuted ? 0f : requestedVolume);

        active.addAnalyticsListener(new AnalyticsListener() {
            // Records the name of the decoder that was initialized. Callbacks from a stale player
            // or media item are dropped before they touch the shared diagnostic map.
            private void decoder(final String field, final String name) {
                final Session current = session;
                if (current == null || player != active || !currentMediaMatches(current)) return;
                try {
                    diagnosticFields.put(field, name);
                    Format hevcFormat = active.getVideoFormat();
                    // Marks the software-HEVC retry as effective once a platform software decoder
                    // actually opened an H.265 video.
                    if ("video_decoder".equals(field) && target.forceSoftwareHevc
                            && hevcFormat != null
                            && MimeTypes.VIDEO_H265.equals(hevcFormat.sampleMimeType)
                            && PlaybackCodecPolicy.platformSoftware(name)) {
                        diagnosticFields.put("hevc_software_retry", "initialized");
                    }
                } catch (Exception ignored) {
                }
                updateDiagnostic(current, "preparing");
                saveDiagnostic();
            }

            @Override
            public void onVideoDecoderInitialized(final EventTime eventTime, final String name,
                    final long initializedTimestampMs, final long initializationDurationMs) {
                decoder("video_decoder", name);
            }

            @Override
            public void onAudioDecoderInitialized(final EventTime eventTime, final String name,
                    final long initializedTimestampMs, final long initializationDurationMs) {
                decoder("audio_decoder", name);
            }
        });

        active.addListener(new Player.Listener() {
            // True only while this player is still the active one, not destroyed, and playing the
            // current session's media id.
            private boolean current() {
                Session s = session;
                return !destroyed && s != null && player == active
                        && currentMediaMatches(s);
            }

            @Override
            public void onTracksChanged(Tracks tracks) {
                // The session is read first so that fail() and retrySoftwareHevc() later get the
                // same object that current() checked.
                Session s = session;
                if (current()) recordTrackDiagnostics(s, tracks);
                // Tracks exist but no video track was selected, so no decoder accepted any
                // variant. This fails at once instead of trying other URLs.
                if (current() && !tracks.getGroups().isEmpty()
                        && !tracks.isTypeSelected(C.TRACK_TYPE_VIDEO)) {
                    fail(s, "decoder", PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED);
                    return;
                }
                // The policy decides from whether the selected HEVC track exceeds capabilities,
                // whether a frame has been shown, whether the retry was already used, and the
                // hardware preference.
                if (current() && PlaybackCodecPolicy.shouldRetryHevcSoftwareFallback(
                        hasExceedsCapabilitiesHevc(tracks), s.firstFrame,
                        s.triedSoftwareHevcFallback, s.hardwareHevc)) {
                    retrySoftwareHevc(s);
                }
            }

            @Override
            public void onVideoSizeChanged(VideoSize size) {
                if (!current()) return;
                videoWidth = size.width;
                videoHeight = size.height;
                pixelRatio = size.pixelWidthHeightRatio;
                fit();
            }

            @Override
            public void onRenderedFirstFrame() {
                final Session current = session;
                if (!current()) return;
                current.firstFrame = true;
                clearTimeout();
                JSONObject detail = new JSONObject();
                try { detail.put("width", videoWidth).put("height", videoHeight); }
                catch (Exception ignored) {}
                // The volume is applied again at first frame in case it changed while the load was
                // pending.
                active.setVolume(requestedMuted ? 0f : requestedVolume);
                event(current, "frame", detail);
                // A session started paused reports "paused" after its first frame instead of
                // "playing".
                if (!current.wantsPlay) event(current, "paused");
                else if (active.isPlaying()) event(current, "playing");
            }

            @Override
            public void onPlaybackStateChanged(int state) {
                if (current()) {
                    final Session current = session;
                    if (state == Player.STATE_BUFFERING) {
                        current.clock.reset();
                        event(current, "buffering");
                    }
                    if (state == Player.STATE_READY && current.firstFrame) {
                        event(current, current.wantsPlay ? "playing" : "paused");
                    }
                    // The session and player stay in place after the end; only the active flag is
                    // cleared.
                    if (state == Player.STATE_ENDED) {
                        event(current, "ended");
                        markInactive();
                    }
                }
            }

            @Override
            public void onIsPlayingChanged(boolean playing) {
                final Session current = session;
                if (!current()) return;
                // The clock is reset whenever playback stops, so paused time is not counted as
                // playback progress.
                if (!playing) {
                    current.clock.reset();
                    return;
                }
                if (current.firstFrame) event(current, "playing");
            }

            @Override
            public void onPositionDiscontinuity(Player.PositionInfo oldPosition,
                    Player.PositionInfo newPosition, int reason) {
                // Seeks and other jumps reset the clock so the position jump is not taken as a
                // timing fault.
                if (current()) session.clock.reset();
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                if (!current()) return;
                final Session current = session;
                // Decoder failures end the session because other URLs would hit the same decoder;
                // every other kind tries the next URL.
                String kind = PlaybackCodecPolicy.failureKind(error.errorCode);
                if ("decoder".equals(kind)) {
                    fail(current, kind, error.errorCode);
                } else {
                    retry(current, kind, error.errorCode);
                }
            }
        });
        return active;
    }

    /**
     * Records the video tracks, the one selected with its support level, and the unselected HEVC
     * variants, then persists the snapshot.
     */
    private void recordTrackDiagnostics(Session expected, Tracks tracks) {
        if (session != expected) return;
        Format selected = null;
        int selectedSupport = -1;
        boolean hasSelected = false;
        int trackCount = 0;
        StringBuilder rejected = new StringBuilder();
        for (Tracks.Group group : tracks.getGroups()) {
            if (group.getType() != C.TRACK_TYPE_VIDEO) continue;
            for (int trackIndex = 0; trackIndex < group.length; trackIndex++) {
                trackCount++;
                Format format = group.getTrackFormat(trackIndex);
                int support = group.getTrackSupport(trackIndex);
                if (group.isTrackSelected(trackIndex)) {
                    selected = format;
                    selectedSupport = support;
                    hasSelected = true;
                } else if (MimeTypes.VIDEO_H265.equals(format.sampleMimeType)
                        && rejected.length() < 768) {
                    if (rejected.length() > 0) rejected.append(' ');
                    rejected.append(describeFormat(format)).append('=')
                            .append(supportName(support));
                }
            }
        }
        try {
            diagnosticFields
                    .put("video_track", selected == null ? "无" : describeFormat(selected))
                    .put("track_support", selected == null
                            ? "-" : supportName(selectedSupport))
                    .put("track_selected", hasSelected ? "是" : "否")
                    .put("video_track_count", trackCount);
            // The key is removed when no variant qualifies, so values from an earlier track change
            // do not linger.
            if (rejected.length() > 0) {
                diagnosticFields.put("unselected_hevc", rejected.toString());
            } else {
                diagnosticFields.remove("unselected_hevc");
            }
        } catch (Exception ignored) {}

        updateDiagnostic(expected, diagnosticFields.optString("state", "preparing"));
        saveDiagnostic();
    }

    /**
     * True only when the selected video track is H.265 and the renderer reported it as exceeding
     * its capabilities.
     */
    private boolean hasExceedsCapabilitiesHevc(Tracks tracks) {
        for (Tracks.Group group : tracks.getGroups()) {
            if (group.getType() != C.TRACK_TYPE_VIDEO) continue;
            for (int trackIndex = 0; trackIndex < group.length; trackIndex++) {
                if (group.isTrackSelected(trackIndex)
                        && MimeTypes.VIDEO_H265.equals(
                                group.getTrackFormat(trackIndex).sampleMimeType)
                        && group.getTrackSupport(trackIndex)
                                == C.FORMAT_EXCEEDS_CAPABILITIES) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Allowed once per session and never when hardware HEVC is preferred, and only if a platform
     * software H.265 decoder exists.
     */
    private void retrySoftwareHevc(Session expected) {
        if (session != expected || destroyed
                || expected.triedSoftwareHevcFallback
                || expected.hardwareHevc) return;
        boolean softwareAvailable = false;
        try {
            for (MediaCodecInfo codec :
                    MediaCodecSelector.DEFAULT.getDecoderInfos(
                            MimeTypes.VIDEO_H265, false, false)) {
                if (PlaybackCodecPolicy.platformSoftware(codec.name)) {
                    softwareAvailable = true;
                    break;
                }
            }
        } catch (Exception query) {
            // If the decoder query throws, the fallback is abandoned and playback goes on as it
            // is.
            return;
        }
        if (!softwareAvailable) return;

        clearTimeout();
        expected.triedSoftwareHevcFallback = true;
        // Setting forceSoftwareHevc makes ensurePlayer() rebuild the player, and bumping
        // decoderAttempt changes the media id so the old load's callbacks are ignored.
        expected.forceSoftwareHevc = true;
        expected.decoderAttempt++;
        if (player != null && !expected.live) {
            // Keeps the furthest point reached, so the reload does not jump back behind the
            // current position.
            expected.position = Math.max(expected.position,
                    Math.max(0L, player.getCurrentPosition()));
        }
        try {
            // Clears decoder and track fields from the failed attempt so the snapshot shows only
            // the new decoder.
            for (String stale : new String[] {
                    "video_decoder", "audio_decoder", "video_track",
                    "track_support", "track_selected", "video_track_count",
                    "unselected_hevc", "video_mime", "audio_mime",
                    "sample_rate", "channels"
            }) {
                diagnosticFields.remove(stale);
            }
            diagnosticFields.put("hevc_software_retry", "requested");
        } catch (Exception ignored) {}
        // Reloads the same candidate URL instead of advancing.
        startCandidate(expected);
    }

    /**
     * Turns a Media3 format-support constant into its name for diagnostics, with unknown values
     * shown as UNKNOWN(n).
     */
    private static String supportName(int support) {
        switch (support) {
            case C.FORMAT_HANDLED:
                return "FORMAT_HANDLED";
            case C.FORMAT_EXCEEDS_CAPABILITIES:
                return "FORMAT_EXCEEDS_CAPABILITIES";
            case C.FORMAT_UNSUPPORTED_SUBTYPE:
                return "FORMAT_UNSUPPORTED_SUBTYPE";
            case C.FORMAT_UNSUPPORTED_DRM:
                return "FORMAT_UNSUPPORTED_DRM";
            case C.FORMAT_UNSUPPORTED_TYPE:
                return "FORMAT_UNSUPPORTED_TYPE";
            default:
                return "UNKNOWN(" + support + ")";
        }
    }

    /**
     * Builds a one-line summary; for example, an H.265 track of 1920x1080 at 29.97 fps with no
     * codecs string or color info gives "video/hevc · 1920x1080 · 30fps".
     */
    private static String describeFormat(Format format) {
        StringBuilder result = new StringBuilder();
        result.append(format.sampleMimeType == null ? "?" : format.sampleMimeType);
        if (format.codecs != null && !format.codecs.isEmpty()) {
            result.append(" [").append(format.codecs).append(']');
        }
        if (format.width > 0 && format.height > 0) {
            result.append(" · ").append(format.width).append('x').append(format.height);
        }
        if (format.frameRate > 0f) {
            result.append(" · ").append(Math.round(format.frameRate)).append("fps");
        }
        if (format.colorInfo != null) {
            result.append(" · ")
                    .append(format.colorInfo.toLogString());
        }
        return result.toString();
    }

    private void retry(Session expected, String kind, int code) {
        // The watchdog is cleared even for a stale session, since any watchdog that is still armed
        // belongs to the newest load.
        clearTimeout();
        if (session != expected) return;
        // The current position is kept only after a first frame of a non-live stream. Otherwise the
        // next URL starts from the original start position.
        if (player != null && expected.firstFrame && !expected.live) {
            expected.position = Math.max(0L, player.getCurrentPosition());
        }
        // With three URLs, a failure at candidate 2 moves to 3, which is not below 3, so the
        // session fails with the last error's kind and code.
        expected.candidate++;
        if (expected.candidate < expected.urls.size()) {
            startCandidate(expected);
        } else {
            fail(expected, kind, code);
        }
    }

    /**
     * Ends the session on one error: it records and persists the error, releases the player, hides
     * the view, and reports to the page.
     */
    private void fail(Session expected, String kind, int code) {
        if (session != expected) return;
        try {
            diagnosticFields.put("error_kind", kind).put("error_code", code);
        } catch (Exception ignored) {}
        updateDiagnostic(expected, "error");
        saveDiagnostic();
        releasePlayer();
        holder.setVisibility(View.GONE);
        markInactive();
        try {
            JSONObject detail = new JSONObject().put("kind", kind);
            // A code of 0 marks errors without a platform code and is left out of the detail.
            if (code > 0) detail.put("code", code);
            web.evaluateJavascript("window.HongguoNativePlayback&&window.HongguoNativePlayback.event("
                    + JSONObject.quote(expected.id) + ",\"error\","
                    + detail.toString() + ")", null);
        } catch (Exception ignored) {
            // If building the detail fails, a plain error event is sent instead.
            event(expected, "error");
        }
    }

    /**
     * Resets to an idle state before the page starts a new item; the id is not used.
     */
    @Override @JavascriptInterface
    public void begin(String id) {
        handler.post(() -> {
            if (destroyed) return;
            releasePlayer();
            markInactive();
            session = null;
            holder.setVisibility(View.GONE);
        });
    }

    @Override @JavascriptInterface
    public void stop() {
        handler.post(() -> {
            releasePlayer();
            markInactive();
            session = null;
            holder.setVisibility(View.GONE);
        });
    }

    /**
     * Also clears the first-frame watchdog, so a paused load that has not yet shown a frame is not
     * counted as failed.
     */
    @Override @JavascriptInterface
    public void pause() {
        handler.post(() -> {
            if (session == null) return;
            session.clock.reset();
            session.wantsPlay = false;
            clearTimeout();
            if (player != null) player.pause();
            if (session.firstFrame) event(session, "paused");
        });
    }

    @Override @JavascriptInterface
    public void setSpeed(double rate) {
        // Accepts rates above 0 and up to 4. The rate applies only to the current player.
        if (Double.isNaN(rate) || Double.isInfinite(rate)
                || rate <= 0 || rate > 4) return;
        handler.post(() -> {
            if (player != null) {
                player.setPlaybackParameters(new PlaybackParameters((float) rate));
            }
        });
    }

    @Override @JavascriptInterface
    public void setVolume(double amount, boolean muted) {
        if (Double.isNaN(amount) || Double.isInfinite(amount)) return;
        // Clamped to 0–1; for example, 1.7 becomes 1. The clamped value is stored, so later
        // players and first frames pick it up.
        float safe = (float) Math.max(0, Math.min(1, amount));
        handler.post(() -> {
            requestedVolume = safe;
            requestedMuted = muted;
            if (player != null) player.setVolume(muted ? 0f : safe);
        });
    }

    @Override @JavascriptInterface
    public void resume() {
        handler.post(() -> {
            if (session == null) { return; }
            session.wantsPlay = true;
            if (player != null && !background) player.play();
            // pause() cleared the first-frame timeout, so it is armed again here; while
            // backgrounded, onResume arms it.
            if (player != null && !background && !session.firstFrame && timeout == null) {
                armFirstFrameTimeout();
            }
            if (session.firstFrame) {
                event(session, "playing");
            }
        });
    }

    @Override @JavascriptInterface
    public void seekBy(int delta) {
        handler.post(() -> {
            // Seeking is refused for live sessions and before the first frame.
            if (player == null || session == null || session.live || !session.firstFrame) return;
            long duration = player.getDuration();
            long target = player.getCurrentPosition()
                    + Math.max(-60, Math.min(60, delta)) * 1000L;
            if (duration > 0) target = Math.min(duration, target);
            player.seekTo(Math.max(0L, target));
        });
    }

    @Override @JavascriptInterface
    public void seekTo(double seconds) {
        if (Double.isNaN(seconds) || Double.isInfinite(seconds) || seconds < 0) return;
        handler.post(() -> {
            if (player == null || session == null || session.live || !session.firstFrame) return;
            long duration = player.getDuration();
            // Ignored while the duration is unknown; otherwise the target is clamped to it.
            if (duration > 0) player.seekTo((long) Math.min(duration, seconds * 1000.0));
        });
    }

    @Override @JavascriptInterface
    public void bounds(float x, float y, float w, float h) {
        handler.post(() -> {
            // The rectangle must pass validation and, at the WebView's current size, map to a
            // visible pixel size before it is stored.
            if (!PlaybackBounds.valid(x, y, w, h)) return;
            int pixelWidth = Math.round(web.getWidth() * w);
            int pixelHeight = Math.round(web.getHeight() * h);
            if (!PlaybackBounds.visible(pixelWidth, pixelHeight)) return;
            left = Math.max(0, Math.min(1, x));
            top = Math.max(0, Math.min(1, y));
            // Clamped so the rectangle stays inside the WebView; for example, x 0.8 with w 0.5
            // gives a width of 0.2.
            width = Math.max(0, Math.min(1 - left, w));
            height = Math.max(0, Math.min(1 - top, h));
            applyBounds();
        });
    }

    /**
     * Turns the stored fractions into pixels. For example, a 1080-pixel-wide WebView with left 0.1
     * and width 0.5 gives a 108-pixel margin and a 540-pixel width. It returns false without
     * changing layout when the result is not valid and visible.
     */
    private boolean applyBounds() {
        if (!PlaybackBounds.valid(left, top, width, height)) return false;
        int w = Math.round(web.getWidth() * width);
        int h = Math.round(web.getHeight() * height);
        if (!PlaybackBounds.visible(w, h)) return false;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w, h);
        params.leftMargin = Math.round(web.getWidth() * left);
        params.topMargin = Math.round(web.getHeight() * top);
        holder.setLayoutParams(params);
        return true;
    }

    private void fit() {
        if (videoWidth <= 0 || videoHeight <= 0
                || holder.getWidth() <= 0 || holder.getHeight() <= 0) return;

        // Fit the video inside the holder while keeping its aspect ratio.
        float viewWidth = holder.getWidth();
        float viewHeight = holder.getHeight();
        // With a holder of 1080x1080 and a 1920x1080 video with square pixels, the ratio is about
        // 1.778, the width is min(1080, 1920) = 1080, and the height is 607.5, which rounds to
        // 608.
        float videoRatio = (videoWidth * pixelRatio) / videoHeight;
        float target = Math.min(viewWidth, viewHeight * videoRatio);
        float targetHeight = target / videoRatio;
        if (surface != null) {
            int w = Math.max(1, Math.round(target));
            int h = Math.max(1, Math.round(targetHeight));
            // The layout is set only when the size changes, since setting it triggers another
            // layout pass and this method runs from the layout listener.
            if (surface.getLayoutParams().width != w || surface.getLayoutParams().height != h) {
                surface.setLayoutParams(new FrameLayout.LayoutParams(
                        w, h, Gravity.CENTER));
            }
            return;
        }

        // Scales the texture about its center to the fitted size.
        Matrix matrix = new Matrix();
        matrix.setScale(target / viewWidth, targetHeight / viewHeight,
                viewWidth / 2, viewHeight / 2);
        texture.setTransform(matrix);
    }

    /**
     * Writes the current state and stream facts into the map and caches the serialized string.
     * Calls for a stale session are ignored.
     */
    private void updateDiagnostic(Session expected, String state) {
        if (session != expected) return;
        try {
	    diagnosticFields.put("diagnostic_id", expected.diagnosticId)
	        .put("state", state)
	        .put("surface", surface != null ? "SurfaceView" : "TextureView")
	        .put("mode", expected.compatibility ? "compatibility" : "standard")
                .put("audio_output", expected.pcmAudio ? "PCM" : "system")
	        .put("clock_ratio", expected.clock.ratio())
	        .put("first_frame", expected.firstFrame)
                .put("width", videoWidth)
                .put("height", videoHeight);
            if (supportsHardwareHevcPreference()) {
                diagnosticFields.put("hevc_hardware_preferred", expected.hardwareHevc);
            }
            // View sizes are recorded only while the holder is shown at a visible size, so a
            // hidden holder does not overwrite the last real sizes.
            if (PlaybackBounds.visible(holder.getWidth(), holder.getHeight())
                    && holder.getVisibility() == View.VISIBLE) {
                diagnosticFields.put("view_width", holder.getWidth())
                        .put("view_height", holder.getHeight())
                        .put("render_width", renderView.getWidth())
                        .put("render_height", renderView.getHeight());
            }
            if (player != null) {
                diagnosticFields.put("speed", player.getPlaybackParameters().speed);
                Format video = player.getVideoFormat();
                Format audio = player.getAudioFormat();
                if (video != null) diagnosticFields.put("video_mime", video.sampleMimeType);
                if (audio != null) {
                    diagnosticFields.put("audio_mime", audio.sampleMimeType)
                            .put("sample_rate", audio.sampleRate)
                            .put("channels", audio.channelCount);
                }
            }
            diagnostic = diagnosticFields.toString();
        } catch (Exception ignored) {}
    }

    @Override @JavascriptInterface
    public String diagnostics() { return diagnostic; }

    @JavascriptInterface
    public boolean primaryPlayback() {
        return PlayerRendererPolicy.primaryPlayback();
    }

    @Override @JavascriptInterface
    public String decoderMode() {
        // Defaults to "standard" when no mode has been saved.
        return preferences.getString("decoder_mode", "standard");
    }

    @JavascriptInterface
    public boolean supportsHardwareHevcPreference() {
        return "webview_media3".equals(engine())
                && PlaybackCodecPolicy.supportsHardwareHevcPreference(
                    Build.VERSION.SDK_INT);
    }

    @JavascriptInterface
    public boolean hardwareHevcPreferred() {
        return supportsHardwareHevcPreference()
                && preferences.getBoolean("hevc_hardware_priority", false);
    }

    @JavascriptInterface
    public void setHardwareHevcPreferred(boolean enabled) {
        if (supportsHardwareHevcPreference()) {
            preferences.edit()
                    .putBoolean("hevc_hardware_priority", enabled)
                    .apply();
        }
    }

    @Override @JavascriptInterface
    public boolean safeStart() {
        // True only on API 23 or lower, and then when no decoder mode was ever chosen or the last
        // session there never cleared its active flag.
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.M
                && (!preferences.getBoolean("playback_setup_v2", false)
                || preferences.getBoolean("playback_active", false));
    }

    @Override @JavascriptInterface
    public void setDecoderMode(String mode) {
        // Only the two known modes are stored; saving one also marks setup as done, which affects
        // safeStart().
        if (!"standard".equals(mode) && !"compatibility".equals(mode)) return;
        preferences.edit()
                .putString("decoder_mode", mode)
                .putBoolean("playback_setup_v2", true)
                .apply();
    }

    static boolean nativePlaybackAvailable(int sdk) {
        // Native playback needs API 23 or newer.
        return sdk >= Build.VERSION_CODES.M;
    }

    private void saveDiagnostic() {
        // apply() writes in the background. Only the commit() calls in play() and onResume() wait
        // for the write.
        preferences.edit().putString("last_diagnostics", diagnostic).apply();
    }

    private void markInactive() {
        // The snapshot is saved only while there is a session to describe; the active flag is
        // cleared in every case.
        if (session != null) saveDiagnostic();
        preferences.edit().putBoolean("playback_active", false).apply();
    }

    private void event(Session expected, String type) {
        event(expected, type, null);
    }

    /**
     * Events for a stale session are dropped. Otherwise the type becomes the diagnostic state, is
     * persisted, and is sent to the page.
     */
    private void event(Session expected, String type, JSONObject detail) {
        if (session != expected) return;
        updateDiagnostic(expected, type);
        saveDiagnostic();
        send(expected.id, type, detail);
    }

    private void send(String id, String type) {
        send(id, type, null);
    }

    /**
     * Sends an event to the page with the id and type quoted as JSON strings and an empty object
     * when there is no detail.
     */
    private void send(String id, String type, JSONObject detail) {
        if (destroyed) return;
        String json = detail == null ? "{}" : detail.toString();
        web.evaluateJavascript("window.HongguoNativePlayback&&window.HongguoNativePlayback.event("
                + JSONObject.quote(id) + "," + JSONObject.quote(type) + "," + json + ")", null);
    }

    /**
     * True only when the player's current item carries exactly this session's current media id.
     */
    private boolean currentMediaMatches(Session expected) {
        if (player == null || expected == null) return false;
        MediaItem item = player.getCurrentMediaItem();
        if (item != null && mediaId(expected).equals(item.mediaId)) return true;
        return false;
    }

    private static String mediaId(Session expected) {
        // For example, generation 3 on its second URL after one software retry gives "3#1#1".
        return expected.generation + "#" + expected.candidate
                + "#" + expected.decoderAttempt;
    }

    private void clearTimeout() {
        if (timeout != null) {
            handler.removeCallbacks(timeout);
            timeout = null;
        }
    }

    /**
     * Clears the recorded configuration so the next ensurePlayer() always builds a new player. The
     * old player is silenced and detached from the surface before release.
     */
    private void releasePlayer() {
        clearTimeout();
        ExoPlayer old = player;
        player = null;
        playerHeaders = Collections.emptyMap();
        playerCompatibility = false;
        playerPcmAudio = false;
        playerLive = false;
        playerForceSoftwareHevc = false;
        playerHardwareHevc = false;
        if (old != null) {
            old.setVolume(0f);
            if (surface != null) old.clearVideoSurfaceView(surface);
            else old.clearVideoTextureView(texture);
            old.release();
        }
    }

    @Override
    public void onPause() {
        // Pauses and clears the active flag when the host goes to the background; the watchdog is
        // dropped so time in the background is not counted.
        background = true;
        clearTimeout();
        if (session != null) session.clock.reset();
        if (player != null) player.pause();
        markInactive();
    }

    @Override
    public void onResume() {
        background = false;
        // Nothing restarts without a player or when the page had paused.
        if (session == null || player == null || !session.wantsPlay) return;
        // The active flag is set again with a synchronous write before playback resumes, as in
        // play().
        if (!preferences.edit().putBoolean(
                        "playback_active", Build.VERSION.SDK_INT <= Build.VERSION_CODES.M
                                && !session.live)
                .commit()) {
            fail(session, "settings", 0);
            return;
        }
        player.play();
        // onPause() cleared the watchdog, so a load still waiting for its first frame gets a new
        // one.
        if (!session.firstFrame) armFirstFrameTimeout();
    }

    /**
     * Arms the 25-second first-frame watchdog for the current session and player; it retries only
     * if both are still current and no frame has been rendered.
     */
    private void armFirstFrameTimeout() {
        final Session current = session;
        final ExoPlayer active = player;
        timeout = () -> {
            if (session == current && player == active && !current.firstFrame) {
                retry(current, "first_frame_timeout", 0);
            }
        };
        handler.postDelayed(timeout, 25000L);
    }

    @Override
    public void destroy() {
        destroyed = true;
        portraitBackdrop.close();
        // Removes every queued callback, including the progress loop and any work posted from
        // JavaScript calls.
        handler.removeCallbacksAndMessages(null);
        releasePlayer();
        markInactive();
        session = null;
        holder.setVisibility(View.GONE);
    }
}
