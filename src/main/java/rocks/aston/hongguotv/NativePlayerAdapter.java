package rocks.aston.hongguotv;

/**
 * The native player as MainActivity sees it: the page-facing calls of HongguoNativePlayer plus the
 * activity's lifecycle hooks. PlayerFactory returns PlayerBridge as the only implementation.
 */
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
