/* The native library "image-processor" of ImageProcessor.convertToGray, written for the JVM host: no Android
   NDK here, so the pixels go through the Bitmap's own getPixels/setPixels. Grey by the rule of
   BitmapUtil.getGrayBitmap (ColorMatrix saturation 0: 0.213 R + 0.715 G + 0.072 B, alpha kept). */
#include <jni.h>

JNIEXPORT jobject JNICALL Java_com_cyroren_colour_utils_ImageProcessor_convertToGray(JNIEnv *env, jobject thiz,
                                                                                     jobject bitmap) {
    jclass bitmapClass = (*env)->GetObjectClass(env, bitmap);
    jmethodID getWidth = (*env)->GetMethodID(env, bitmapClass, "getWidth", "()I");
    jmethodID getHeight = (*env)->GetMethodID(env, bitmapClass, "getHeight", "()I");
    jmethodID getPixels = (*env)->GetMethodID(env, bitmapClass, "getPixels", "([IIIIIII)V");
    jmethodID setPixels = (*env)->GetMethodID(env, bitmapClass, "setPixels", "([IIIIIII)V");
    jmethodID createBitmap = (*env)->GetStaticMethodID(env, bitmapClass, "createBitmap",
                                                       "(IILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;");
    jclass configClass = (*env)->FindClass(env, "android/graphics/Bitmap$Config");
    if (getWidth == NULL || getHeight == NULL || getPixels == NULL || setPixels == NULL || createBitmap == NULL
        || configClass == NULL) {
        return NULL;
    }
    jfieldID argb8888 = (*env)->GetStaticFieldID(env, configClass, "ARGB_8888", "Landroid/graphics/Bitmap$Config;");
    if (argb8888 == NULL) {
        return NULL;
    }
    jobject config = (*env)->GetStaticObjectField(env, configClass, argb8888);

    jint width = (*env)->CallIntMethod(env, bitmap, getWidth);
    jint height = (*env)->CallIntMethod(env, bitmap, getHeight);
    jobject gray = (*env)->CallStaticObjectMethod(env, bitmapClass, createBitmap, width, height, config);
    if ((*env)->ExceptionCheck(env)) {
        return NULL;
    }
    jsize count = width * height;
    jintArray pixels = (*env)->NewIntArray(env, count);
    if (pixels == NULL) {
        return NULL;
    }
    (*env)->CallVoidMethod(env, bitmap, getPixels, pixels, 0, width, 0, 0, width, height);
    if ((*env)->ExceptionCheck(env)) {
        return NULL;
    }

    jint *p = (*env)->GetIntArrayElements(env, pixels, NULL);
    if (p == NULL) {
        return NULL;
    }
    for (jsize i = 0; i < count; i++) {
        unsigned int c = (unsigned int) p[i];
        unsigned int a = c >> 24, r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
        unsigned int y = (unsigned int) (0.213f * r + 0.715f * g + 0.072f * b + 0.5f);
        if (y > 255) {
            y = 255;
        }
        p[i] = (jint) (a << 24 | y << 16 | y << 8 | y);
    }
    (*env)->ReleaseIntArrayElements(env, pixels, p, 0);

    (*env)->CallVoidMethod(env, gray, setPixels, pixels, 0, width, 0, 0, width, height);
    if ((*env)->ExceptionCheck(env)) {
        return NULL;
    }
    return gray;
}
