/*
 * Stand-in for TuneKast3's native audio library mm_jni (its source is not part of the project):
 * the JNI methods that com.mirabex.media.decoder.ffmpeg.AACDecoder and MP3Decoder,
 * com.mirabex.media.decoder.opencore.AACDecoder and com.mirabex.media.encoder.ffmpeg.PCMtoAACToFileEncoder
 * declare. Finding and checking the MP3 / ADTS AAC frames happens here; decoding and encoding are handed
 * on to libavcodec (FFmpeg).
 *
 * The decoders, as their Java callers (LibraryLoader, ProbeModule, StartFinder, StreamPlayer) use them:
 * - init(targetSampleRate, additionalLogs) opens the decoder; a target of -1 takes any sample rate.
 * - prepare(buf, len) and decode(buf, len, pcm): buf[0..len) are new bytes that follow the bytes kept
 *   from the last call. Both take the next frame whose header is confirmed by the header after it and
 *   decode it. prepare only learns the sample rate and channels (false when no frame was decoded or the
 *   rate is not the target); decode writes interleaved 16-bit PCM to pcm and returns the number of
 *   shorts written (0: more bytes are needed, -1: a whole input buffer held no frame).
 * - getLeftBytesAfterLastDecode() is the number of bytes kept. They are also copied to the end of buf
 *   (from getInputBufferSize() - left), where StartFinder takes them from, while the next fill writes
 *   buf[0 .. getInputBufferSize() - left). isNeedRefillBufferAfterLastDecode() tells whether the kept
 *   bytes lack a whole frame.
 * The Java objects hold no handle, so each decoder object's state is found by the object's identity.
 * At its end: ConvertToBitmap's JPEG/PNG natives, which hand the decoding on to the platform's BitmapFactory.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include <libavcodec/avcodec.h>
#include <libavutil/channel_layout.h>
#include <libavutil/frame.h>
#include <libavutil/log.h>
#include <libavutil/samplefmt.h>

#define IN_SIZE 8192
#define MAX_DECODERS 32
#define KIND_MP3 0
#define KIND_AAC 1
#define MP3_RESULT_SIZE (1152 * 2)
#define AAC_RESULT_SIZE (2048 * 2)

#define FRAME_FOUND 0
#define FRAME_INCOMPLETE 1
#define FRAME_NONE 2

typedef struct {
    jweak owner;
    int kind;
    AVCodecContext *ctx;
    AVPacket *pkt;
    AVFrame *frame;
    uint8_t data[IN_SIZE];
    int len;
    uint8_t packet[IN_SIZE + AV_INPUT_BUFFER_PADDING_SIZE];
    int target_rate;
    int rate;
    int channels;
} Decoder;

static Decoder *decoders[MAX_DECODERS];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    av_log_set_level(AV_LOG_QUIET); /* a broken frame is skipped here, libavcodec need not print it */
    return JNI_VERSION_1_6;
}

static const int mp3_rates[3][3] = {{44100, 48000, 32000}, {22050, 24000, 16000}, {11025, 12000, 8000}};
static const int mp3_kbps[2][15] = {
    {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},
    {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}};
static const int adts_rates[13] = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000,
                                   11025, 8000, 7350};

/* Length of the MPEG audio layer III frame whose header is at p, 0 if p holds none; key gets the
   fields that every frame of the stream shares. */
static int mp3_header(const uint8_t *p, int *key) {
    int version = (p[1] >> 3) & 3, layer = (p[1] >> 1) & 3;
    int bitrate = p[2] >> 4, rate = (p[2] >> 2) & 3, mpeg1 = version == 3;
    if (p[0] != 0xFF || (p[1] & 0xE0) != 0xE0 || version == 1 || layer != 1 || bitrate == 0 ||
        bitrate == 15 || rate == 3)
        return 0;
    *key = (p[1] & 0xFE) << 8 | (p[2] & 0x0C);
    return (mpeg1 ? 144000 : 72000) * mp3_kbps[mpeg1 ? 0 : 1][bitrate] /
           mp3_rates[mpeg1 ? 0 : (version == 2 ? 1 : 2)][rate] + ((p[2] >> 1) & 1);
}

