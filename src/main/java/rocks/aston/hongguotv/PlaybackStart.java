package rocks.aston.hongguotv;
// SKELETON: to be replaced by the real implementation.
final class PlaybackStart {
    static long positionMs(double seconds, boolean live) { return 0; }
}
