package rocks.aston.hongguotv;
// SKELETON: to be replaced by the real implementation.
final class PlaybackBounds {
    static boolean valid(float x, float y, float w, float h) { return false; }
    static boolean visible(int width, int height) { return false; }
}
