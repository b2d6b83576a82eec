/*
 * Stand-in for the C++ game (a host program that is not in this repository). It has one JNI
 * function for every native/external method of the Java and Kotlin side; each one only reports
 * the call it received, with its arguments, through android.util.Log under the tag "Game", as
 * "Class.method(arg, ...)". It calls nothing back.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>

#define TAG "Game"

typedef struct {
    char text[16384];
    size_t length;
} Line;

static void put(Line *line, const char *s) {
    size_t n = strlen(s);
    if (line->length + n >= sizeof line->text) n = sizeof line->text - 1 - line->length;
    memcpy(line->text + line->length, s, n);
    line->length += n;
    line->text[line->length] = 0;
}

static void putString(JNIEnv *env, Line *line, jstring s) {
    if (s == NULL) {
        put(line, "null");
        return;
    }
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    put(line, chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
}

static void putArray(JNIEnv *env, Line *line, jobjectArray array) {
    put(line, "[");
    jsize n = (*env)->GetArrayLength(env, array);
    for (jsize i = 0; i < n; i++) {
        if (i > 0) put(line, ", ");
        jstring s = (jstring) (*env)->GetObjectArrayElement(env, array, i);
        putString(env, line, s);
        (*env)->DeleteLocalRef(env, s);
    }
    put(line, "]");
}

/* types: one letter an argument: s String, a String[], j long, i int. */
static void report(JNIEnv *env, const char *name, const char *types, ...) {
    Line line = {{0}, 0};
    char number[32];
    va_list args;
    va_start(args, types);
    put(&line, name);
    put(&line, "(");
    for (const char *t = types; *t; t++) {
        if (t != types) put(&line, ", ");
        switch (*t) {
            case 's': putString(env, &line, va_arg(args, jstring)); break;
            case 'a': putArray(env, &line, va_arg(args, jobjectArray)); break;
            case 'j': snprintf(number, sizeof number, "%lld", (long long) va_arg(args, jlong)); put(&line, number); break;
            case 'i': snprintf(number, sizeof number, "%d", (int) va_arg(args, jint)); put(&line, number); break;
        }
    }
    va_end(args);
    put(&line, ")");

    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, TAG);
    jstring message = (*env)->NewStringUTF(env, line.text);
    (*env)->CallStaticIntMethod(env, log, info, tag, message);
    (*env)->DeleteLocalRef(env, message);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, log);
}

#define FN(cls, method) JNIEXPORT void JNICALL Java_com_belmevik_android_##cls##_##method

FN(app_MainActivity, memoryWarning)(JNIEnv *env, jclass c) {
    report(env, "MainActivity.memoryWarning", "");
}

FN(iap_InAppPurchase, didReceiveResponse)(JNIEnv *env, jclass c, jobjectArray json) {
    report(env, "InAppPurchase.didReceiveResponse", "a", json);
}
FN(iap_InAppPurchase, didFailIabSetup)(JNIEnv *env, jclass c) {
    report(env, "InAppPurchase.didFailIabSetup", "");
}
FN(iap_InAppPurchase, onPurchaseSuccess)(JNIEnv *env, jclass c, jstring json, jstring signature) {
    report(env, "InAppPurchase.onPurchaseSuccess", "ss", json, signature);
}
FN(iap_InAppPurchase, onPurchaseFailure)(JNIEnv *env, jclass c, jint result) {
    report(env, "InAppPurchase.onPurchaseFailure", "i", result);
}

FN(auth_FacebookAuth, logIn)(JNIEnv *env, jobject o, jlong pointer, jstring id, jstring token) {
    report(env, "FacebookAuth.logIn", "jss", pointer, id, token);
}
FN(auth_FacebookAuth, loginCancelled)(JNIEnv *env, jobject o, jlong pointer) {
    report(env, "FacebookAuth.loginCancelled", "j", pointer);
}
FN(auth_FacebookAuth, loginFailed)(JNIEnv *env, jobject o, jlong pointer) {
    report(env, "FacebookAuth.loginFailed", "j", pointer);
}

FN(auth_GoogleAuth, logIn)(JNIEnv *env, jobject o, jlong pointer, jstring id, jstring token, jstring name, jstring email) {
    report(env, "GoogleAuth.logIn", "jssss", pointer, id, token, name, email);
}
FN(auth_GoogleAuth, loginCancelled)(JNIEnv *env, jobject o, jlong pointer) {
    report(env, "GoogleAuth.loginCancelled", "j", pointer);
}
FN(auth_GoogleAuth, loginFailed)(JNIEnv *env, jobject o, jlong pointer) {
    report(env, "GoogleAuth.loginFailed", "j", pointer);
}

FN(ui_Alert, nativeCallback)(JNIEnv *env, jobject o, jstring identifier, jobjectArray values) {
    report(env, "Alert.nativeCallback", "sa", identifier, values);
}

FN(videoads_PGUnityAdsVideoAd_1AndroidImpl, initialize)(JNIEnv *env, jobject o) {
    report(env, "PGUnityAdsVideoAd_AndroidImpl.initialize", "");
}
FN(videoads_PGUnityAdsVideoAd_1AndroidImpl, finalize)(JNIEnv *env, jobject o) {
    report(env, "PGUnityAdsVideoAd_AndroidImpl.finalize", "");
}
FN(videoads_PGUnityAdsVideoAd_1AndroidImpl, onAdStarted)(JNIEnv *env, jobject o, jstring placement) {
    report(env, "PGUnityAdsVideoAd_AndroidImpl.onAdStarted", "s", placement);
}
FN(videoads_PGUnityAdsVideoAd_1AndroidImpl, onAdFinished)(JNIEnv *env, jobject o, jstring placement, jint state) {
    report(env, "PGUnityAdsVideoAd_AndroidImpl.onAdFinished", "si", placement, state);
}
FN(videoads_PGUnityAdsVideoAd_1AndroidImpl, onPlacementContentReady)(JNIEnv *env, jobject o, jstring placement) {
    report(env, "PGUnityAdsVideoAd_AndroidImpl.onPlacementContentReady", "s", placement);
}
FN(videoads_PGUnityAdsVideoAd_1AndroidImpl, onUnityServicesError)(JNIEnv *env, jobject o, jstring message) {
    report(env, "PGUnityAdsVideoAd_AndroidImpl.onUnityServicesError", "s", message);
}