/* Length of the ADTS frame whose header is at p, 0 if p holds none. */
static int adts_header(const uint8_t *p, int *key) {
    int len = ((p[3] & 3) << 11) | (p[4] << 3) | (p[5] >> 5);
    if (p[0] != 0xFF || (p[1] & 0xF6) != 0xF0 || ((p[2] >> 2) & 0xF) >= 13 || len <= ((p[1] & 1) ? 7 : 9))
        return 0;
    *key = (p[1] & 0x08) << 16 | (p[2] & 0xFD) << 8 | (p[3] & 0xC0);
    return len;
}

static int header_size(const Decoder *d) {
    return d->kind == KIND_MP3 ? 4 : 7;
}

static int frame_header(const Decoder *d, const uint8_t *p, int *key) {
    return d->kind == KIND_MP3 ? mp3_header(p, key) : adts_header(p, key);
}

/* Looks for the first frame in the kept bytes that the next frame's header confirms. pos is where the
   frame (or, if incomplete, the candidate) starts; with FRAME_NONE, the bytes before pos can go. */
static int find_frame(const Decoder *d, int *pos, int *frame_len) {
    int hdr = header_size(d), i, key, next_key, len;
    for (i = 0; i + hdr <= d->len; i++) {
        len = frame_header(d, d->data + i, &key);
        if (len <= 0 || len > IN_SIZE - hdr)
            continue;
        if (i + len + hdr > d->len) {
            *pos = i;
            return FRAME_INCOMPLETE;
        }
        if (frame_header(d, d->data + i + len, &next_key) <= 0 || next_key != key)
            continue;
        *pos = i;
        *frame_len = len;
        return FRAME_FOUND;
    }
    *pos = d->len > hdr - 1 ? d->len - (hdr - 1) : 0;
    return FRAME_NONE;
}

static void drop(Decoder *d, int count) {
    if (count > d->len)
        count = d->len;
    memmove(d->data, d->data + count, d->len - count);
    d->len -= count;
}

static Decoder *find_decoder(JNIEnv *env, jobject self) {
    int i;
    for (i = 0; i < MAX_DECODERS; i++)
        if (decoders[i] && (*env)->IsSameObject(env, decoders[i]->owner, self))
            return decoders[i];
    return NULL;
}

static void close_codec(Decoder *d) {
    avcodec_free_context(&d->ctx);
    av_packet_free(&d->pkt);
    av_frame_free(&d->frame);
}

static void free_decoder(JNIEnv *env, int i) {
    close_codec(decoders[i]);
    (*env)->DeleteWeakGlobalRef(env, decoders[i]->owner);
    free(decoders[i]);
    decoders[i] = NULL;
}

static jboolean dec_init(JNIEnv *env, jobject self, int kind, jint target_rate) {
    Decoder *d;
    const AVCodec *codec;
    int i, slot = -1;
    pthread_mutex_lock(&lock);
    d = find_decoder(env, self);
    if (d) {
        close_codec(d);
    } else {
        for (i = 0; i < MAX_DECODERS; i++) {
            if (decoders[i] && (*env)->IsSameObject(env, decoders[i]->owner, NULL))
                free_decoder(env, i); /* its Java object is gone without release() */
            if (!decoders[i] && slot < 0)
                slot = i;
        }
        if (slot >= 0 && (d = calloc(1, sizeof(Decoder))) != NULL) {
            d->owner = (*env)->NewWeakGlobalRef(env, self);
            decoders[slot] = d;
        }
    }
    if (d) {
        d->kind = kind;
        d->len = 0;
        d->rate = 0;
        d->channels = 0;
        d->target_rate = target_rate;
        codec = avcodec_find_decoder(kind == KIND_MP3 ? AV_CODEC_ID_MP3 : AV_CODEC_ID_AAC);
        d->ctx = codec ? avcodec_alloc_context3(codec) : NULL;
        d->pkt = av_packet_alloc();
        d->frame = av_frame_alloc();
        if (!d->ctx || !d->pkt || !d->frame || avcodec_open2(d->ctx, codec, NULL) < 0)
            close_codec(d);
    }
    pthread_mutex_unlock(&lock);
    return d && d->ctx ? JNI_TRUE : JNI_FALSE;
}

