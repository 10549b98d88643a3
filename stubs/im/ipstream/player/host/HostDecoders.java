/*
 * Registers one H.264 decoder whose codec copies each input buffer to its output unchanged,
 * whereas a real Android decoder outputs decoded frames.
 */
package im.ipstream.player.host;

import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/**
 * Stand-in for the device's media decoders (Robolectric's MediaCodecList is empty): one H.264
 * video decoder that passes each access unit through to its output, so video streams play.
 */
public final class HostDecoders {

    private static final String AVC_DECODER = "c2.host.avc.decoder";
    private static final int BUFFER_SIZE = 1 << 20;

    private HostDecoders() {}

    public static void install() {
        ShadowMediaCodecList.reset();
        ShadowMediaCodec.clearCodecs();
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
        CodecProfileLevel level = new CodecProfileLevel();
        level.profile = CodecProfileLevel.AVCProfileHigh;
        level.level = CodecProfileLevel.AVCLevel51;
        CodecCapabilities capabilities = CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(format)
            .setIsEncoder(false)
            .setProfileLevels(new CodecProfileLevel[] {level})
            .setColorFormats(new int[] {CodecCapabilities.COLOR_FormatYUV420Flexible})
            .build();
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
            .setName(AVC_DECODER)
            .setIsEncoder(false)
            .setIsHardwareAccelerated(true)
            .setCapabilities(capabilities)
            .build());
        ShadowMediaCodec.addDecoder(AVC_DECODER,
            new ShadowMediaCodec.CodecConfig(BUFFER_SIZE, BUFFER_SIZE, (in, out) -> out.put(in)));
    }
}
