package rocks.aston.hongguotv;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import java.util.List;
// SKELETON: to be replaced by the real implementation.
final class PlaybackCodecPolicy {
    static boolean pcmAudio(boolean compatibility, boolean live, int sdk) { return false; }
    static boolean allowsDecoder(String mime) { return true; }
    static boolean excludesDecoderForSoftwareHevc(boolean force, String mime, String codecName) { return false; }
    static boolean allowsInMode(String mime, String codecName, boolean compatibilityMode) { return true; }
    static boolean platformSoftware(String codecName) { return false; }
    static List<MediaCodecInfo> decoderOrder(String mime, int sdk, boolean hardwareHevc,
            List<MediaCodecInfo> hardware, List<MediaCodecInfo> software) { return hardware; }
    static boolean shouldRetryHevcSoftwareFallback(boolean exceedsCapabilities, boolean firstFrame,
            boolean triedFallback, boolean hardwareHevc) { return false; }
    static String failureKind(int errorCode) { return "source"; }
    static boolean supportsHardwareHevcPreference(int sdk) { return false; }
}
