/*
 * Stand-in for the native d4Channel library, which opens a Dot4 channel to a printer on a local
 * port. Here the device address is the path of a Unix-domain socket (the device stand-in serves
 * one with its SOCKETPATH argument) and the channel is a connection to it; the descriptor is kept
 * in StreamsInterface.thisChannel, 0 meaning no channel. The read timeout, in milliseconds, is
 * kept for later opens.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <sys/ioctl.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <sys/un.h>

static int timeoutMs = 0;

static jfieldID channelField(JNIEnv *env, jobject self)
{
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "thisChannel", "I");
}

static int channelOf(JNIEnv *env, jobject self)
{
    return (*env)->GetIntField(env, self, channelField(env, self));
}

static void applyTimeout(int fd)
{
    struct timeval tv = { timeoutMs / 1000, (timeoutMs % 1000) * 1000 };
    setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
}

static jboolean sendAll(int fd, const char *data, size_t length)
{
    while (length > 0) {
        ssize_t sent = send(fd, data, length, MSG_NOSIGNAL);
        if (sent <= 0)
            return JNI_FALSE;
        data += sent;
        length -= sent;
    }
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_StreamsInterface_openCDot4Channel(JNIEnv *env, jobject self, jint channel, jstring jaddress)
{
    struct sockaddr_un sa;
    const char *address = (*env)->GetStringUTFChars(env, jaddress, NULL);
    int fd;

    memset(&sa, 0, sizeof sa);
    sa.sun_family = AF_UNIX;
    strncpy(sa.sun_path, address, sizeof sa.sun_path - 1);
    (*env)->ReleaseStringUTFChars(env, jaddress, address);

    fd = socket(AF_UNIX, SOCK_STREAM, 0);
    if (fd < 0)
        return JNI_FALSE;
    if (connect(fd, (struct sockaddr *) &sa, sizeof sa) != 0) {
        close(fd);
        return JNI_FALSE;
    }
    applyTimeout(fd);
    (*env)->SetIntField(env, self, channelField(env, self), fd);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_StreamsInterface_closeCDot4Channel(JNIEnv *env, jobject self)
{
    int fd = channelOf(env, self);

    if (fd > 0) {
        close(fd);
        (*env)->SetIntField(env, self, channelField(env, self), 0);
    }
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_StreamsInterface_read(JNIEnv *env, jobject self, jbyteArray data)
{
    int fd = channelOf(env, self);
    jsize length = (*env)->GetArrayLength(env, data);
    jbyte *buf;
    ssize_t got;

    if (fd <= 0)
        return -1;
    if (length == 0)
        return 0;
    buf = malloc(length);
    got = recv(fd, buf, length, 0);
    if (got > 0)
        (*env)->SetByteArrayRegion(env, data, 0, (jsize) got, buf);
    free(buf);
    return got > 0 ? (jint) got : -1;
}

JNIEXPORT jboolean JNICALL Java_StreamsInterface_writeOneByte(JNIEnv *env, jobject self, jint data)
{
    char c = (char) data;
    int fd = channelOf(env, self);

    return fd > 0 && sendAll(fd, &c, 1);
}

JNIEXPORT jboolean JNICALL Java_StreamsInterface_writeByteArray(JNIEnv *env, jobject self, jbyteArray data)
{
    int fd = channelOf(env, self);
    jsize length = (*env)->GetArrayLength(env, data);
    jbyte *bytes;
    jboolean sent;

    if (fd <= 0)
        return JNI_FALSE;
    bytes = (*env)->GetByteArrayElements(env, data, NULL);
    sent = sendAll(fd, (const char *) bytes, length);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    return sent;
}

JNIEXPORT jint JNICALL Java_StreamsInterface_available(JNIEnv *env, jobject self)
{
    int fd = channelOf(env, self);
    int waiting = 0;

    if (fd <= 0 || ioctl(fd, FIONREAD, &waiting) != 0)
        return 0;
    return waiting;
}

JNIEXPORT void JNICALL Java_StreamsInterface_setTimeout(JNIEnv *env, jobject self, jint timeOut)
{
    int fd = channelOf(env, self);

    timeoutMs = timeOut;
    if (fd > 0)
        applyTimeout(fd);
}
