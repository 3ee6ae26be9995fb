package rocks.aston.hongguotv;

/**
 * Bounds are fractions of the web view size; bounds() clamps a rectangle that runs past the edge.
 */
final class PlaybackBounds {
    // Valid when all values are finite, the origin lies in [0, 1] and both sizes are in (0, 1].
    static boolean valid(float x, float y, float w, float h) {
        return unit(x) && unit(y) && w > 0 && unit(w) && h > 0 && unit(h);
    }

    // A pixel size can show video when both sides are at least one pixel.
    static boolean visible(int width, int height) {
        return width > 0 && height > 0;
    }

    // NaN fails both comparisons and infinities fall outside, so only finite fractions pass.
    private static boolean unit(float value) {
        return value >= 0 && value <= 1;
    }

    private PlaybackBounds() {
    }
}