static void dec_release(JNIEnv *env, jobject self) {
    int i;
    pthread_mutex_lock(&lock);
    for (i = 0; i < MAX_DECODERS; i++)
        if (decoders[i] && (*env)->IsSameObject(env, decoders[i]->owner, self))
            free_decoder(env, i);
    pthread_mutex_unlock(&lock);
}

/* Adds the new bytes and decodes up to the next frame that gives samples (left in d->frame).
   Returns its samples per channel, 0 if more bytes are needed, -1 if a full buffer held no frame. */
static int decode_next(JNIEnv *env, Decoder *d, jbyteArray buf, jint len) {
    int pos, frame_len, found, full;
    if (buf && len > 0) {
        if (len > IN_SIZE - d->len)
            len = IN_SIZE - d->len;
        if (len > (*env)->GetArrayLength(env, buf))
            len = (*env)->GetArrayLength(env, buf);
        (*env)->GetByteArrayRegion(env, buf, 0, len, (jbyte *)d->data + d->len);
        d->len += len;
    }
    for (;;) {
        if (avcodec_receive_frame(d->ctx, d->frame) == 0 && d->frame->nb_samples > 0)
            break;
        full = d->len == IN_SIZE;
        found = find_frame(d, &pos, &frame_len);
        if (found != FRAME_FOUND) {
            drop(d, pos);
            return found == FRAME_NONE && full ? -1 : 0;
        }
        memcpy(d->packet, d->data + pos, frame_len);
        memset(d->packet + frame_len, 0, AV_INPUT_BUFFER_PADDING_SIZE);
        drop(d, pos + frame_len);
        d->pkt->data = d->packet;
        d->pkt->size = frame_len;
        avcodec_send_packet(d->ctx, d->pkt); /* a frame libavcodec refuses is skipped */
    }
    d->rate = d->frame->sample_rate;
    d->channels = d->frame->ch_layout.nb_channels > 2 ? 2 : d->frame->ch_layout.nb_channels;
    return d->frame->nb_samples;
}

/* Keeps a copy of the kept bytes at the end of the caller's buffer (see the top comment). */
static void copy_left_bytes(JNIEnv *env, Decoder *d, jbyteArray buf) {
    if (buf && d->len > 0 && (*env)->GetArrayLength(env, buf) >= IN_SIZE)
        (*env)->SetByteArrayRegion(env, buf, IN_SIZE - d->len, d->len, (const jbyte *)d->data);
}

static int sample(const AVFrame *f, int channel, int index) {
    enum AVSampleFormat fmt = f->format;
    int planar = av_sample_fmt_is_planar(fmt);
    int i = planar ? index : index * f->ch_layout.nb_channels + channel;
    const uint8_t *plane = f->extended_data[planar ? channel : 0];
    double v;
    switch (av_get_packed_sample_fmt(fmt)) {
    case AV_SAMPLE_FMT_U8:
        return (plane[i] - 128) << 8;
    case AV_SAMPLE_FMT_S16:
        return ((const int16_t *)plane)[i];
    case AV_SAMPLE_FMT_S32:
        return ((const int32_t *)plane)[i] >> 16;
    case AV_SAMPLE_FMT_FLT:
        v = ((const float *)plane)[i];
        break;
    case AV_SAMPLE_FMT_DBL:
        v = ((const double *)plane)[i];
        break;
    default:
        return 0;
    }
    v *= 32767.0;
    return v > 32767.0 ? 32767 : v < -32768.0 ? -32768 : (int)v;
}

