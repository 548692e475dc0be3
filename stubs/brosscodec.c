/* Stand-in for the DMR vocoder library (libbrosscodec) that NativeCodec loads; the real vocoder
 * is outside code that cannot be had. This JNI library hands the work on to Debian's codec2
 * (mode 3200: 160 samples <-> 8 bytes; the 9th byte of a frame is 0 on encode, ignored on decode). */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <codec2/codec2.h>

typedef struct { struct CODEC2 *tx, *rx; } Handle;

JNIEXPORT jlong JNICALL Java_com_obronex_mobile_NativeCodec_create(JNIEnv *env, jclass type) {
    Handle *h = calloc(1, sizeof(Handle));
    if (!h) return 0;
    h->tx = codec2_create(CODEC2_MODE_3200);
    h->rx = codec2_create(CODEC2_MODE_3200);
    if (!h->tx || !h->rx) {
        if (h->tx) codec2_destroy(h->tx);
        if (h->rx) codec2_destroy(h->rx);
        free(h);
        return 0;
    }
    return (jlong) (intptr_t) h;
}

JNIEXPORT void JNICALL Java_com_obronex_mobile_NativeCodec_destroy(JNIEnv *env, jclass type, jlong value) {
    Handle *h = (Handle *) (intptr_t) value;
    if (!h) return;
    codec2_destroy(h->tx);
    codec2_destroy(h->rx);
    free(h);
}

JNIEXPORT void JNICALL Java_com_obronex_mobile_NativeCodec_reset(JNIEnv *env, jclass type, jlong value, jboolean tx) {
    Handle *h = (Handle *) (intptr_t) value;
    struct CODEC2 **slot = tx ? &h->tx : &h->rx, *fresh = codec2_create(CODEC2_MODE_3200);
    if (!fresh) return;
    codec2_destroy(*slot);
    *slot = fresh;
}

JNIEXPORT jbyteArray JNICALL Java_com_obronex_mobile_NativeCodec_encodeFrame(JNIEnv *env, jclass type, jlong value, jshortArray pcm) {
    Handle *h = (Handle *) (intptr_t) value;
    if (!h || (*env)->GetArrayLength(env, pcm) != 160) return NULL;
    short speech[160];
    unsigned char bits[9] = {0};
    (*env)->GetShortArrayRegion(env, pcm, 0, 160, speech);
    codec2_encode(h->tx, bits, speech);
    jbyteArray out = (*env)->NewByteArray(env, 9);
    if (out) (*env)->SetByteArrayRegion(env, out, 0, 9, (jbyte *) bits);
    return out;
}

JNIEXPORT jshortArray JNICALL Java_com_obronex_mobile_NativeCodec_decodeFrame(JNIEnv *env, jclass type, jlong value, jbyteArray frame) {
    Handle *h = (Handle *) (intptr_t) value;
    if (!h || (*env)->GetArrayLength(env, frame) != 9) return NULL;
    unsigned char bits[9];
    short speech[160];
    (*env)->GetByteArrayRegion(env, frame, 0, 9, (jbyte *) bits);
    codec2_decode(h->rx, speech, bits);
    jshortArray out = (*env)->NewShortArray(env, 160);
    if (out) (*env)->SetShortArrayRegion(env, out, 0, 160, speech);
    return out;
}
