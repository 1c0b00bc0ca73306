/*
 * Stand-in for the game's native engine and renderer, game_ndk_library (not rebuilt here):
 * logs each call, keeps the bytes of the last loaded file to hand back when player data is saved,
 * and gives plain fixed answers to the engine's queries.
 */
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include "engine.h"

void engine_log(JNIEnv *env, const char *format, ...)
{
    char line[1024];
    va_list args;
    va_start(args, format);
    vsnprintf(line, sizeof line, format, args);
    va_end(args);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, "engine");
    jstring text = (*env)->NewStringUTF(env, line);
    (*env)->CallStaticIntMethod(env, log, info, tag, text);
    (*env)->DeleteLocalRef(env, text);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, log);
}

const char *engine_str(JNIEnv *env, jstring text)
{
    static __thread char buffers[4][512];
    static __thread int next;
    char *buffer = buffers[next++ % 4];
    buffer[0] = 0;
    if (text != NULL) {
        const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
        snprintf(buffer, sizeof buffers[0], "%s", chars);
        (*env)->ReleaseStringUTFChars(env, text, chars);
    }
    return buffer;
}

/* The last file handed to the engine, handed back as the data to save. */
static jbyte *stream_;
static jint streamSize_;

/* libActivity */
ENGINE_FN(void, libActivity, nativeInit) { engine_log(env, "nativeInit"); }
ENGINE_FN(void, libActivity, nativeDone) { engine_log(env, "nativeDone"); }
ENGINE_FN(jboolean, libActivity, nativeDoesPreferLandscape) { engine_log(env, "nativeDoesPreferLandscape"); return JNI_TRUE; }
ENGINE_FN(void, libActivity, nativeHandleAlertOption, jint option) { engine_log(env, "nativeHandleAlertOption(%d)", option); }
ENGINE_FN(jboolean, libActivity, nativeHandleMenu) { engine_log(env, "nativeHandleMenu"); return JNI_FALSE; }
ENGINE_FN(jboolean, libActivity, nativeHandleBack) { engine_log(env, "nativeHandleBack"); return JNI_FALSE; }
ENGINE_FN(void, libActivity, nativeSetOrientationDegrees, jint degrees) { engine_log(env, "nativeSetOrientationDegrees(%d)", degrees); }
ENGINE_FN(void, libActivity, nativePassFlags, jstring flags) { engine_log(env, "nativePassFlags(%s)", engine_str(env, flags)); }

ENGINE_FN(void, libActivity, nativeIFStream, jbyteArray buffer, jint bytes)
{
    engine_log(env, "nativeIFStream(%d)", bytes);
    free(stream_);
    stream_ = malloc(bytes > 0 ? bytes : 1);
    streamSize_ = bytes;
    (*env)->GetByteArrayRegion(env, buffer, 0, bytes, stream_);
}

ENGINE_FN(jint, libActivity, nativeOFStreamSize) { engine_log(env, "nativeOFStreamSize = %d", streamSize_); return streamSize_; }

ENGINE_FN(void, libActivity, nativeOFStreamRead, jbyteArray buffer)
{
    engine_log(env, "nativeOFStreamRead(%d)", streamSize_);
    (*env)->SetByteArrayRegion(env, buffer, 0, streamSize_, stream_);
}

ENGINE_FN(void, libActivity, nativeTextureData, jintArray buffer, jint width, jint height, jint components)
{
    engine_log(env, "nativeTextureData(%d, %d, %d, %d)", (*env)->GetArrayLength(env, buffer), width, height, components);
}

ENGINE_FN(jboolean, libActivity, nativeTextureFromStringCallback, jbyteArray buffer, jint textWidth, jint textHeight, jint bitmapWidth, jint bitmapHeight)
{
    engine_log(env, "nativeTextureFromStringCallback(%d, %d, %d, %d, %d)", (*env)->GetArrayLength(env, buffer), textWidth, textHeight, bitmapWidth, bitmapHeight);
    return JNI_TRUE;
}

/* EngineGLRenderer and EngineGLSurfaceView */
ENGINE_FN(void, EngineGLRenderer, nativeClear) { engine_log(env, "nativeClear"); }
ENGINE_FN(void, EngineGLRenderer, nativePause) { engine_log(env, "nativePause"); }
ENGINE_FN(void, EngineGLRenderer, nativeResume) { engine_log(env, "nativeResume"); }
ENGINE_FN(void, EngineGLRenderer, nativeOnTouch, jint slot, jint event, jfloat x, jfloat y) { engine_log(env, "nativeOnTouch(%d, %d, %.1f, %.1f)", slot, event, x, y); }
ENGINE_FN(void, EngineGLRenderer, nativeResize, jint width, jint height, jfloat xdpi, jfloat ydpi) { engine_log(env, "nativeResize(%d, %d, %.1f, %.1f)", width, height, xdpi, ydpi); }
ENGINE_FN(void, EngineGLRenderer, nativeRender) { engine_log(env, "nativeRender"); }
ENGINE_FN(jboolean, EngineGLSurfaceView, nativeShouldBeImmersiveFullscreen) { engine_log(env, "nativeShouldBeImmersiveFullscreen"); return JNI_TRUE; }

/* AudioSystem */
ENGINE_FN(void, AudioSystem, nativeAudioSoundValue, jfloat value) { engine_log(env, "nativeAudioSoundValue(%.2f)", value); }

/* PurchaseManager */
ENGINE_FN(void, PurchaseManager, nativeFinishedTransaction, jboolean success) { engine_log(env, "nativeFinishedTransaction(%s)", BOOL(success)); }
ENGINE_FN(void, PurchaseManager, nativeHandleItemState, jstring productID, jboolean purchased) { engine_log(env, "nativeHandleItemState(%s, %s)", engine_str(env, productID), BOOL(purchased)); }
ENGINE_FN(void, PurchaseManager, nativeFinishedQueryItemList, jboolean success) { engine_log(env, "nativeFinishedQueryItemList(%s)", BOOL(success)); }

/* AdvertManager */
ENGINE_FN(void, AdvertManager, nativeInterstitialStartingToDisplayResponse) { engine_log(env, "nativeInterstitialStartingToDisplayResponse"); }
ENGINE_FN(void, AdvertManager, nativeInterstitialClosedResponse) { engine_log(env, "nativeInterstitialClosedResponse"); }
ENGINE_FN(void, AdvertManager, nativeInterstitialLoadResponse, jboolean result) { engine_log(env, "nativeInterstitialLoadResponse(%s)", BOOL(result)); }
ENGINE_FN(void, AdvertManager, nativeVideoCachedResponse) { engine_log(env, "nativeVideoCachedResponse"); }
ENGINE_FN(void, AdvertManager, nativeVideoStartingResponse) { engine_log(env, "nativeVideoStartingResponse"); }
ENGINE_FN(void, AdvertManager, nativeVideoClosedResponse, jboolean cancelledEarly) { engine_log(env, "nativeVideoClosedResponse(%s)", BOOL(cancelledEarly)); }
ENGINE_FN(void, AdvertManager, nativeVideoCompletedResponse) { engine_log(env, "nativeVideoCompletedResponse"); }
