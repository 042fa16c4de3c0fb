// Stand-in for the maker's game runtime: implements just the native methods that GameActivity
// declares, and draws nothing. It keeps what it is handed, and its HUD is a running match made
// from that state: the clock counts the frames played since the surface came, each gamepad button
// press adds 10% to player 1, and each stick move 1% to the CPU.
#include <jni.h>
#include <time.h>

namespace {
bool running;
long startMs;
int presses;
int moves;
float axes[8];

long nowMs() {
    timespec now;
    clock_gettime(CLOCK_MONOTONIC, &now);
    return now.tv_sec * 1000L + now.tv_nsec / 1000000;
}
}

extern "C" {
JNIEXPORT void JNICALL Java_com_telvenia_nsmbw_GameActivity_nativeStart(
        JNIEnv*, jclass, jobject, jstring, jstring) {
    running = true;
    startMs = nowMs();
    presses = 0;
    moves = 0;
}

JNIEXPORT void JNICALL Java_com_telvenia_nsmbw_GameActivity_nativeStop(JNIEnv*, jclass) {
    running = false;
}

JNIEXPORT void JNICALL Java_com_telvenia_nsmbw_GameActivity_nativeKey(
        JNIEnv*, jclass, jint, jboolean down) {
    if (down) presses++;
}

JNIEXPORT void JNICALL Java_com_telvenia_nsmbw_GameActivity_nativeAxes(
        JNIEnv* env, jclass, jfloatArray values) {
    env->GetFloatArrayRegion(values, 0, 8, axes);
    moves++;
}

// 3 header ints (time left, none: -1; frames played; 0), then per player: port, fighter kind,
// stocks, damage in tenths of a percent, 0, CPU flag. Empty while no match runs.
JNIEXPORT jintArray JNICALL Java_com_telvenia_nsmbw_GameActivity_nativeHud(JNIEnv* env, jclass) {
    if (!running) return env->NewIntArray(0);
    jint hud[] = {
        -1, (jint) ((nowMs() - startMs) * 60 / 1000), 0,
        0, 0x00, 3, presses * 100, 0, 0,
        1, 0x01, 3, moves * 10, 0, 1,
    };
    jintArray result = env->NewIntArray(15);
    env->SetIntArrayRegion(result, 0, 15, hud);
    return result;
}
}
