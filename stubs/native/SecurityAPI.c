/*
 * Stand-in for the native library SecurityAPI, which hands ohaAliyunOssCtrl (bucket omass-data2)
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

JNIEXPORT jstring JNICALL Java_com_syvimex_oha_1api_osc_othe_ohaAliyunOssCtrl_getKeyId(JNIEnv *env, jclass c)
{
	return (*env)->NewStringUTF(env, "stand-in-key-id");
}

JNIEXPORT jstring JNICALL Java_com_syvimex_oha_1api_osc_othe_ohaAliyunOssCtrl_getSecretId(JNIEnv *env, jclass c)
{
	return (*env)->NewStringUTF(env, "stand-in-secret");
}

JNIEXPORT jstring JNICALL Java_com_syvimex_oha_1api_osc_othe_ohaAliyunOssCtrl_getEndPoint(JNIEnv *env, jclass c)
{
	return endpoint(env);
}
