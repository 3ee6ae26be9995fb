package rocks.aston.hongguotv;
// SKELETON: to be replaced by the real implementation.
interface NativePlayerAdapter {
    boolean isAvailable();
    String engine();
    void play(String id, String request);
    void begin(String id);
    void stop();
    void pause();
    void setSpeed(double rate);
    void setVolume(double amount, boolean muted);
    void resume();
    void seekBy(int delta);
    void seekTo(double seconds);
    void bounds(float x, float y, float w, float h);
    String diagnostics();
    String decoderMode();
    boolean safeStart();
    void setDecoderMode(String mode);
    void onPause();
    void onResume();
    void destroy();
}
