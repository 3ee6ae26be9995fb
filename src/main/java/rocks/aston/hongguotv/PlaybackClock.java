package rocks.aston.hongguotv;

/**
 * Compares playback position with the wall clock over windows of uninterrupted playing. Pausing,
 * buffering and seeking call reset(), so only a clock that runs wrong while playing counts.
 */
final class PlaybackClock {
    /** Wall time a window must last before its ratio can count as a fault. */
    private static final long WINDOW_MS = 10_000L;
    /** Far slower than any playback speed the page uses. */
    private static final double MIN_RATIO = 0.2;
    /** Above the fastest speed setSpeed accepts (4x), with a margin. */
    private static final double MAX_RATIO = 5.0;

    private long startPosition;
    private long startNow;
    private boolean started;
    private double ratio;

    // A fault is a full window of playing whose position/wall ratio is below 0.2 or above 5.
    boolean observe(long positionMs, long nowMs, boolean playing) {
        if (!playing || !started) {
            // A pause ends the window; the next playing sample starts a new one.
            started = playing;
            startPosition = positionMs;
            startNow = nowMs;
            return false;
        }
        long wall = nowMs - startNow;
        if (wall <= 0) return false;
        ratio = (positionMs - startPosition) / (double) wall;
        if (wall < WINDOW_MS) return false;
        if (ratio < MIN_RATIO || ratio > MAX_RATIO) return true;
        // A sound window starts the next one, so a later fault is not diluted by good time.
        startPosition = positionMs;
        startNow = nowMs;
        return false;
    }

    // Starts a new window with the next sample; the last ratio stays for diagnostics.
    void reset() {
        started = false;
    }

    // The last measured position/wall ratio, 0 before any measurement.
    double ratio() {
        return ratio;
    }
}
