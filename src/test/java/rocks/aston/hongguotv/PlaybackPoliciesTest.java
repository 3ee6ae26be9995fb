/*
 * Checks the playback rules by calling static policy methods with chosen inputs: which media URLs
 * pass, where playback starts, which layout bounds and view sizes count, when the playback clock
 * faults, and how decoders are filtered, ordered and retried. Only the clock test keeps state, a
 * PlaybackClock fed through play, so the order of its calls matters. The codec and order helpers
 * build bare MediaCodecInfo lists so that decoderOrder can be checked as a string of names.
 */
package rocks.aston.hongguotv;

import static androidx.media3.common.PlaybackException.*;
import static org.junit.Assert.*;
import static rocks.aston.hongguotv.PlaybackCodecPolicy.*;

import androidx.media3.common.C;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaybackPoliciesTest {
    private static final String HEVC = "video/hevc", AAC = "audio/mp4a-latm";

    @Test
    public void urlsStartPositionsAndBounds() {
        // An upper-case scheme, a port and a query are all accepted; the rejects cover null,
        // empty, non-HTTP schemes, an empty host and a missing scheme.
        assertTrue(MediaUrlPolicy.valid("HTTPS://cdn.example:8443/v.m3u8?a=1"));
        for (String bad : new String[] {null, "", "ftp://cdn.example/v.mp4", "file:///v.mp4",
                "http:///v.mp4", "cdn.example/v.mp4"}) {
            assertFalse(bad, MediaUrlPolicy.valid(bad));
        }
        // With the flag set the seconds are ignored and C.TIME_UNSET comes back; without it 1.5 s
        // becomes 1500 ms.
        assertEquals(C.TIME_UNSET, PlaybackStart.positionMs(30, true));
        assertEquals(1500, PlaybackStart.positionMs(1.5, false));
        // NaN, negative infinity and a negative position all fall back to 0 rather than passing
        // through.
        for (double bad : new double[] {Double.NaN, Double.NEGATIVE_INFINITY, -1}) {
            assertEquals(0, PlaybackStart.positionMs(bad, false));
        }
        assertTrue(PlaybackBounds.valid(1, 0, 0.5f, 1));
        // Each bad row breaks one rule: the first value below 0, the second above 1, the third
        // zero or infinite, the fourth above 1, or a NaN.
        for (float[] bad : new float[][] {{-0.1f, 0, 1, 1}, {0, 1.1f, 1, 1}, {0, 0, 0, 1},
                {0, 0, 1, 1.01f}, {Float.NaN, 0, 1, 1}, {0, 0, Float.POSITIVE_INFINITY, 1}}) {
            assertFalse(Arrays.toString(bad), PlaybackBounds.valid(bad[0], bad[1], bad[2], bad[3]));
        }
        assertTrue(PlaybackBounds.visible(1, 1));
        // A view counts as visible only when both width and height are above zero.
        assertFalse(PlaybackBounds.visible(1080, 0) || PlaybackBounds.visible(0, 607));
    }

    /** Plays 10 s from the given wall time and position at the given speed; true on a fault. */
    private static boolean play(PlaybackClock clock, long now, long position, double speed) {
        boolean fault = false;
        for (long t = 0; t <= 10_000; t += 500) {
            // The position moves t times speed while wall time moves t, giving 21 samples from 0
            // to 10 000 ms; |= keeps a fault seen at any sample.
            fault |= clock.observe(position + (long) (t * speed), now + t, true);
        }
        return fault;
    }

    @Test
    public void clockFaultsOnlyOverAWindowOfWrongSpeed() {
        PlaybackClock clock = new PlaybackClock();
        // At 4x no fault comes in the first window, and the measured ratio comes out near 4.
        assertFalse(play(clock, 0, 0, 4));
        assertEquals(4, clock.ratio(), 0.01);
        // The sound window ends, so a frozen position afterwards still faults.
        assertTrue(play(clock, 10_000, 40_000, 0));
        clock.reset();
        // After reset, 6x faults where 4x did not, so the speed the clock tolerates lies between
        // the two.
        assertTrue(play(clock, 30_000, 0, 6));
        // Pauses and resets start new windows: short stalls never add up to a fault.
        clock = new PlaybackClock();
        for (int t = 0; t <= 30_000; t += 500) {
            // The pauses at 6 s and 12 s and the resets at 18 s and 24 s cut the frozen position
            // into stretches of at most 6 s.
            if (t == 18_000 || t == 24_000) clock.reset();
            assertFalse(clock.observe(0, t, t != 6_000 && t != 12_000));
        }
    }

    private static List<MediaCodecInfo> codec(String name) {
        // Only the name is set and every flag is false, so the name alone can tell the two
        // decoders apart.
        return List.of(MediaCodecInfo.newInstance(name, "", "", null, false, false, false, false,
                false));
    }

    /** Names in the order decoderOrder gives for one hardware and one software decoder. */
    private static String order(String mime, int sdk, boolean hardwareHevc) {
        String names = "";
        // One decoder named like a vendor's and one named like the platform's, so the output shows
        // which comes first.
        for (MediaCodecInfo info : decoderOrder(mime, sdk, hardwareHevc, codec("vendor"),
                codec("c2.android"))) {
            names += info.name + " ";
        }
        return names;
    }

    @Test
    public void codecChoice() {
        // The first flag is enough at API 35; the second only counts at API 23, not at 24.
        assertTrue(pcmAudio(true, false, 35) && pcmAudio(false, true, 23));
        assertFalse(pcmAudio(false, true, 24) || pcmAudio(false, false, 23));
        assertTrue(allowsDecoder(HEVC) && allowsDecoder(AAC));
        assertFalse(allowsDecoder("text/vtt") || allowsDecoder(null));

        // Platform software decoders are recognized by their name prefix; a vendor name and null
        // are not.
        assertTrue(platformSoftware("OMX.google.hevc.decoder")
                && platformSoftware("c2.android.aac.decoder"));
        assertFalse(platformSoftware("OMX.vendor.hevc") || platformSoftware(null));
        // A vendor decoder is excluded only when the flag is set and the type is HEVC; a platform
        // decoder and other types stay.
        assertTrue(excludesDecoderForSoftwareHevc(true, HEVC, "c2.vendor.hevc"));
        assertFalse(excludesDecoderForSoftwareHevc(true, HEVC, "c2.android.hevc")
                || excludesDecoderForSoftwareHevc(false, HEVC, "c2.vendor.hevc")
                || excludesDecoderForSoftwareHevc(true, "video/avc", "c2.vendor.avc"));
        // With the flag set, AAC keeps only a platform decoder while HEVC still accepts a vendor
        // one; with it unset, vendor AAC passes.
        assertTrue(allowsInMode(AAC, "c2.android.aac.decoder", true)
                && allowsInMode(AAC, "OMX.vendor.aac", false)
                && allowsInMode(HEVC, "OMX.vendor.hevc", true));
        assertFalse(allowsInMode(AAC, "OMX.vendor.aac", true));

        // Only HEVC at API 23 with no hardware preference puts the platform decoder first; API 24,
        // the hardware flag or an AVC type keep the vendor first.
        assertEquals("c2.android vendor ", order(HEVC, 23, false));
        assertEquals("vendor c2.android ", order(HEVC, 24, false));
        assertEquals("vendor c2.android ", order(HEVC, 23, true));
        assertEquals("vendor c2.android ", order("video/avc", 23, false));
        assertFalse(supportsHardwareHevcPreference(23));
        assertTrue(supportsHardwareHevcPreference(24));

        // A retry is wanted only with the first flag set and the other three clear.
        assertTrue(shouldRetryHevcSoftwareFallback(true, false, false, false));
        assertFalse(shouldRetryHevcSoftwareFallback(false, false, false, false)
                || shouldRetryHevcSoftwareFallback(true, true, false, false)
                || shouldRetryHevcSoftwareFallback(true, false, true, false)
                || shouldRetryHevcSoftwareFallback(true, false, false, true));
        for (int code : new int[] {ERROR_CODE_DECODER_INIT_FAILED, ERROR_CODE_DECODING_FAILED,
                ERROR_CODE_DECODING_FORMAT_UNSUPPORTED}) {
            assertEquals("decoder", failureKind(code));
        }
        // An audio track init failure is grouped with HTTP and container errors as a source fault,
        // not a decoder one.
        for (int code : new int[] {ERROR_CODE_IO_BAD_HTTP_STATUS,
                ERROR_CODE_PARSING_CONTAINER_MALFORMED, ERROR_CODE_AUDIO_TRACK_INIT_FAILED}) {
            assertEquals("source", failureKind(code));
        }
    }
}
