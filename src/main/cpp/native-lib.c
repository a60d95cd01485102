/*
 * native-lib: Ble.GetEncy(key, input). Each byte of the input is XORed with the key's bytes in
 * turn (an empty key leaves it as it is), and the result is returned as standard Base64.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

static const char BASE64[] =
    "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

JNIEXPORT jstring JNICALL
Java_com_galtatec_ble_Ble_GetEncy(JNIEnv *env, jobject thiz, jstring key, jstring input) {
    const char *k = (*env)->GetStringUTFChars(env, key, NULL);
    const char *in = (*env)->GetStringUTFChars(env, input, NULL);
    size_t klen = strlen(k), len = strlen(in);
    unsigned char *data = malloc(len + 1);
    char *out = malloc(4 * ((len + 2) / 3) + 1);
    size_t i, o = 0;

    for (i = 0; i < len; i++) {
        data[i] = (unsigned char) in[i] ^ (klen ? (unsigned char) k[i % klen] : 0);
    }
    for (i = 0; i < len; i += 3) {
        unsigned int n = data[i] << 16;
        if (i + 1 < len) n |= data[i + 1] << 8;
        if (i + 2 < len) n |= data[i + 2];
        out[o++] = BASE64[(n >> 18) & 63];
        out[o++] = BASE64[(n >> 12) & 63];
        out[o++] = i + 1 < len ? BASE64[(n >> 6) & 63] : '=';
        out[o++] = i + 2 < len ? BASE64[n & 63] : '=';
    }
    out[o] = '\0';

    (*env)->ReleaseStringUTFChars(env, key, k);
    (*env)->ReleaseStringUTFChars(env, input, in);
    jstring result = (*env)->NewStringUTF(env, out);
    free(data);
    free(out);
    return result;
}
