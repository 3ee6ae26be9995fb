package rocks.aston.hongguotv;

import android.os.Build;

import androidx.media3.common.MimeTypes;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Decoder choice for PlayerBridge's codec selector. Platform software decoders are the ones named
 * OMX.google. and c2.android.; every other decoder is treated as hardware.
 */
final class PlaybackCodecPolicy {
    // PCM output is used in compatibility mode, and for live streams on API 23 and below.
    static boolean pcmAudio(boolean compatibility, boolean live, int sdk) {
        return compatibility || (live && sdk <= Build.VERSION_CODES.M);
    }

    // Decoders are offered only for audio and video MIME types.
    static boolean allowsDecoder(String mime) {
        return MimeTypes.isAudio(mime) || MimeTypes.isVideo(mime);
    }

    // A forced software HEVC retry drops every HEVC decoder but the platform's software ones.
    static boolean excludesDecoderForSoftwareHevc(boolean force, String mime, String codecName) {
        return force && MimeTypes.VIDEO_H265.equals(mime) && !platformSoftware(codecName);
    }

    // Compatibility mode decodes audio only with the platform's software decoders; video is open.
    static boolean allowsInMode(String mime, String codecName, boolean compatibilityMode) {
        return !compatibilityMode || !MimeTypes.isAudio(mime) || platformSoftware(codecName);
    }

    // The platform's own software codecs are named OMX.google. or c2.android.
    static boolean platformSoftware(String codecName) {
        return codecName != null
                && (codecName.startsWith("OMX.google.") || codecName.startsWith("c2.android."));
    }

    // Hardware first, except HEVC without hardware preference on SDKs with no reliable hardware path.
    static List<MediaCodecInfo> decoderOrder(String mime, int sdk, boolean hardwareHevc,
            List<MediaCodecInfo> hardware, List<MediaCodecInfo> software) {
        boolean softwareFirst = MimeTypes.VIDEO_H265.equals(mime) && !hardwareHevc
                && !supportsHardwareHevcPreference(sdk);
        List<MediaCodecInfo> ordered = new ArrayList<>(softwareFirst ? software : hardware);
        ordered.addAll(softwareFirst ? hardware : software);
        return ordered;
    }

    // One software retry when HEVC exceeds the decoder before a frame, unless hardware is preferred.
    static boolean shouldRetryHevcSoftwareFallback(boolean exceedsCapabilities, boolean firstFrame,
            boolean triedFallback, boolean hardwareHevc) {
        return exceedsCapabilities && !firstFrame && !triedFallback && !hardwareHevc;
    }

    // Decoder and decoding errors (codes 4000-4999) are "decoder"; everything else is "source".
    static String failureKind(int errorCode) {
        return errorCode >= 4000 && errorCode < 5000 ? "decoder" : "source";
    }

    // API 24 and above have a reliable hardware HEVC path, so the hardware preference is offered.
    static boolean supportsHardwareHevcPreference(int sdk) {
        return sdk >= Build.VERSION_CODES.N;
    }

    private PlaybackCodecPolicy() {
    }
}