static jboolean dec_prepare(JNIEnv *env, jobject self, jbyteArray buf, jint len) {
    Decoder *d;
    jboolean result = JNI_FALSE;
    pthread_mutex_lock(&lock);
    d = find_decoder(env, self);
    if (d && d->ctx) {
        result = decode_next(env, d, buf, len) > 0 && (d->target_rate == -1 || d->rate == d->target_rate);
        copy_left_bytes(env, d, buf);
    }
    pthread_mutex_unlock(&lock);
    return result;
}

static jint dec_decode(JNIEnv *env, jobject self, jbyteArray buf, jint len, jshortArray pcm) {
    Decoder *d;
    jshort *out;
    int samples, count = -1, max, ch, i, c;
    pthread_mutex_lock(&lock);
    d = find_decoder(env, self);
    if (d && d->ctx) {
        samples = decode_next(env, d, buf, len);
        copy_left_bytes(env, d, buf);
        count = samples;
        ch = d->channels;
        if (samples > 0 && (!pcm || ch <= 0)) {
            count = -1;
        } else if (samples > 0) {
            max = (*env)->GetArrayLength(env, pcm) / ch;
            if (samples > max)
                samples = max;
            out = (*env)->GetShortArrayElements(env, pcm, NULL);
            for (i = 0; i < samples; i++)
                for (c = 0; c < ch; c++)
                    out[i * ch + c] = (jshort)sample(d->frame, c, i);
            (*env)->ReleaseShortArrayElements(env, pcm, out, 0);
            count = samples * ch;
        }
    }
    pthread_mutex_unlock(&lock);
    return count;
}

static jboolean dec_need_refill(JNIEnv *env, jobject self) {
    Decoder *d;
    int pos, frame_len;
    jboolean result = JNI_TRUE;
    pthread_mutex_lock(&lock);
    d = find_decoder(env, self);
    if (d && d->ctx)
        result = find_frame(d, &pos, &frame_len) != FRAME_FOUND;
    pthread_mutex_unlock(&lock);
    return result;
}

#define DECODER_FIELD(FIELD)                                                                            \
    static jint dec_##FIELD(JNIEnv *env, jobject self) {                                               \
        Decoder *d;                                                                                    \
        jint result;                                                                                   \
        pthread_mutex_lock(&lock);                                                                     \
        d = find_decoder(env, self);                                                                   \
        result = d ? d->FIELD : 0;                                                                     \
        pthread_mutex_unlock(&lock);                                                                   \
        return result;                                                                                 \
    }
DECODER_FIELD(len)
DECODER_FIELD(rate)
DECODER_FIELD(channels)

