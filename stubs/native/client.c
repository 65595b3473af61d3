/* Stand-in for the native cocos2d-x game library libclient.so (not rebuilt here): it implements the Java side's
 * native methods, and each writes its name and arguments to the Android log under the tag "client", so that a run
 * or a test sees what reached the game. No game, no engine. */
#define _GNU_SOURCE
#include <dlfcn.h>
#include <jni.h>
#include <stdio.h>

static void logLine(JNIEnv *env, const char *line)
{
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "client"), (*env)->NewStringUTF(env, line));
}

static void logCall(JNIEnv *env, const char *name, const char *arg, jstring text)
{
    const char *chars = text ? (*env)->GetStringUTFChars(env, text, NULL) : NULL;
    char line[1024];
    if (arg && text)
        snprintf(line, sizeof line, "%s(%s, %s)", name, arg, chars);
    else
        snprintf(line, sizeof line, "%s(%s)", name, arg ? arg : chars ? chars : "null");
    if (chars)
        (*env)->ReleaseStringUTFChars(env, text, chars);
    logLine(env, line);
}

static void logInt(JNIEnv *env, const char *name, jint value, jstring text)
{
    char number[16];
    snprintf(number, sizeof number, "%d", (int) value);
    logCall(env, name, number, text);
}

/* Logs which file was loaded: the bundled library or the one that the update downloaded. */
JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    JNIEnv *env;
    Dl_info info;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK)
        return JNI_ERR;
    if (dladdr((void *) logLine, &info))
        logCall(env, "loaded", info.dli_fname, NULL);
    return JNI_VERSION_1_6;
}

JNIEXPORT void JNICALL Java_com_rendarex_sdk_AppVersion_onSetAppVersion(JNIEnv *env, jclass c, jstring v)
{ logCall(env, "onSetAppVersion", NULL, v); }
JNIEXPORT void JNICALL Java_com_rendarex_sdk_AppVersion_onSetUniqueId(JNIEnv *env, jclass c, jstring v)
{ logCall(env, "onSetUniqueId", NULL, v); }
JNIEXPORT void JNICALL Java_com_rendarex_sdk_AppVersion_SetChannelTypeStr(JNIEnv *env, jclass c, jstring v)
{ logCall(env, "SetChannelTypeStr", NULL, v); }
JNIEXPORT void JNICALL Java_com_rendarex_sdk_AppVersion_SetDeviceUuidStr(JNIEnv *env, jclass c, jstring v)
{ logCall(env, "SetDeviceUuidStr", NULL, v); }
JNIEXPORT void JNICALL Java_com_rendarex_sdk_AppVersion_SetServerGroupId(JNIEnv *env, jclass c, jint v)
{ logInt(env, "SetServerGroupId", v, NULL); }

JNIEXPORT void JNICALL Java_com_rendarex_sdk_SdkLoginBase_onLoginResult(JNIEnv *env, jclass c, jint r, jstring token)
{ logInt(env, "onLoginResult", r, token); }
JNIEXPORT void JNICALL Java_com_rendarex_sdk_SdkLoginBase_onQuitResult(JNIEnv *env, jclass c, jint r)
{ logInt(env, "onQuitResult", r, NULL); }
JNIEXPORT void JNICALL Java_com_rendarex_sdk_SdkLoginBase_onBackLogin(JNIEnv *env, jclass c, jint r)
{ logInt(env, "onBackLogin", r, NULL); }

JNIEXPORT void JNICALL Java_com_rendarex_sdk_SdkPay_onPayResult(JNIEnv *env, jclass c, jint r)
{ logInt(env, "onPayResult", r, NULL); }

JNIEXPORT void JNICALL Java_com_rendarex_update_GameActivity_onJavaQuit(JNIEnv *env, jclass c, jint r)
{ logInt(env, "onJavaQuit", r, NULL); }
