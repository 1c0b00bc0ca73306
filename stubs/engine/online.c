/*
 * Stand-in for the game's native engine (game_ndk_library): the OnlineManager callbacks, each
 * logging one line as engine.c does.
 */
#include "engine.h"

ENGINE_FN(void, OnlineManager, nativeLeaderboardScore, jstring leaderboardId, jint rank, jstring playerName, jint score)
{
    engine_log(env, "nativeLeaderboardScore(%s, %d, %s, %d)", engine_str(env, leaderboardId), rank, engine_str(env, playerName), score);
}

ENGINE_FN(void, OnlineManager, nativeCloudDataLoaded, jstring key, jstring data) { engine_log(env, "nativeCloudDataLoaded(%s, %s)", engine_str(env, key), engine_str(env, data)); }
