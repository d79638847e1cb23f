/*
 * Stand-in for the native CNS signature library "sign", written from the calls of
 * CNSClientSignature. The signature it makes is the SHA-256 digest of the bytes passed to
 * update, computed by OpenSSL's libcrypto. A handle is slot+1 in a fixed table of contexts, so
 * 0 is never a handle.
 */
#include <string.h>
#include <jni.h>
#include <openssl/evp.h>

#define MAX_CTX 64

static EVP_MD_CTX *contexts[MAX_CTX];

/* Writes msg, NUL-terminated, into sbuf, never past its length. */
static void setError(JNIEnv *env, jbyteArray sbuf, const char *msg)
{
	jsize size = (*env)->GetArrayLength(env, sbuf);
	jsize len = strlen(msg);
	if (size == 0)
		return;
	if (len >= size)
		len = size - 1;
	(*env)->SetByteArrayRegion(env, sbuf, 0, len, (const jbyte *) msg);
	(*env)->SetByteArrayRegion(env, sbuf, len, 1, (const jbyte *) "");
}

static void release(jint ctx)
{
	if (ctx > 0 && ctx <= MAX_CTX) {
		EVP_MD_CTX_free(contexts[ctx - 1]);
		contexts[ctx - 1] = NULL;
	}
}

JNIEXPORT jint JNICALL Java_com_sun_cc_platform_clientsignature_CNSClientSignature_cnsClientSignInit(
		JNIEnv *env, jobject self, jbyteArray sbuf)
{
	for (int i = 0; i < MAX_CTX; i++) {
		if (contexts[i] == NULL) {
			contexts[i] = EVP_MD_CTX_new();
			if (contexts[i] == NULL || !EVP_DigestInit_ex(contexts[i], EVP_sha256(), NULL)) {
				release(i + 1);
				setError(env, sbuf, "cnsClientSignInit: digest init failed");
				return 0;
			}
			return i + 1;
		}
	}
	setError(env, sbuf, "cnsClientSignInit: all signature contexts are in use");
	return 0;
}

JNIEXPORT void JNICALL Java_com_sun_cc_platform_clientsignature_CNSClientSignature_cnsClientSignUpdate(
		JNIEnv *env, jobject self, jint ctx, jbyteArray buf)
{
	jsize len = (*env)->GetArrayLength(env, buf);
	jbyte *bytes = (*env)->GetByteArrayElements(env, buf, NULL);
	EVP_DigestUpdate(contexts[ctx - 1], bytes, len);
	(*env)->ReleaseByteArrayElements(env, buf, bytes, JNI_ABORT);
}

JNIEXPORT jbyteArray JNICALL Java_com_sun_cc_platform_clientsignature_CNSClientSignature_cnsClientSignFinal(
		JNIEnv *env, jobject self, jint ctx, jbyteArray sbuf)
{
	unsigned char digest[EVP_MAX_MD_SIZE];
	unsigned int len = 0;
	jbyteArray rv = NULL;
	if (EVP_DigestFinal_ex(contexts[ctx - 1], digest, &len)) {
		rv = (*env)->NewByteArray(env, len);
		(*env)->SetByteArrayRegion(env, rv, 0, len, (const jbyte *) digest);
	} else {
		setError(env, sbuf, "cnsClientSignFinal: digest final failed");
	}
	release(ctx);
	return rv;
}

JNIEXPORT void JNICALL Java_com_sun_cc_platform_clientsignature_CNSClientSignature_cnsClientFreeCtx(
		JNIEnv *env, jobject self, jint ctx)
{
	release(ctx);
}
