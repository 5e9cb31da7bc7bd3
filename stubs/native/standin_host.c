/*
 * The host's part Robolectric lacks for raw descriptors (stubs/server StandInDescriptors): duplicating
 * and closing a descriptor by its number, which a device's libcore does and the JVM cannot. Built by
 * Maven with gcc next to the engine's stand-in.
 */
#include <jni.h>
#include <fcntl.h>
#include <unistd.h>

JNIEXPORT jint JNICALL Java_com_calmeto_standin_StandInDescriptors_dup(JNIEnv *env, jclass type, jint fd) {
    return fcntl(fd, F_DUPFD_CLOEXEC, 0);
}

JNIEXPORT jint JNICALL Java_com_calmeto_standin_StandInDescriptors_close(JNIEnv *env, jclass type, jint fd) {
    return close(fd);
}
