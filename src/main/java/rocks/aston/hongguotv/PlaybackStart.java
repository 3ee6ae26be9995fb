package rocks.aston.hongguotv;

import androidx.media3.common.C;

final class PlaybackStart {
    // Live streams start at their default position; NaN, infinite or negative seconds start at 0.
    static long positionMs(double seconds, boolean live) {
        if (live) return C.TIME_UNSET;
        if (Double.isNaN(seconds) || Double.isInfinite(seconds) || seconds < 0) return 0L;
        return (long) (seconds * 1000.0);
    }

    private PlaybackStart() {
    }
}
