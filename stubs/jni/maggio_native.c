/* Plain stand-in for libmaggio_native, the reader's native page renderer (not served here): the
   common bitmap/palette managers are no-ops, MDF pages render to nothing (null, which the callers
   report as a failed render) and AVIF decoding reports that the format is not supported. */
#include <jni.h>

JNIEXPORT void JNICALL Java_fi_selbenix_editions_reader_rendering_IssueRenderingLifecycle_loadCommonBitmapManager(JNIEnv *env, jclass cls, jstring id, jbyteArray data) {}
JNIEXPORT void JNICALL Java_fi_selbenix_editions_reader_rendering_IssueRenderingLifecycle_invalidateCommonBitmapManager(JNIEnv *env, jclass cls, jstring id) {}
JNIEXPORT void JNICALL Java_fi_selbenix_editions_reader_rendering_IssueRenderingLifecycle_createCommonPaletteManager(JNIEnv *env, jclass cls, jstring id) {}
JNIEXPORT void JNICALL Java_fi_selbenix_editions_reader_rendering_IssueRenderingLifecycle_invalidateCommonPaletteManager(JNIEnv *env, jclass cls, jstring id) {}

JNIEXPORT jobject JNICALL Java_fi_selbenix_editions_reader_rendering_MDFPageRenderer_renderPage(JNIEnv *env, jclass cls,
        jobject mdf, jobject bitmapStore, jobject textStore, jstring dir, jint width, jint height, jboolean opaque) {
    return NULL;
}

JNIEXPORT jobjectArray JNICALL Java_fi_selbenix_editions_reader_rendering_MDFPageRenderer_renderTiledPage(JNIEnv *env, jclass cls,
        jobject mdf, jobject bitmapStore, jobject textStore, jstring dir, jint width, jint height, jboolean opaque) {
    return NULL;
}

JNIEXPORT jobjectArray JNICALL Java_fi_selbenix_editions_reader_rendering_MDFPageRenderer_renderTiledPage2(JNIEnv *env, jclass cls,
        jobject mdf, jobject bitmapStore, jobject textStore, jstring dir, jint width, jint height, jboolean opaque, jint tileSize) {
    return NULL;
}

static void unsupported(JNIEnv *env) {
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), "AVIF is not supported by the stand-in renderer");
}

JNIEXPORT jobject JNICALL Java_fi_selbenix_editions_reader_util_ExtendedFormatsBitmapUtils_decodeAVIF(JNIEnv *env, jclass cls,
        jobject stream, jint width, jint height, jint config) {
    unsupported(env);
    return NULL;
}

JNIEXPORT jobject JNICALL Java_fi_selbenix_editions_reader_util_ExtendedFormatsBitmapUtils_decodeAVIFSize(JNIEnv *env, jclass cls, jobject stream) {
    unsupported(env);
    return NULL;
}
