/*
 * Stand-in for the native library SecurityNew, which hands AliyunUiOssCtrl (bucket oha-oss)
 * its object-storage key, secret and endpoint. It holds no real key: the key id and secret are
 * plain placeholders, and the endpoint is the Java system property oha.oss.endpoint (for example
 * http://127.0.0.1:PORT of the object-storage stand-in, com.syvimex.stub.oss.OssStandIn), or
 * http://127.0.0.1 (where nothing answers) when that property is not set.
 */
#include <jni.h>

static jstring endpoint(JNIEnv *env)
{
	jclass sys = (*env)->FindClass(env, "java/lang/System");
	jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
	return (jstring) (*env)->CallStaticObjectMethod(env, sys, get, (*env)->NewStringUTF(env, "oha.oss.endpoint"), (*env)->NewStringUTF(env, "http://127.0.0.1"));
}

JNIEXPORT jstring JNICALL Java_com_syvimex_OHA_WebCtrl_AliyunUiOssCtrl_getKeyId(JNIEnv *env, jobject self)
{
	return (*env)->NewStringUTF(env, "stand-in-key-id");
}

JNIEXPORT jstring JNICALL Java_com_syvimex_OHA_WebCtrl_AliyunUiOssCtrl_getSecretId(JNIEnv *env, jobject self)
{
	return (*env)->NewStringUTF(env, "stand-in-secret");
}

JNIEXPORT jstring JNICALL Java_com_syvimex_OHA_WebCtrl_AliyunUiOssCtrl_getEndPoint(JNIEnv *env, jobject self)
{
	return endpoint(env);
}
