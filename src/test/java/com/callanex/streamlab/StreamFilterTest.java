/*
 * Registers one software and one hardware AVC decoder with Robolectric's codec list, then checks
 * which of them, and in which order, StreamFilter hands to the player for each decode mode and
 * with the software fallback on.
 */
package com.callanex.streamlab;

import static org.junit.Assert.assertEquals;

import android.media.MediaFormat;

import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

/** StreamFilter's decoder list for each decode mode (DeviceHelper.DECODE_MODE_NAMES). */
@RunWith(RobolectricTestRunner.class)
public final class StreamFilterTest {
    private MainActivity activity;

    @Before
    public void setUp() {
        // get() without setup(): the activity is constructed, but its lifecycle is not run.
        activity = Robolectric.buildActivity(MainActivity.class).get();
        addDecoder("c2.android.avc.decoder", false);
        addDecoder("OMX.vendor.avc.decoder", true);
        // MediaCodecUtil caches decoder lists, so the cache is cleared for the codecs just added
        // to be seen.
        MediaCodecUtil.clearDecoderInfoCache();
    }

    private static void addDecoder(String name, boolean hardware) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, "video/avc");
        // hardware sets vendor, hardware-accelerated and software-only together, so each decoder
        // is wholly one kind or the other.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name)
                .setIsVendor(hardware).setIsHardwareAccelerated(hardware).setIsSoftwareOnly(!hardware)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format).setProfileLevels(new android.media.MediaCodecInfo.CodecProfileLevel[0])
                        .setColorFormats(new int[] {android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible})
                        .build())
                .build());
    }

    private List<String> decoders(int mode) throws Exception {
        List<String> names = new ArrayList<>();
        // The two false arguments ask for neither a secure nor a tunneling decoder.
        for (Object info : new StreamFilter(activity, mode, 0).getDecoderInfos("video/avc", false, false)) {
            names.add(((MediaCodecInfo) info).name);
        }
        return names;
    }

    @Test
    public void eachModeOrdersOrFiltersTheDecoders() throws Exception {
        // Modes 0 and 1 keep both decoders, hardware or software first; modes 2 and 3 keep only
        // one kind.
        assertEquals(List.of("OMX.vendor.avc.decoder", "c2.android.avc.decoder"), decoders(0));
        assertEquals(List.of("c2.android.avc.decoder", "OMX.vendor.avc.decoder"), decoders(1));
        assertEquals(List.of("OMX.vendor.avc.decoder"), decoders(2));
        assertEquals(List.of("c2.android.avc.decoder"), decoders(3));
    }

    @Test
    public void softwareFallbackTurnsHardwareFirstIntoSoftwareOnly() throws Exception {
        activity.softwareVideoFallback = true;
        assertEquals(List.of("c2.android.avc.decoder"), decoders(0));
        // Only preference 0 is switched.
        assertEquals(List.of("c2.android.avc.decoder", "OMX.vendor.avc.decoder"), decoders(1));
    }
}
