/*
 * Stand-in for the native engine library "jalreza" (libjalreza.so). The real engine, its scenes
 * and renderer are not rebuilt: the two natives that MJSdk declares hand their work to the Java
 * stand-in cn.jalreza.engine.EngineStub (stubs/java).
 */
#include <jni.h>

static jclass engine_class(JNIEnv *env)
{
    /* Called inside a JNI call from MJSdk, so FindClass resolves through MJSdk's class loader. */
    return (*env)->FindClass(env, "cn/jalreza/engine/EngineStub");
}

JNIEXPORT void JNICALL
Java_cn_jalreza_lib_MJSdk_nativeInitJNIEnv(JNIEnv *env, jclass clazz, jobject sdk)
{
    jclass engine = engine_class(env);
    jmethodID init;
    if (engine == NULL) {
        return;
    }
    init = (*env)->GetStaticMethodID(env, engine, "init", "(Lcn/jalreza/lib/MJSdk;)V");
    if (init != NULL) {
        (*env)->CallStaticVoidMethod(env, engine, init, sdk);
    }
}

JNIEXPORT jstring JNICALL
Java_cn_jalreza_lib_MJSdk_nativeExecute(JNIEnv *env, jclass clazz, jstring req)
{
    jclass engine = engine_class(env);
    jmethodID execute;
    if (engine == NULL) {
        return NULL;
    }
    execute = (*env)->GetStaticMethodID(env, engine, "execute", "(Ljava/lang/String;)Ljava/lang/String;");
    if (execute == NULL) {
        return NULL;
    }
    return (jstring) (*env)->CallStaticObjectMethod(env, engine, execute, req);
}
