/*
 * Stand-in for the native video library (libwanpainative) that com.avos.minute.util.VideoEngine
 * loads. The buffer helpers and decodeYUV420SP do the real work. transcode is a codec and cannot
 * run here, so it is plain: it writes the output files its callers go on to read and returns 0.
 *   transcode(in, out, w, h, maskH, outW, outH, cropMode)  copies the video in to out.
 *   transcode(video, audio, out)                           copies the video to out and to audio.
 *   transcode(a, b, c, quality) is called two ways:
 *     (frameDir, format, out, q)  frames to video: appends the frames frameDir/format(0, 1, ...)
 *                                 to out until one is missing; -1 when there is none.
 *     (video, frameDir, format, q) video to frames: writes frameDir/format(0), one blank mid-grey
 *                                 480 x 480 BMP frame (the square size the crop step writes), which
 *                                 the caller decodes, filters and reverses.
 * Build: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux -o libwanpainative.so
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#define FRAME_SIZE 480

JNIEXPORT jobject JNICALL Java_com_avos_minute_util_VideoEngine_allocateNativeBuffer(
        JNIEnv *env, jclass clazz, jlong size)
{
    return (*env)->NewDirectByteBuffer(env, malloc((size_t) size), size);
}

JNIEXPORT void JNICALL Java_com_avos_minute_util_VideoEngine_freeNativeBuffer(
        JNIEnv *env, jclass clazz, jobject buffer)
{
    free((*env)->GetDirectBufferAddress(env, buffer));
}

JNIEXPORT jbyteArray JNICALL Java_com_avos_minute_util_VideoEngine_allocateNativeBytes(
        JNIEnv *env, jclass clazz, jlong size)
{
    return (*env)->NewByteArray(env, (jsize) size);
}

/* The array lives on the Java heap; the collector frees it once the caller drops it. */
JNIEXPORT void JNICALL Java_com_avos_minute_util_VideoEngine_freeNativeBytes(
        JNIEnv *env, jclass clazz, jbyteArray bytes)
{
}

JNIEXPORT void JNICALL Java_com_avos_minute_util_VideoEngine_copyBufferToBytes(
        JNIEnv *env, jclass clazz, jobject buffer, jbyteArray bytes, jint size)
{
    (*env)->SetByteArrayRegion(env, bytes, 0, size,
            (const jbyte *) (*env)->GetDirectBufferAddress(env, buffer));
}

JNIEXPORT void JNICALL Java_com_avos_minute_util_VideoEngine_copyBytesToBuffer(
        JNIEnv *env, jclass clazz, jbyteArray bytes, jobject buffer, jint size)
{
    (*env)->GetByteArrayRegion(env, bytes, 0, size,
            (jbyte *) (*env)->GetDirectBufferAddress(env, buffer));
}

/* NV21 (a Y plane, then interleaved V/U at half resolution) to opaque ARGB, BT.601 video range. */
JNIEXPORT void JNICALL Java_com_avos_minute_util_VideoEngine_decodeYUV420SP(
        JNIEnv *env, jclass clazz, jbyteArray yuv420sp, jint width, jint height, jintArray rgb)
{
    int frameSize = width * height;
    int i, j, yp;
    unsigned char *yuv = (*env)->GetPrimitiveArrayCritical(env, yuv420sp, NULL);
    jint *out = (*env)->GetPrimitiveArrayCritical(env, rgb, NULL);

    for (j = 0, yp = 0; j < height; j++) {
        int uvp = frameSize + (j >> 1) * width, u = 0, v = 0;
        for (i = 0; i < width; i++, yp++) {
            int y = yuv[yp] - 16, y1192, r, g, b;
            if (y < 0)
                y = 0;
            if ((i & 1) == 0) {
                v = yuv[uvp++] - 128;
                u = yuv[uvp++] - 128;
            }
            y1192 = 1192 * y;
            r = y1192 + 1634 * v;
            g = y1192 - 833 * v - 400 * u;
            b = y1192 + 2066 * u;
            r = r < 0 ? 0 : (r > 262143 ? 262143 : r);
            g = g < 0 ? 0 : (g > 262143 ? 262143 : g);
            b = b < 0 ? 0 : (b > 262143 ? 262143 : b);
            out[yp] = (jint) (0xff000000u | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00)
                    | ((b >> 10) & 0xff));
        }
    }

    (*env)->ReleasePrimitiveArrayCritical(env, rgb, out, 0);
    (*env)->ReleasePrimitiveArrayCritical(env, yuv420sp, yuv, JNI_ABORT);
}

static void append_stream(FILE *in, FILE *out)
{
    char buf[8192];
    size_t n;
    while ((n = fread(buf, 1, sizeof buf, in)) > 0)
        fwrite(buf, 1, n, out);
}

