/* Stand-in for the outside tunnel library's JNI layer (libOsnClientJNI), not the real one: it turns
 * OsnCApiWrapper's calls into calls of libP2PClient (P2PClient.c), which it links against, and writes
 * the opened tunnel (direct, peer-to-peer or relayed) into the OsnTunnelInfo. Results are OsnStatus
 * ordinals. */
#include <jni.h>
#include "P2PClient.h"

JNIEXPORT jstring JNICALL Java_com_bralelor_api_OsnCApiWrapper_getAPIVersion(JNIEnv *env, jclass cls)
{
    return (*env)->NewStringUTF(env, "1.0 (stand-in)");
}

JNIEXPORT jint JNICALL Java_com_bralelor_api_OsnCApiWrapper_startup(JNIEnv *env, jclass cls, jstring home)
{
    const char *dir = (*env)->GetStringUTFChars(env, home, NULL);
    int status = p2p_startup(dir);
    (*env)->ReleaseStringUTFChars(env, home, dir);
    return status;
}

JNIEXPORT jint JNICALL Java_com_bralelor_api_OsnCApiWrapper_shutdown(JNIEnv *env, jclass cls)
{
    return p2p_shutdown();
}

JNIEXPORT jint JNICALL Java_com_bralelor_api_OsnCApiWrapper_createTunnel(JNIEnv *env, jclass cls,
        jstring device_id, jint service_port, jint local_port, jobject oti)
{
    if (device_id == NULL) return OSN_ERROR_INVALID_DEVICE_ID;
    const char *id = (*env)->GetStringUTFChars(env, device_id, NULL);
    int port = 0;
    int status = p2p_open(id, service_port, local_port, &port);
    (*env)->ReleaseStringUTFChars(env, device_id, id);
    if (status != OSN_OK && status != OSN_OK_P2P && status != OSN_OK_RALAYED) return status;

    jclass c = (*env)->GetObjectClass(env, oti);
    (*env)->SetObjectField(env, oti, (*env)->GetFieldID(env, c, "deviceId", "Ljava/lang/String;"), device_id);
    (*env)->SetIntField(env, oti, (*env)->GetFieldID(env, c, "servicePort", "I"), service_port);
    (*env)->SetIntField(env, oti, (*env)->GetFieldID(env, c, "localPort", "I"), port);
    (*env)->CallVoidMethod(env, oti, (*env)->GetMethodID(env, c, "settunnelStatus", "(I)V"), status);
    return status;
}

JNIEXPORT jint JNICALL Java_com_bralelor_api_OsnCApiWrapper_destroyTunnel(JNIEnv *env, jclass cls, jobject oti)
{
    jclass c = (*env)->GetObjectClass(env, oti);
    jstring device_id = (*env)->GetObjectField(env, oti, (*env)->GetFieldID(env, c, "deviceId", "Ljava/lang/String;"));
    int service_port = (*env)->GetIntField(env, oti, (*env)->GetFieldID(env, c, "servicePort", "I"));
    int local_port = (*env)->GetIntField(env, oti, (*env)->GetFieldID(env, c, "localPort", "I"));
    if (device_id == NULL) return OSN_ERROR_INVALID_TUNNEL;
    const char *id = (*env)->GetStringUTFChars(env, device_id, NULL);
    int status = p2p_close(id, service_port, local_port);
    (*env)->ReleaseStringUTFChars(env, device_id, id);
    return status;
}
