/*
 * Decides which audio formats FFmpeg can decode for the player and builds the decoder for them.
 * supportsFormatInternal checks four things in order: that the native library loaded, that the
 * MIME type maps to an FFmpeg decoder the library has, that the sink accepts the PCM the decoder
 * would write, and that the stream is not encrypted. createDecoder repeats the same
 * float-or-16-bit choice, so the check and the decoder agree. getOutputFormat then tells the sink
 * the encoding, channel count and sample rate the running decoder reports.
 */
package androidx.media3.decoder.ffmpeg;

import android.os.Handler;

import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.util.Assertions;
import androidx.media3.common.util.Util;
import androidx.media3.decoder.CryptoConfig;
import androidx.media3.exoplayer.audio.AudioRendererEventListener;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DecoderAudioRenderer;

/**
 * Decodes audio through FFmpeg. DefaultRenderersFactory loads it by name with the constructor
 * (Handler, AudioRendererEventListener, AudioSink).
 */
public final class FfmpegAudioRenderer extends DecoderAudioRenderer<FfmpegDecoder> {

  private static final String TAG = "FfmpegAudioRenderer";
  private static final int NUM_BUFFERS = 16;

  public FfmpegAudioRenderer(
      @Nullable Handler eventHandler,
      @Nullable AudioRendererEventListener eventListener,
      AudioSink audioSink) {
    super(eventHandler, eventListener, audioSink);
  }

  @Override
  public String getName() {
    return TAG;
  }

  @Override
  protected int supportsFormatInternal(Format format) {
    // checkNotNull throws if the format has no sample MIME type, so every format passed here must
    // carry one.
    String mimeType = Assertions.checkNotNull(format.sampleMimeType);
    if (!FfmpegLibrary.isAvailable() || !MimeTypes.isAudio(mimeType)) {
      return C.FORMAT_UNSUPPORTED_TYPE;
    }
    String codecName = FfmpegLibrary.getCodecName(mimeType);
    if (codecName == null || !FfmpegLibrary.ffmpegHasDecoder(codecName)) {
      return C.FORMAT_UNSUPPORTED_SUBTYPE;
    }
    // An AC-3 format with no float PCM encoding gets 16-bit, so the sink is asked about 16-bit PCM
    // at the stream's own channel count and sample rate.
    int encoding = FfmpegLibrary.getOutputPcmEncoding(codecName, format.pcmEncoding);
    if (!sinkSupportsFormat(Util.getPcmFormat(encoding, format.channelCount, format.sampleRate))) {
      return C.FORMAT_UNSUPPORTED_SUBTYPE;
    }
    // The DRM check comes after the codec checks, so an encrypted stream whose codec is also
    // unsupported reports an unsupported subtype rather than DRM.
    if (format.cryptoType != C.CRYPTO_TYPE_NONE) {
      return C.FORMAT_UNSUPPORTED_DRM;
    }
    return C.FORMAT_HANDLED;
  }

  @Override
  protected FfmpegDecoder createDecoder(Format format, @Nullable CryptoConfig cryptoConfig)
      throws FfmpegDecoderException {
    // The decoder sizes its buffers by getOutputPcmEncoding, so the native output follows it.
    String codecName = FfmpegLibrary.getCodecName(Assertions.checkNotNull(format.sampleMimeType));
    // When the MIME type has no FFmpeg codec name, outputFloat stays false and the decoder is
    // built for 16-bit output.
    boolean outputFloat =
        codecName != null
            && FfmpegLibrary.getOutputPcmEncoding(codecName, format.pcmEncoding)
                == C.ENCODING_PCM_FLOAT;
    // Gives the decoder 16 input buffers and 16 output buffers.
    return new FfmpegDecoder(format, NUM_BUFFERS, NUM_BUFFERS, outputFloat);
  }

  @Override
  protected Format getOutputFormat(FfmpegDecoder decoder) {
    // The format comes from the decoder's own values, not from the input Format, so the sink is
    // configured for what the decoder actually outputs.
    return Util.getPcmFormat(
        decoder.getOutputEncoding(), decoder.getChannelCount(), decoder.getSampleRate());
  }
}
