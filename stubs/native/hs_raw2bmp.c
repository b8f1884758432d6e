/*
 * Stand-in for the vendor's native photo decoder (the vendor library can't be had). The stand-in
 * reader sends the card photo as a 32x32 grey thumbnail in the first 1024 photo bytes; HS_RAW2BMP
 * widens it, bottom row first as a BMP keeps it, into the 102x126 BGR buffer that
 * RAW2BMP.BGR2BMP turns into a BMP, and returns 1. Photo bytes that are all zero hold no picture:
 * it returns -1.
 */
#include <jni.h>

#define SIDE 32
#define WIDTH 102
#define HEIGHT 126

JNIEXPORT jint JNICALL Java_com_example_libdecodewlt_RAW2BMP_HS_1RAW2BMP(
        JNIEnv *env, jclass cls, jbyteArray raw, jbyteArray bgr, jint type) {
    jsize rawLen = (*env)->GetArrayLength(env, raw);
    jsize bgrLen = (*env)->GetArrayLength(env, bgr);
    if (rawLen < SIDE * SIDE || bgrLen < WIDTH * HEIGHT * 3) return -1;
    jbyte *in = (*env)->GetByteArrayElements(env, raw, NULL);
    int any = 0;
    for (int i = 0; i < SIDE * SIDE; i++) any |= in[i];
    if (!any) {
        (*env)->ReleaseByteArrayElements(env, raw, in, JNI_ABORT);
        return -1;
    }
    jbyte *out = (*env)->GetByteArrayElements(env, bgr, NULL);
    for (int y = 0; y < HEIGHT; y++) {
        for (int x = 0; x < WIDTH; x++) {
            jbyte grey = in[((HEIGHT - 1 - y) * SIDE / HEIGHT) * SIDE + x * SIDE / WIDTH];
            jbyte *px = out + (y * WIDTH + x) * 3;
            px[0] = px[1] = px[2] = grey;
        }
    }
    (*env)->ReleaseByteArrayElements(env, raw, in, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, bgr, out, 0);
    return 1;
}
