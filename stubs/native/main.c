/*
 * Stand-in for the native library "main" that VPNManager loads. N_Ping times a TCP connect to
 * address:port and answers the milliseconds as a decimal string, "-1" when it fails. The type
 * argument is taken and not used: there is one way to ping here.
 */
#include <jni.h>
#include <netdb.h>
#include <stdio.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <time.h>
#include <unistd.h>

#define TIMEOUT_SECONDS 3

static long ping(const char *address, int port) {
    struct addrinfo hints = {0}, *res;
    char service[16];
    long ms = -1;

    hints.ai_socktype = SOCK_STREAM;
    snprintf(service, sizeof service, "%d", port);
    if (getaddrinfo(address, service, &hints, &res) != 0) {
        return -1;
    }
    int fd = socket(res->ai_family, res->ai_socktype, res->ai_protocol);
    if (fd >= 0) {
        struct timeval timeout = {TIMEOUT_SECONDS, 0};
        struct timespec start, end;
        setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &timeout, sizeof timeout);
        clock_gettime(CLOCK_MONOTONIC, &start);
        if (connect(fd, res->ai_addr, res->ai_addrlen) == 0) {
            clock_gettime(CLOCK_MONOTONIC, &end);
            ms = (end.tv_sec - start.tv_sec) * 1000 + (end.tv_nsec - start.tv_nsec) / 1000000;
        }
        close(fd);
    }
    freeaddrinfo(res);
    return ms;
}

JNIEXPORT jstring JNICALL Java_com_wellanex_xvpn_vpn_VPNManager_N_1Ping(
        JNIEnv *env, jclass cls, jstring address, jint port, jint type) {
    const char *host = (*env)->GetStringUTFChars(env, address, NULL);
    char text[24];
    snprintf(text, sizeof text, "%ld", ping(host, port));
    (*env)->ReleaseStringUTFChars(env, address, host);
    return (*env)->NewStringUTF(env, text);
}
