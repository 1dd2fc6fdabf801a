/*
 * Stand-in for the native library libOmassCtrl.so that OmassCtrl loads (the real one is not in the tree).
 * f1, f2 and f3 hand back placeholder 16-byte blocks made from a plain counting pattern, not the real
 * keys: f1(m) = m, m+1, ... m+15 (challenge key), f3(m) = m+0x80, ... (answer key), f2(n) = n+0x40, ...
 * The stand-in oMass device (stubs/com/syvimex/stub/usb/OmassStandIn.java) uses the same patterns.
 */
#include <jni.h>

static jbyteArray pattern(JNIEnv *env, int start)
{
	jbyte b[16];
	int i;
	for (i = 0; i < 16; i++)
		b[i] = (jbyte)(start + i);
	jbyteArray a = (*env)->NewByteArray(env, 16);
	(*env)->SetByteArrayRegion(env, a, 0, 16, b);
	return a;
}

JNIEXPORT jbyteArray JNICALL Java_com_syvimex_oha_1api_oMass_OmassCtrl_f1(JNIEnv *env, jclass cls, jbyte modelId)
{
	return pattern(env, (unsigned char)modelId);
}

JNIEXPORT jbyteArray JNICALL Java_com_syvimex_oha_1api_oMass_OmassCtrl_f2(JNIEnv *env, jclass cls, jint modelNo)
{
	return pattern(env, modelNo + 0x40);
}

JNIEXPORT jbyteArray JNICALL Java_com_syvimex_oha_1api_oMass_OmassCtrl_f3(JNIEnv *env, jclass cls, jbyte modelId)
{
	return pattern(env, (unsigned char)modelId + 0x80);
}
