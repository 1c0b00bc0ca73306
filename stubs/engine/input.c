/*
 * Stand-in for the game controller part of the native engine, game_ndk_library (not rebuilt
 * here): logs each call that InputManager makes.
 */
#include "engine.h"

/* InputManager */
ENGINE_FN(void, InputManager, nativeControllerCount, jint count) { engine_log(env, "nativeControllerCount(%d)", count); }
ENGINE_FN(void, InputManager, nativeControllerKey, jint keyCode, jboolean down) { engine_log(env, "nativeControllerKey(%d, %s)", keyCode, BOOL(down)); }
ENGINE_FN(void, InputManager, nativeControllerAxis, jint axis, jfloat value) { engine_log(env, "nativeControllerAxis(%d, %.2f)", axis, value); }