static int copy_file(const char *from, const char *to)
{
    FILE *in, *out;
    if ((in = fopen(from, "rb")) == NULL)
        return -1;
    if ((out = fopen(to, "wb")) == NULL) {
        fclose(in);
        return -1;
    }
    append_stream(in, out);
    fclose(out);
    fclose(in);
    return 0;
}

static void put_le(unsigned char *p, unsigned int value, int bytes)
{
    int i;
    for (i = 0; i < bytes; i++)
        p[i] = (unsigned char) (value >> (8 * i));
}

/* A 24-bit bottom-up BMP of FRAME_SIZE x FRAME_SIZE mid-grey pixels. */
static int write_blank_frame(const char *path)
{
    unsigned char header[54] = { 'B', 'M' };
    unsigned int rowBytes = FRAME_SIZE * 3;
    unsigned char *row;
    int y;
    FILE *out = fopen(path, "wb");
    if (out == NULL)
        return -1;
    put_le(header + 2, 54 + rowBytes * FRAME_SIZE, 4);
    put_le(header + 10, 54, 4);
    put_le(header + 14, 40, 4);
    put_le(header + 18, FRAME_SIZE, 4);
    put_le(header + 22, FRAME_SIZE, 4);
    put_le(header + 26, 1, 2);
    put_le(header + 28, 24, 2);
    put_le(header + 34, rowBytes * FRAME_SIZE, 4);
    fwrite(header, 1, sizeof header, out);
    row = malloc(rowBytes);
    memset(row, 0x80, rowBytes);
    for (y = 0; y < FRAME_SIZE; y++)
        fwrite(row, 1, rowBytes, out);
    free(row);
    fclose(out);
    return 0;
}

static void frame_path(char *path, size_t size, const char *dir, const char *format, int index)
{
    char name[256];
    snprintf(name, sizeof name, format, index);
    snprintf(path, size, "%s/%s", dir, name);
}

/* Appends frames 0, 1, ... to outPath until one is missing; with no frame no file is left. */
static int frames_to_video(const char *dir, const char *format, const char *outPath)
{
    char path[4096];
    int count = 0;
    FILE *in, *out = fopen(outPath, "wb");
    if (out == NULL)
        return -1;
    for (;;) {
        frame_path(path, sizeof path, dir, format, count);
        if ((in = fopen(path, "rb")) == NULL)
            break;
        append_stream(in, out);
        fclose(in);
        count++;
    }
    fclose(out);
    if (count == 0) {
        remove(outPath);
        return -1;
    }
    return 0;
}

JNIEXPORT jint JNICALL
Java_com_avos_minute_util_VideoEngine_transcode__Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2I(
        JNIEnv *env, jobject thiz, jstring a, jstring b, jstring c, jint quality)
{
    char path[4096];
    struct stat st;
    int ret;
    const char *first = (*env)->GetStringUTFChars(env, a, NULL);
    const char *second = (*env)->GetStringUTFChars(env, b, NULL);
    const char *third = (*env)->GetStringUTFChars(env, c, NULL);

    if (stat(first, &st) == 0 && S_ISDIR(st.st_mode)) {
        ret = frames_to_video(first, second, third);
    } else {
        frame_path(path, sizeof path, second, third, 0);
        ret = write_blank_frame(path);
    }

    (*env)->ReleaseStringUTFChars(env, c, third);
    (*env)->ReleaseStringUTFChars(env, b, second);
    (*env)->ReleaseStringUTFChars(env, a, first);
    return ret;
}

JNIEXPORT jint JNICALL
Java_com_avos_minute_util_VideoEngine_transcode__Ljava_lang_String_2Ljava_lang_String_2IIIIII(
        JNIEnv *env, jobject thiz, jstring in, jstring out, jint width, jint height,
        jint maskHeight, jint outWidth, jint outHeight, jint cropMode)
{
    int ret;
    const char *inPath = (*env)->GetStringUTFChars(env, in, NULL);
    const char *outPath = (*env)->GetStringUTFChars(env, out, NULL);

    ret = copy_file(inPath, outPath);

    (*env)->ReleaseStringUTFChars(env, out, outPath);
    (*env)->ReleaseStringUTFChars(env, in, inPath);
    return ret;
}

JNIEXPORT jint JNICALL
Java_com_avos_minute_util_VideoEngine_transcode__Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2(
        JNIEnv *env, jobject thiz, jstring video, jstring audio, jstring out)
{
    int ret;
    const char *videoPath = (*env)->GetStringUTFChars(env, video, NULL);
    const char *audioPath = (*env)->GetStringUTFChars(env, audio, NULL);
    const char *outPath = (*env)->GetStringUTFChars(env, out, NULL);

    ret = copy_file(videoPath, outPath);
    if (ret == 0)
        ret = copy_file(videoPath, audioPath);

    (*env)->ReleaseStringUTFChars(env, out, outPath);
    (*env)->ReleaseStringUTFChars(env, audio, audioPath);
    (*env)->ReleaseStringUTFChars(env, video, videoPath);
    return ret;
}
