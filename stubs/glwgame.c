/*
 * STAND-IN for the native game engine, library glwgame, which is not part of this project and
 * is not rebuilt. It exports every native method of GLWGActivity and plays no game: each call is
 * logged with its arguments through android.util.Log.v under the tag "glwgame". gameStart gives
 * 0 for a size that is not positive and a handle otherwise; gameProcess returns true until the
 * Back key (4) arrives through gameSetHWButtonEvent, since the stand-in has no menu and Back ends
 * its game; gameStart clears that.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

#define GAME(name) JNICALL Java_com_tordeno_dev_aow_GLWGActivity_##name

static int backPressed;

static void logCall(JNIEnv *env, const char *format, ...)
{
	char text[1024];
	va_list args;
	va_start(args, format);
	vsnprintf(text, sizeof text, format, args);
	va_end(args);

	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID v = (*env)->GetStaticMethodID(env, log, "v", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, v, (*env)->NewStringUTF(env, "glwgame"), (*env)->NewStringUTF(env, text));
}

static void logPath(JNIEnv *env, const char *name, jstring path)
{
	const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
	logCall(env, "%s %s", name, chars);
	(*env)->ReleaseStringUTFChars(env, path, chars);
}

JNIEXPORT void GAME(gameHasBeenRated)(JNIEnv *env, jobject self, jboolean gotRated)
{
	logCall(env, "gameHasBeenRated %s", gotRated ? "true" : "false");
}

JNIEXPORT void GAME(gameCrasher)(JNIEnv *env, jobject self) { logCall(env, "gameCrasher"); }
JNIEXPORT void GAME(gameCancelQuitRequest)(JNIEnv *env, jobject self) { logCall(env, "gameCancelQuitRequest"); }
JNIEXPORT void GAME(gameWipeGameData)(JNIEnv *env, jobject self) { logCall(env, "gameWipeGameData"); }

JNIEXPORT void GAME(gameSetGestureState)(JNIEnv *env, jobject self, jint gestureState, jfloat scale)
{
	logCall(env, "gameSetGestureState %d %g", gestureState, scale);
}

JNIEXPORT void GAME(gameSetHWButtonEvent)(JNIEnv *env, jobject self, jint code)
{
	logCall(env, "gameSetHWButtonEvent %d", code);
	if (code == 4)
		backPressed = 1;
}

JNIEXPORT void GAME(gameSetTouchEvent)(JNIEnv *env, jobject self, jint pid, jint actionType, jint x, jint y)
{
	logCall(env, "gameSetTouchEvent %d %d %d %d", pid, actionType, x, y);
}

JNIEXPORT void GAME(gameSetAppFilesPath)(JNIEnv *env, jobject self, jstring path) { logPath(env, "gameSetAppFilesPath", path); }
JNIEXPORT void GAME(gameSetAppCachePath)(JNIEnv *env, jobject self, jstring path) { logPath(env, "gameSetAppCachePath", path); }
JNIEXPORT void GAME(gameSetWadPath)(JNIEnv *env, jobject self, jstring path) { logPath(env, "gameSetWadPath", path); }

JNIEXPORT void GAME(gameSubmitResult)(JNIEnv *env, jobject self, jint resultCode, jint resultValue)
{
	logCall(env, "gameSubmitResult %d %d", resultCode, resultValue);
}

JNIEXPORT void GAME(gameSetGfxContextRestored)(JNIEnv *env, jobject self) { logCall(env, "gameSetGfxContextRestored"); }
JNIEXPORT void GAME(gameSetGfxContextLost)(JNIEnv *env, jobject self) { logCall(env, "gameSetGfxContextLost"); }
JNIEXPORT void GAME(gameOnLowMemory)(JNIEnv *env, jobject self) { logCall(env, "gameOnLowMemory"); }

JNIEXPORT jboolean GAME(gameProcess)(JNIEnv *env, jobject self)
{
	logCall(env, "gameProcess");
	return backPressed ? JNI_FALSE : JNI_TRUE;
}

JNIEXPORT void GAME(gamePaused)(JNIEnv *env, jobject self) { logCall(env, "gamePaused"); }
JNIEXPORT void GAME(gameResumed)(JNIEnv *env, jobject self) { logCall(env, "gameResumed"); }
JNIEXPORT void GAME(gameDestroy)(JNIEnv *env, jobject self) { logCall(env, "gameDestroy"); }

JNIEXPORT jint GAME(gameStart)(JNIEnv *env, jobject self, jint width, jint height)
{
	logCall(env, "gameStart %d %d", width, height);
	backPressed = 0;
	return (width > 0 && height > 0) ? 1 : 0;
}
