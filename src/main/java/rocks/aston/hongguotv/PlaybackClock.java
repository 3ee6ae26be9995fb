package rocks.aston.hongguotv;
// SKELETON: to be replaced by the real implementation.
final class PlaybackClock {
    boolean observe(long positionMs, long nowMs, boolean playing) { return false; }
    void reset() { }
    double ratio() { return 0; }
}
