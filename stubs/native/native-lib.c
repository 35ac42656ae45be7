/* Stand-in for the app's native library "native-lib": ServiceHelper.show() hands back the token the run
   gives it, the value of the system property lanvovan.token ("" when unset). It holds no token itself. */
#include <jni.h>

JNIEXPORT jstring JNICALL
Java_com_lanvovan_serviceHelper_ServiceHelper_show(JNIEnv *env, jobject thiz) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    if (system == NULL) return NULL;
    jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty",
            "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    if (getProperty == NULL) return NULL;
    return (jstring) (*env)->CallStaticObjectMethod(env, system, getProperty,
            (*env)->NewStringUTF(env, "lanvovan.token"), (*env)->NewStringUTF(env, ""));
}
