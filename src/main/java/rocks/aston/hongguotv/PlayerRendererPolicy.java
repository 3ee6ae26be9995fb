/*
 * Builds a Media3 DefaultRenderersFactory that uses the supplied codec selector and can swap its
 * audio sink for a plain one, with a constant flag for primary playback.
 */
package rocks.aston.hongguotv;

import android.content.Context;

import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;

final class PlayerRendererPolicy {
    // The second argument is not used; decoder fallback is always enabled.
    static DefaultRenderersFactory create(Context context, boolean unused,
                                          boolean pcmFallback, MediaCodecSelector selector) {
        DefaultRenderersFactory factory = new DefaultRenderersFactory(context) {
            @Override
            protected AudioSink buildAudioSink(Context context, boolean enableFloatOutput, boolean enableAudioTrackPlaybackParams) {
                // With pcmFallback set, the stock sink and the factory's float and
                // playback-parameter choices are skipped; both are forced off on a fresh
                // DefaultAudioSink.
                if (!pcmFallback) return super.buildAudioSink(context, enableFloatOutput, enableAudioTrackPlaybackParams);
                return new DefaultAudioSink.Builder()
                    .setEnableFloatOutput(false).setEnableAudioTrackPlaybackParams(false).build();
            }
        }; factory.setEnableDecoderFallback(true);
        factory.setMediaCodecSelector(selector); return factory;
    }

    /**
     * Constant false, independent of any input.
     */
    static boolean primaryPlayback() {
        return false;
    }

    private PlayerRendererPolicy() {
    }
}
