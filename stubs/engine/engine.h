/*
 * Stand-in for the game's native engine and renderer, game_ndk_library (not rebuilt here).
 * Each native method that the Java side declares writes one line with its name and arguments
 * through android.util.Log, tag "engine", so that runs and tests can read what reached the engine.
 */
#ifndef ENGINE_H
#define ENGINE_H

#include <jni.h>

#define ENGINE_FN(ret, cls, name, ...) \
    JNIEXPORT ret JNICALL Java_com_talrolio_engine_library_##cls##_##name(JNIEnv *env, jobject self, ##__VA_ARGS__)
#define BOOL(b) ((b) ? "true" : "false")

/* Writes one printf-style line to android.util.Log with the tag "engine". */
void engine_log(JNIEnv *env, const char *format, ...);
/* The UTF-8 text of a Java string, valid until the same thread's fourth later call. */
const char *engine_str(JNIEnv *env, jstring text);

#endif
