package androidx.media3.decoder.ffmpeg;

import android.util.Log;

import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.util.Assertions;
import androidx.media3.decoder.DecoderInputBuffer;
import androidx.media3.decoder.SimpleDecoder;
import androidx.media3.decoder.SimpleDecoderOutputBuffer;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.List;

final class FfmpegDecoder
    extends SimpleDecoder<DecoderInputBuffer, SimpleDecoderOutputBuffer, FfmpegDecoderException> {

  private static final String TAG = "FfmpegDecoder";

  // One second of 48kHz stereo 16-bit PCM.
  private static final int OUTPUT_BUFFER_SIZE_16BIT = 48000 * 2 * 2;
  // One second of 48kHz stereo float PCM.
  private static final int OUTPUT_BUFFER_SIZE_FLOAT = 48000 * 2 * 4;

  private final String codecName;
  private final int outputEncoding;

  /**
   * Native decoder handle; 0 means none, either after a failed reset or after release.
   */
  private long nativeContext;

  /** Channel count and sample rate as decoded by FFmpeg (may differ from input Format). */
  private volatile int channelCount;
  /**
   * Volatile because the getters may be read on a thread other than the one running decode().
   */
  private volatile int sampleRate;

  /** Whether we have received the first frame and know actual output format. */
  private boolean hasOutputFormat;

  /**
   * Creates an FFmpeg audio decoder.
   *
   * @param format Input format. Must contain a valid sample MIME type.
   * @param numInputBuffers Number of input buffers.
   * @param numOutputBuffers Number of output buffers.
   * @param outputFloat Whether to output 32-bit float PCM. If false, outputs 16-bit PCM.
   * @throws FfmpegDecoderException If an exception occurs during decoder creation.
   */
  public FfmpegDecoder(
      Format format, int numInputBuffers, int numOutputBuffers, boolean outputFloat)
      throws FfmpegDecoderException {
    super(new DecoderInputBuffer[numInputBuffers], new SimpleDecoderOutputBuffer[numOutputBuffers]);

    String sampleMimeType = Assertions.checkNotNull(format.sampleMimeType);
    // Fails here when the MIME type has no FFmpeg codec name.
    codecName = Assertions.checkNotNull(FfmpegLibrary.getCodecName(sampleMimeType));

    outputEncoding = FfmpegLibrary.getOutputPcmEncoding(codecName, format.pcmEncoding);

    // Initialize the FFmpeg decoder.
    byte[] extraData = getExtraData(format);
    // Format.NO_VALUE is passed to the native side as 0.
    int initialSampleRate = format.sampleRate != Format.NO_VALUE ? format.sampleRate : 0;
    int initialChannelCount = format.channelCount != Format.NO_VALUE ? format.channelCount : 0;

    nativeContext =
        FfmpegLibrary.ffmpegInitialize(
            codecName, extraData, outputFloat, initialSampleRate, initialChannelCount);
    if (nativeContext == 0) {
      throw new FfmpegDecoderException(
          "Failed to initialize FFmpeg decoder for codec: "
              + codecName
              + " (mime="
              + sampleMimeType
              + ", sr="
              + initialSampleRate
              + ", ch="
              + initialChannelCount
              + ")");
    }

    // Set sensible defaults if Format didn't provide values.
    // We'll get the actual values from FFmpeg on the first decoded frame.
    this.channelCount = initialChannelCount > 0 ? initialChannelCount : 2;
    // Placeholder values until the first decoded frame reports real ones, e.g. 2 channels at 48000
    // Hz.
    this.sampleRate = initialSampleRate > 0 ? initialSampleRate : 48000;

    Log.i(
        TAG,
        "Initialized: codec="
            + codecName
            + " sr="
            + initialSampleRate
            + " ch="
            + initialChannelCount
            + " outputFloat="
            + outputFloat);
  }

  @Override
  public String getName() {
    return "ffmpeg-" + codecName;
  }

  @Override
  protected DecoderInputBuffer createInputBuffer() {
    return new DecoderInputBuffer(DecoderInputBuffer.BUFFER_REPLACEMENT_MODE_DIRECT);
  }

  @Override
  protected SimpleDecoderOutputBuffer createOutputBuffer() {
    // Each output buffer returns itself to this decoder's pool when released.
    return new SimpleDecoderOutputBuffer(this::releaseOutputBuffer);
  }

  @Override
  protected FfmpegDecoderException createUnexpectedDecodeException(Throwable error) {
    return new FfmpegDecoderException("Unexpected FFmpeg decode error", error);
  }

  @Override
  @Nullable
  protected FfmpegDecoderException decode(
      DecoderInputBuffer inputBuffer, SimpleDecoderOutputBuffer outputBuffer, boolean reset) {
    if (reset) {
      // Reset can hand back a different native handle, so the field is replaced; a 0 handle is
      // returned as an error, and the output format is cleared so it is queried again.
      nativeContext = FfmpegLibrary.ffmpegReset(nativeContext);
      if (nativeContext == 0) {
        return new FfmpegDecoderException("Failed to reset FFmpeg decoder");
      }
      hasOutputFormat = false;
    }

    ByteBuffer inputData = Assertions.checkNotNull(inputBuffer.data);
    int inputSize = inputData.limit();
    // Fixed capacity per call: 192000 bytes for 16-bit output, 384000 bytes for float.
    int outputBufferSize =
        outputEncoding == C.ENCODING_PCM_FLOAT
            ? OUTPUT_BUFFER_SIZE_FLOAT
            : OUTPUT_BUFFER_SIZE_16BIT;

    ByteBuffer outputData = outputBuffer.init(inputBuffer.timeUs, outputBufferSize);
    int decoded = FfmpegLibrary.ffmpegDecode(nativeContext, inputData, inputSize, outputData, outputBufferSize);

    if (decoded < 0) {
      return new FfmpegDecoderException(
          "FFmpeg decode error: " + decoded + " (codec=" + codecName + ")");
    }

    // A result of 0 means the input produced no PCM, so the buffer is marked to be skipped rather
    // than emitted.
    if (decoded == 0) {
      // No output was produced for this input; skip the buffer.
      outputBuffer.shouldBeSkipped = true;
      return null;
    }

    // After the first successful decode, query the actual output format from FFmpeg.
    if (!hasOutputFormat) {
      channelCount = FfmpegLibrary.ffmpegGetChannelCount(nativeContext);
      sampleRate = FfmpegLibrary.ffmpegGetSampleRate(nativeContext);
      // The format counts as known only when both values are positive; otherwise the query repeats
      // on the next decode that produces output.
      if (channelCount > 0 && sampleRate > 0) {
        hasOutputFormat = true;
        Log.d(TAG, "Output format: " + channelCount + "ch @ " + sampleRate + "Hz");
      }
    }

    // Update the output buffer with actual decoded size.
    ((Buffer) outputData).position(0);
    ((Buffer) outputData).limit(decoded);

    return null;
  }

  @Override
  public void release() {
    super.release();
    // Frees the native context after super.release() and zeroes it, so a second release does not
    // free it twice.
    if (nativeContext != 0) {
      FfmpegLibrary.ffmpegRelease(nativeContext);
      nativeContext = 0;
    }
  }

  /** Returns the actual channel count of decoded audio. */
  public int getChannelCount() {
    return channelCount;
  }

  /** Returns the actual sample rate of decoded audio. */
  public int getSampleRate() {
    return sampleRate;
  }

  /** Returns the output PCM encoding. */
  public int getOutputEncoding() {
    return outputEncoding;
  }

  @Nullable
  private static byte[] getExtraData(Format format) {
    List<byte[]> initData = format.initializationData;
    if (initData == null || initData.isEmpty()) {
      // No extra data is passed when the format has no initialization data or the first entry is
      // empty.
      return null;
    }
    // Only the first initialization data entry is used.
    byte[] data = initData.get(0);
    if (data == null || data.length == 0) {
      return null;
    }
    return data;
  }
}
