// Stand-in for the native side of the Nitro module system and of nitrogen's generated C++ for almaRapCore (libalmaRapCore).
#include <jni.h>
#include <stdio.h>

/* A fresh native half for a hybrid object (the real one holds its C++ instance). */
static jobject newHybridData(JNIEnv *env) {
  jclass cls = (*env)->FindClass(env, "com/facebook/jni/HybridData");
  return (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
}

#define INIT_HYBRID(Spec) \
  JNIEXPORT jobject JNICALL Java_com_jalderix_nitro_almaRapCore_##Spec##_initHybrid(JNIEnv *env, jobject self) { \
    return newHybridData(env); \
  }

INIT_HYBRID(HybridAdLoaderSpec)
INIT_HYBRID(HybridAdvertisingIdSpec)
INIT_HYBRID(HybridAdSpec)
INIT_HYBRID(HybridAdGroupSpec)
INIT_HYBRID(HybridAdContainerViewSpec)
INIT_HYBRID(HybridAlternativeBillingSpec)

/* Sets one prop, when JavaScript gave it, through the spec's setter that takes values of type paramType. */
static void setProp(JNIEnv *env, jobject view, jobject props, const char *name, const char *setter, const char *paramType) {
  jclass map = (*env)->FindClass(env, "java/util/Map");
  jstring key = (*env)->NewStringUTF(env, name);
  if (!(*env)->CallBooleanMethod(env, props, (*env)->GetMethodID(env, map, "containsKey", "(Ljava/lang/Object;)Z"), key)) return;
  jobject value = (*env)->CallObjectMethod(env, props, (*env)->GetMethodID(env, map, "get", "(Ljava/lang/Object;)Ljava/lang/Object;"), key);
  jclass type = (*env)->FindClass(env, paramType);
  if (value != NULL && !(*env)->IsInstanceOf(env, value, type)) {
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalArgumentException"), name);
    return;
  }
  char signature[256];
  snprintf(signature, sizeof signature, "(L%s;)V", paramType);
  jclass spec = (*env)->FindClass(env, "com/jalderix/nitro/almaRapCore/HybridAdContainerViewSpec");
  (*env)->CallVoidMethod(env, view, (*env)->GetMethodID(env, spec, setter, signature), value);
}

/* Applies the props JavaScript set on an AdContainerView, as they stand in the view's state. */
JNIEXPORT void JNICALL Java_com_jalderix_nitro_almaRapCore_views_HybridAdContainerViewStateUpdater_updateViewProps(
    JNIEnv *env, jclass cls, jobject view, jobject state) {
  jclass wrapper = (*env)->FindClass(env, "com/facebook/react/uimanager/StateWrapper");
  jobject props = (*env)->CallObjectMethod(env, state, (*env)->GetMethodID(env, wrapper, "getStateData", "()Ljava/util/Map;"));
  if (props == NULL) return;
  setProp(env, view, props, "ad", "setAd", "com/jalderix/nitro/almaRapCore/HybridAdSpec");
  if ((*env)->ExceptionCheck(env)) return;
  setProp(env, view, props, "onEvent", "setOnEvent_cxx", "com/jalderix/nitro/almaRapCore/Func_void_AdContainerEvent");
}
