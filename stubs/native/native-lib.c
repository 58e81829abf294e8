/* Stand-in for the app's native library "native-lib" (GodApp): its two functions hold the share upload keys,
   hidden strings of the product; this stand-in holds no key and returns empty strings. */
#include <jni.h>

JNIEXPORT jstring JNICALL Java_com_evrarel_pixelworld_GodApp_getShareSecretKey(JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL Java_com_evrarel_pixelworld_GodApp_getShareAppKey(JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env, "");
}