#define DECODER_CLASS(NAME, KIND, RESULT_SIZE)                                                          \
    JNIEXPORT jboolean JNICALL Java_com_mirabex_media_decoder_##NAME##_init(                            \
        JNIEnv *env, jobject self, jint target_rate, jboolean additional_logs) {                       \
        return dec_init(env, self, KIND, target_rate);                                                 \
    }                                                                                                  \
    JNIEXPORT jboolean JNICALL Java_com_mirabex_media_decoder_##NAME##_prepare(                         \
        JNIEnv *env, jobject self, jbyteArray buf, jint len) {                                         \
        return dec_prepare(env, self, buf, len);                                                       \
    }                                                                                                  \
    JNIEXPORT void JNICALL Java_com_mirabex_media_decoder_##NAME##_release(JNIEnv *env, jobject self) { \
        dec_release(env, self);                                                                        \
    }                                                                                                  \
    JNIEXPORT jboolean JNICALL Java_com_mirabex_media_decoder_##NAME##_isNeedRefillBufferAfterLastDecode( \
        JNIEnv *env, jobject self) {                                                                   \
        return dec_need_refill(env, self);                                                             \
    }                                                                                                  \
    JNIEXPORT jint JNICALL Java_com_mirabex_media_decoder_##NAME##_decode(                              \
        JNIEnv *env, jobject self, jbyteArray buf, jint len, jshortArray pcm) {                        \
        return dec_decode(env, self, buf, len, pcm);                                                   \
    }                                                                                                  \
    JNIEXPORT jint JNICALL Java_com_mirabex_media_decoder_##NAME##_getLeftBytesAfterLastDecode(         \
        JNIEnv *env, jobject self) {                                                                   \
        return dec_len(env, self);                                                                     \
    }                                                                                                  \
    JNIEXPORT jint JNICALL Java_com_mirabex_media_decoder_##NAME##_getChannelsCount(JNIEnv *env,        \
                                                                                   jobject self) {     \
        return dec_channels(env, self);                                                                \
    }                                                                                                  \
    JNIEXPORT jint JNICALL Java_com_mirabex_media_decoder_##NAME##_getSamplerate(JNIEnv *env,           \
                                                                                jobject self) {        \
        return dec_rate(env, self);                                                                    \
    }                                                                                                  \
    JNIEXPORT jint JNICALL Java_com_mirabex_media_decoder_##NAME##_getInputBufferSize(JNIEnv *env,      \
                                                                                     jobject self) {   \
        return IN_SIZE;                                                                                \
    }                                                                                                  \
    JNIEXPORT jint JNICALL Java_com_mirabex_media_decoder_##NAME##_getResultBufferSize(JNIEnv *env,     \
                                                                                      jobject self) {  \
        return RESULT_SIZE;                                                                            \
    }

DECODER_CLASS(ffmpeg_AACDecoder, KIND_AAC, AAC_RESULT_SIZE)
DECODER_CLASS(ffmpeg_MP3Decoder, KIND_MP3, MP3_RESULT_SIZE)
DECODER_CLASS(opencore_AACDecoder, KIND_AAC, AAC_RESULT_SIZE)

/* ---- PCMtoAACToFileEncoder: a 16-bit PCM WAV file to an ADTS AAC (LC) file ---- */

static uint32_t le32(const uint8_t *p) {
    return p[0] | p[1] << 8 | p[2] << 16 | (uint32_t)p[3] << 24;
}

static int write_packets(AVCodecContext *ctx, AVPacket *pkt, FILE *out, int rate_index) {
    uint8_t h[7];
    int full, ret;
    while ((ret = avcodec_receive_packet(ctx, pkt)) == 0) {
        full = pkt->size + 7;
        h[0] = 0xFF;
        h[1] = 0xF1;
        h[2] = (1 << 6) | (rate_index << 2) | (ctx->ch_layout.nb_channels >> 2);
        h[3] = ((ctx->ch_layout.nb_channels & 3) << 6) | (full >> 11);
        h[4] = (full >> 3) & 0xFF;
        h[5] = ((full & 7) << 5) | 0x1F;
        h[6] = 0xFC;
        ret = fwrite(h, 1, 7, out) == 7 && fwrite(pkt->data, 1, pkt->size, out) == (size_t)pkt->size;
        av_packet_unref(pkt);
        if (!ret)
            return -1;
    }
    return ret == AVERROR(EAGAIN) || ret == AVERROR_EOF ? 0 : -1;
}

/* Returns 0 when the file is encoded; -1: input can't be read, -2: not a 16-bit PCM WAV file,
   -3: the encoder can't take it, -4: output can't be written. */
