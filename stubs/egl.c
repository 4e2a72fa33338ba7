/*
 * STAND-IN for the device's EGL and GL driver, which Robolectric has not: the tests load it with
 * -agentpath so that the framework's EGL classes (EGL10.EGL_NO_CONTEXT, EGLContext) can initialise
 * when a test calls GLWGActivity's EGL callbacks as the GL thread would. It drives no GPU: the two
 * native class initialisers do nothing, and the tests hand in their own EGL10.
 */
#include <jni.h>

JNIEXPORT jint JNICALL Agent_OnLoad(JavaVM *vm, char *options, void *reserved) { return 0; }
JNIEXPORT void JNICALL Java_com_google_android_gles_1jni_EGLImpl__1nativeClassInit(JNIEnv *env, jclass c) {}
JNIEXPORT void JNICALL Java_com_google_android_gles_1jni_GLImpl__1nativeClassInit(JNIEnv *env, jclass c) {}
