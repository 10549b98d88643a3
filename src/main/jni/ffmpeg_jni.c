/*
 * JNI side of androidx.media3.decoder.ffmpeg.FfmpegLibrary: decodes audio packets with libavcodec
 * and writes interleaved 16-bit or float PCM through libswresample.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#include <libavcodec/avcodec.h>
#include <libavutil/channel_layout.h>
#include <libavutil/opt.h>
#include <libswresample/swresample.h>

#define FUNC(type, name) JNIEXPORT type JNICALL Java_androidx_media3_decoder_ffmpeg_FfmpegLibrary_##name

typedef struct {
  AVCodecContext *codec;
  AVPacket *packet;
  AVFrame *frame;
  SwrContext *swr;
  enum AVSampleFormat out_format;
  /* The input format the resampler was set up for. */
  int swr_format, swr_rate, swr_channels;
  /* Input copied here with the zero padding FFmpeg's parsers read past the end. */
  uint8_t *input;
  int input_capacity;
} Decoder;

static void release(Decoder *d) {
  if (!d) return;
  swr_free(&d->swr);
  av_frame_free(&d->frame);
  av_packet_free(&d->packet);
  avcodec_free_context(&d->codec);
  av_free(d->input);
  free(d);
}

static const AVCodec *find_decoder(JNIEnv *env, jstring codec_name) {
  const char *name = (*env)->GetStringUTFChars(env, codec_name, NULL);
  const AVCodec *codec = avcodec_find_decoder_by_name(name);
  (*env)->ReleaseStringUTFChars(env, codec_name, name);
  return codec;
}

FUNC(jboolean, ffmpegHasDecoder)(JNIEnv *env, jclass clazz, jstring codec_name) {
  return find_decoder(env, codec_name) != NULL;
}

FUNC(jstring, ffmpegGetVersion)(JNIEnv *env, jclass clazz) {
  return (*env)->NewStringUTF(env, av_version_info());
}

FUNC(jlong, ffmpegInitialize)(JNIEnv *env, jclass clazz, jstring codec_name, jbyteArray extra_data,
                              jboolean output_float, jint sample_rate, jint channel_count) {
  const AVCodec *codec = find_decoder(env, codec_name);
  if (!codec) return 0;

  Decoder *d = calloc(1, sizeof(Decoder));
  if (!d) return 0;
  d->out_format = output_float ? AV_SAMPLE_FMT_FLT : AV_SAMPLE_FMT_S16;
  d->codec = avcodec_alloc_context3(codec);
  d->packet = av_packet_alloc();
  d->frame = av_frame_alloc();
  if (!d->codec || !d->packet || !d->frame) {
    release(d);
    return 0;
  }
  if (extra_data) {
    jsize size = (*env)->GetArrayLength(env, extra_data);
    d->codec->extradata = av_mallocz(size + AV_INPUT_BUFFER_PADDING_SIZE);
    if (!d->codec->extradata) {
      release(d);
      return 0;
    }
    d->codec->extradata_size = size;
    (*env)->GetByteArrayRegion(env, extra_data, 0, size, (jbyte *) d->codec->extradata);
  }
  /* Raw formats such as A-law carry no header: the stream's own rate and channels are given. */
  if (sample_rate > 0) d->codec->sample_rate = sample_rate;
  if (channel_count > 0) av_channel_layout_default(&d->codec->ch_layout, channel_count);
  d->codec->request_sample_fmt = d->out_format;
  if (avcodec_open2(d->codec, codec, NULL) < 0) {
    release(d);
    return 0;
  }
  return (jlong) (intptr_t) d;
}

/* Sets the resampler up for the frame's format; a change of format mid-stream builds it anew. */
static int prepare_resampler(Decoder *d, AVFrame *frame) {
  int channels = frame->ch_layout.nb_channels;
  if (d->swr && d->swr_format == frame->format && d->swr_rate == frame->sample_rate
      && d->swr_channels == channels) {
    return 0;
  }
  swr_free(&d->swr);
  int ret = swr_alloc_set_opts2(&d->swr, &frame->ch_layout, d->out_format, frame->sample_rate,
                                &frame->ch_layout, frame->format, frame->sample_rate, 0, NULL);
  if (ret < 0 || (ret = swr_init(d->swr)) < 0) {
    swr_free(&d->swr);
    return ret;
  }
  d->swr_format = frame->format;
  d->swr_rate = frame->sample_rate;
  d->swr_channels = channels;
  return 0;
}

FUNC(jint, ffmpegDecode)(JNIEnv *env, jclass clazz, jlong context, jobject input_data,
                         jint input_size, jobject output_data, jint output_size) {
  Decoder *d = (Decoder *) (intptr_t) context;
  uint8_t *input = (*env)->GetDirectBufferAddress(env, input_data);
  uint8_t *output = (*env)->GetDirectBufferAddress(env, output_data);
  if (!d || !input || !output) return -1;

  if (input_size + AV_INPUT_BUFFER_PADDING_SIZE > d->input_capacity) {
    av_free(d->input);
    d->input_capacity = input_size + AV_INPUT_BUFFER_PADDING_SIZE;
    d->input = av_malloc(d->input_capacity);
    if (!d->input) {
      d->input_capacity = 0;
      return -1;
    }
  }
  memcpy(d->input, input, input_size);
  memset(d->input + input_size, 0, AV_INPUT_BUFFER_PADDING_SIZE);
  d->packet->data = d->input;
  d->packet->size = input_size;

  int ret = avcodec_send_packet(d->codec, d->packet);
  /* A damaged packet gives no output; the stream goes on with the next one. */
  if (ret == AVERROR_INVALIDDATA) return 0;
  if (ret < 0) return ret;

  int bytes_per_sample = av_get_bytes_per_sample(d->out_format);
  int written = 0;
  for (;;) {
    ret = avcodec_receive_frame(d->codec, d->frame);
    if (ret == AVERROR(EAGAIN) || ret == AVERROR_EOF) break;
    if (ret == AVERROR_INVALIDDATA) continue;
    if (ret < 0) return ret;
    if ((ret = prepare_resampler(d, d->frame)) < 0) {
      av_frame_unref(d->frame);
      return ret;
    }
    int frame_bytes = d->frame->ch_layout.nb_channels * bytes_per_sample;
    int room = (output_size - written) / frame_bytes;
    uint8_t *out = output + written;
    int samples = swr_convert(d->swr, &out, room, (const uint8_t **) d->frame->extended_data,
                              d->frame->nb_samples);
    av_frame_unref(d->frame);
    if (samples < 0) return samples;
    written += samples * frame_bytes;
  }
  return written;
}

FUNC(jlong, ffmpegReset)(JNIEnv *env, jclass clazz, jlong context) {
  Decoder *d = (Decoder *) (intptr_t) context;
  if (!d) return 0;
  avcodec_flush_buffers(d->codec);
  swr_free(&d->swr);
  return context;
}

FUNC(jint, ffmpegGetChannelCount)(JNIEnv *env, jclass clazz, jlong context) {
  Decoder *d = (Decoder *) (intptr_t) context;
  return d ? d->codec->ch_layout.nb_channels : 0;
}

FUNC(jint, ffmpegGetSampleRate)(JNIEnv *env, jclass clazz, jlong context) {
  Decoder *d = (Decoder *) (intptr_t) context;
  return d ? d->codec->sample_rate : 0;
}

FUNC(void, ffmpegRelease)(JNIEnv *env, jclass clazz, jlong context) {
  release((Decoder *) (intptr_t) context);
}