static int encode_file(const char *in_path, const char *out_path) {
    uint8_t hdr[16], *raw = NULL;
    uint32_t size, channels = 0, rate = 0, bits = 0, data_left = 0;
    int rate_index = -1, i, c, n, result = 0, have_fmt = 0, have_data = 0;
    const AVCodec *codec;
    AVCodecContext *ctx = NULL;
    AVFrame *frame = NULL;
    AVPacket *pkt = NULL;
    FILE *in, *out = NULL;

    if (!(in = fopen(in_path, "rb")))
        return -1;
    if (fread(hdr, 1, 12, in) != 12 || memcmp(hdr, "RIFF", 4) || memcmp(hdr + 8, "WAVE", 4))
        result = -2;
    while (!result && !have_data && fread(hdr, 1, 8, in) == 8) {
        size = le32(hdr + 4);
        if (!memcmp(hdr, "fmt ", 4) && size >= 16) {
            if (fread(hdr, 1, 16, in) != 16 || fseek(in, size - 16 + (size & 1), SEEK_CUR))
                break;
            have_fmt = (hdr[0] | hdr[1] << 8) == 1;
            channels = hdr[2] | hdr[3] << 8;
            rate = le32(hdr + 4);
            bits = hdr[14] | hdr[15] << 8;
        } else if (!memcmp(hdr, "data", 4)) {
            have_data = 1;
            data_left = size;
        } else if (fseek(in, size + (size & 1), SEEK_CUR)) {
            break;
        }
    }
    for (i = 0; i < 13; i++)
        if (adts_rates[i] == (int)rate)
            rate_index = i;
    if (!result && (!have_fmt || !have_data || bits != 16 || channels < 1 || channels > 2 || rate_index < 0))
        result = -2;

    if (!result) {
        codec = avcodec_find_encoder(AV_CODEC_ID_AAC);
        ctx = codec ? avcodec_alloc_context3(codec) : NULL;
        frame = av_frame_alloc();
        pkt = av_packet_alloc();
        result = -3;
        if (ctx && frame && pkt) {
            ctx->sample_fmt = AV_SAMPLE_FMT_FLTP;
            ctx->sample_rate = rate;
            av_channel_layout_default(&ctx->ch_layout, channels);
            ctx->bit_rate = 64000 * channels;
            ctx->profile = FF_PROFILE_AAC_LOW;
            if (avcodec_open2(ctx, codec, NULL) >= 0) {
                frame->nb_samples = ctx->frame_size;
                frame->format = ctx->sample_fmt;
                frame->sample_rate = rate;
                if (av_channel_layout_copy(&frame->ch_layout, &ctx->ch_layout) >= 0 &&
                    av_frame_get_buffer(frame, 0) >= 0 && (raw = malloc(ctx->frame_size * channels * 2)))
                    result = 0;
            }
        }
    }
    if (!result && !(out = fopen(out_path, "wb")))
        result = -4;

    while (!result && data_left > 0) {
        n = fread(raw, 2 * channels, ctx->frame_size, in);
        if (n <= 0)
            break;
        if ((uint32_t)n * 2 * channels > data_left)
            n = data_left / (2 * channels);
        data_left -= n * 2 * channels;
        if (n <= 0 || av_frame_make_writable(frame) < 0) {
            break;
        }
        frame->nb_samples = n;
        for (c = 0; c < (int)channels; c++)
            for (i = 0; i < n; i++)
                ((float *)frame->data[c])[i] = (int16_t)(raw[(i * channels + c) * 2] | raw[(i * channels + c) * 2 + 1] << 8) / 32768.0f;
        if (avcodec_send_frame(ctx, frame) < 0 || write_packets(ctx, pkt, out, rate_index) < 0)
            result = -4;
    }
    if (!result && (avcodec_send_frame(ctx, NULL) < 0 || write_packets(ctx, pkt, out, rate_index) < 0))
        result = -4;

    if (out && fclose(out) && !result)
        result = -4;
    fclose(in);
    free(raw);
    av_packet_free(&pkt);
    av_frame_free(&frame);
    avcodec_free_context(&ctx);
    return result;
}

JNIEXPORT jint JNICALL Java_com_mirabex_media_encoder_ffmpeg_PCMtoAACToFileEncoder_encodeFile(
    JNIEnv *env, jobject self, jstring in_path, jstring out_path) {
    const char *in, *out;
    jint result = -1;
    if (!in_path || !out_path)
        return -1;
    in = (*env)->GetStringUTFChars(env, in_path, NULL);
    out = (*env)->GetStringUTFChars(env, out_path, NULL);
    if (in && out)
        result = encode_file(in, out);
    if (in)
        (*env)->ReleaseStringUTFChars(env, in_path, in);
    if (out)
        (*env)->ReleaseStringUTFChars(env, out_path, out);
    return result;
}

