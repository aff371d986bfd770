/*
 * Stands in for the BasicSDK native library, the maker's licence check, which can't be had.
 * It holds and accepts no key: it always refuses, and reports that to Unity through
 * DeviceInfo.SendUnityMessage with status 0.
 */
#include <jni.h>

JNIEXPORT void JNICALL Java_in_tesseract_hbbasic_NdkUtils_checkLicense(JNIEnv *env, jclass cls,
        jstring datapath, jstring packageName, jstring key, jstring deviceName, jstring goName,
        jfloatArray screenDim) {
    jclass deviceInfo = (*env)->FindClass(env, "in/tesseract/hbbasic/DeviceInfo");
    jmethodID send = (*env)->GetStaticMethodID(env, deviceInfo, "SendUnityMessage", "(I)V");
    (*env)->CallStaticVoidMethod(env, deviceInfo, send, 0);
}
