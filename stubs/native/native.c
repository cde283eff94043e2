/*
 * Stand-in for the native library that com.melreto.map.tool.Native loads, written from the app's
 * calls. decode: Base64 text to bytes (standard alphabet; characters outside it, such as line
 * breaks, are skipped; it stops at '='; it never fails and never returns null). encode2 and
 * decode2: a copy of the bytes.
 */
#include <jni.h>
#include <stdlib.h>

static int value(jbyte c) {
	if (c >= 'A' && c <= 'Z') return c - 'A';
	if (c >= 'a' && c <= 'z') return c - 'a' + 26;
	if (c >= '0' && c <= '9') return c - '0' + 52;
	if (c == '+') return 62;
	if (c == '/') return 63;
	return -1;
}

JNIEXPORT jbyteArray JNICALL Java_com_melreto_map_tool_Native_decode(JNIEnv *env, jclass cls, jbyteArray source) {
	jsize length = source != NULL ? (*env)->GetArrayLength(env, source) : 0;
	jbyte *text = malloc(length + 1);
	jbyte *out = malloc(length / 4 * 3 + 3);
	jsize count = 0;
	unsigned int bits = 0;
	int held = 0;
	if (length > 0) {
		(*env)->GetByteArrayRegion(env, source, 0, length, text);
	}
	for (jsize i = 0; i < length && text[i] != '='; ++i) {
		int v = value(text[i]);
		if (v < 0) {
			continue;
		}
		bits = (bits << 6) | v;
		held += 6;
		if (held >= 8) {
			held -= 8;
			out[count++] = (jbyte) (bits >> held);
		}
	}
	jbyteArray result = (*env)->NewByteArray(env, count);
	(*env)->SetByteArrayRegion(env, result, 0, count, out);
	free(text);
	free(out);
	return result;
}

static jbyteArray copy(JNIEnv *env, jbyteArray source) {
	jsize length = source != NULL ? (*env)->GetArrayLength(env, source) : 0;
	jbyte *bytes = malloc(length + 1);
	if (length > 0) {
		(*env)->GetByteArrayRegion(env, source, 0, length, bytes);
	}
	jbyteArray result = (*env)->NewByteArray(env, length);
	(*env)->SetByteArrayRegion(env, result, 0, length, bytes);
	free(bytes);
	return result;
}

JNIEXPORT jbyteArray JNICALL Java_com_melreto_map_tool_Native_encode2(JNIEnv *env, jclass cls, jbyteArray source) {
	return copy(env, source);
}

JNIEXPORT jbyteArray JNICALL Java_com_melreto_map_tool_Native_decode2(JNIEnv *env, jclass cls, jbyteArray source) {
	return copy(env, source);
}
