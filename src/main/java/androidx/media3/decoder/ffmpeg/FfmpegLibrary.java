package androidx.media3.decoder.ffmpeg;

import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.MimeTypes;

import java.nio.ByteBuffer;

/** Loads the native library ffmpegJNI and maps Media3 MIME types to FFmpeg audio decoders. */
public final class FfmpegLibrary {

  @Nullable private static final String loadError;

  static {
    String error = null;
    try {
      System.loadLibrary("ffmpegJNI");
    } catch (Throwable e) {
      error = e.getClass().getSimpleName() + ": " + e.getMessage();
    }
    loadError = error;
  }

  private FfmpegLibrary() {}

  /** Returns whether the native library loaded. */
  public static boolean isAvailable() {
    return loadError == null;
  }

  /** Returns why the native library did not load, or null when it did. */
  @Nullable
  public static String getLoadError() {
    return loadError;
  }

  /** Returns a one-line status: loaded with FFmpeg's version, or not loaded with the reason. */
  public static String getDiagnostics() {
    return isAvailable()
        ? "ffmpegJNI loaded, FFmpeg " + ffmpegGetVersion()
        : "ffmpegJNI not loaded: " + loadError;
  }

  /** Returns the name of the FFmpeg decoder for a Media3 MIME type, or null when there is none. */
  @Nullable
  public static String getCodecName(String mimeType) {
    switch (mimeType) {
      case MimeTypes.AUDIO_AAC:
        return "aac";
      case MimeTypes.AUDIO_MPEG:
        return "mp3";
      case MimeTypes.AUDIO_MPEG_L1:
        return "mp1";
      case MimeTypes.AUDIO_MPEG_L2:
        return "mp2";
      case MimeTypes.AUDIO_AC3:
        return "ac3";
      case MimeTypes.AUDIO_E_AC3:
      case MimeTypes.AUDIO_E_AC3_JOC:
        return "eac3";
      case MimeTypes.AUDIO_TRUEHD:
        return "truehd";
      case MimeTypes.AUDIO_DTS:
      case MimeTypes.AUDIO_DTS_HD:
        return "dca";
      case MimeTypes.AUDIO_VORBIS:
        return "vorbis";
      case MimeTypes.AUDIO_OPUS:
        return "opus";
      case MimeTypes.AUDIO_AMR_NB:
        return "amrnb";
      case MimeTypes.AUDIO_AMR_WB:
        return "amrwb";
      case MimeTypes.AUDIO_FLAC:
        return "flac";
      case MimeTypes.AUDIO_ALAC:
        return "alac";
      case MimeTypes.AUDIO_MLAW:
        return "pcm_mulaw";
      case MimeTypes.AUDIO_ALAW:
        return "pcm_alaw";
      default:
        return null;
    }
  }

  /**
   * Returns the PCM encoding the decoder writes: float when the stream's own PCM encoding is float,
   * 16-bit otherwise, which every audio sink takes.
   */
  public static @C.PcmEncoding int getOutputPcmEncoding(String codecName, int pcmEncoding) {
    return pcmEncoding == C.ENCODING_PCM_FLOAT ? C.ENCODING_PCM_FLOAT : C.ENCODING_PCM_16BIT;
  }

  /** Returns whether the loaded FFmpeg has a decoder with this name. */
  public static native boolean ffmpegHasDecoder(String codecName);

  private static native String ffmpegGetVersion();

  static native long ffmpegInitialize(
      String codecName,
      @Nullable byte[] extraData,
      boolean outputFloat,
      int rawSampleRate,
      int rawChannelCount);

  static native int ffmpegDecode(
      long context, ByteBuffer inputData, int inputSize, ByteBuffer outputData, int outputSize);

  static native long ffmpegReset(long context);

  static native int ffmpegGetChannelCount(long context);

  static native int ffmpegGetSampleRate(long context);

  static native void ffmpegRelease(long context);
}