/* ---- Images: com.mirabex.tunekast3.utils.ConvertToBitmap ----
 * Decodes a JPEG or PNG and draws it, scaled to width x height, into the ARGB_8888 bitmap at
 * (xOffset, yOffset). The decoding is handed on to the platform's BitmapFactory; the result codes
 * are ConvertToBitmap's. */
static jint draw_image(JNIEnv *env, jbyteArray array, jint size, jobject target, jint width,
        jint height, jint x, jint y, int png, int decode_error, int format_error) {
    if (array == NULL || target == NULL) return 1;
    if (size < 8 || width <= 0 || height <= 0) return 3;
    jbyte head[8];
    (*env)->GetByteArrayRegion(env, array, 0, 8, head);
    const unsigned char *h = (const unsigned char *) head;
    int signature_ok = png ? (h[0] == 0x89 && h[1] == 'P' && h[2] == 'N' && h[3] == 'G') : (h[0] == 0xFF && h[1] == 0xD8);
    if (!signature_ok) return 3;

    jclass factory = (*env)->FindClass(env, "android/graphics/BitmapFactory");
    jclass bitmap = (*env)->FindClass(env, "android/graphics/Bitmap");
    jobject decoded = (*env)->CallStaticObjectMethod(env, factory,
            (*env)->GetStaticMethodID(env, factory, "decodeByteArray", "([BII)Landroid/graphics/Bitmap;"),
            array, 0, size);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    if (decoded == NULL) return decode_error;
    jint target_width = (*env)->CallIntMethod(env, target, (*env)->GetMethodID(env, bitmap, "getWidth", "()I"));
    jint target_height = (*env)->CallIntMethod(env, target, (*env)->GetMethodID(env, bitmap, "getHeight", "()I"));
    if (x < 0 || y < 0 || x + width > target_width || y + height > target_height) return format_error;
    jobject scaled = (*env)->CallStaticObjectMethod(env, bitmap,
            (*env)->GetStaticMethodID(env, bitmap, "createScaledBitmap",
                    "(Landroid/graphics/Bitmap;IIZ)Landroid/graphics/Bitmap;"),
            decoded, width, height, JNI_TRUE);
    if ((*env)->ExceptionCheck(env) || scaled == NULL) { (*env)->ExceptionClear(env); return decode_error; }
    jintArray pixels = (*env)->NewIntArray(env, width * height);
    (*env)->CallVoidMethod(env, scaled, (*env)->GetMethodID(env, bitmap, "getPixels", "([IIIIIII)V"),
            pixels, 0, width, 0, 0, width, height);
    (*env)->CallVoidMethod(env, target, (*env)->GetMethodID(env, bitmap, "setPixels", "([IIIIIII)V"),
            pixels, 0, width, x, y, width, height);
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); return format_error; }
    return 0;
}

JNIEXPORT jint JNICALL Java_com_mirabex_tunekast3_utils_ConvertToBitmap_nativeConvertJpegToBmp(JNIEnv *env,
        jobject self, jbyteArray array, jint size, jobject target, jint width, jint height, jint stride,
        jint x, jint y) {
    /* JPEG codes: 3 bad signature, 5 bitmap can't take it; a JPEG that won't decode is bad too */
    return draw_image(env, array, size, target, width, height, x, y, 0, 3, 5);
}

JNIEXPORT jint JNICALL Java_com_mirabex_tunekast3_utils_ConvertToBitmap_nativeConvertPngToBmp(JNIEnv *env,
        jobject self, jbyteArray array, jint size, jobject target, jint width, jint height, jint stride,
        jint x, jint y) {
    /* PNG codes: 3 bad signature, 10 read error, 8 bitmap can't take it */
    return draw_image(env, array, size, target, width, height, x, y, 1, 10, 8);
}
