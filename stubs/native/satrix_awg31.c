/*
 * Stand-in for the AWG 3.1 engine library satrix_awg31 (vpn/awg/Awg31Native), which no registry
 * serves. The build compiles it (src/build/standin-tls.sh) for the tests' JVM. It answers the five
 * calls: version(); start() takes the tun and the engine's settings lines ("key=value", ended by an
 * empty line), rejects malformed ones and opens the engine's UDP sockets; socket() hands them out;
 * statistics() gives [bytes taken from the tun, bytes received, handshakes]; stop() closes all.
 * It carries no packets: what the tun hands over is read and dropped, nothing is sent.
 */
#include <jni.h>
#include <ctype.h>
#include <fcntl.h>
#include <netinet/in.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

static int tun = -1, sockets[2] = {-1, -1};
static long long taken;

static int hex_key(const char *value) {
    if (strlen(value) != 64) return 0;
    for (const char *c = value; *c; c++) if (!isxdigit((unsigned char) *c) || isupper((unsigned char) *c)) return 0;
    return 1;
}

static int number(const char *value, long long low, long long high) {
    char *end;
    long long n = strtoll(value, &end, 10);
    return *value && !*end && n >= low && n <= high;
}

static int range(const char *value) {
    char *end;
    long long first = strtoll(value, &end, 10), last;
    if (end == value || *end != '-') return 0;
    const char *rest = end + 1;
    last = strtoll(rest, &end, 10);
    return end != rest && !*end && first >= 1 && first <= last && last <= 0xffffffffLL;
}

/* One settings line: 1 if its key is known and its value well formed; required keys are counted. */
static int setting(char *line, int *required) {
    char *value = strchr(line, '=');
    if (!value || value == line || !value[1]) return 0;
    *value++ = 0;
    if (!strcmp(line, "private_key") || !strcmp(line, "public_key")) return hex_key(value) && ++*required;
    if (!strcmp(line, "header_protection_key") || !strcmp(line, "preshared_key")) return hex_key(value);
    if (!strcmp(line, "endpoint")) { char *port = strrchr(value, ':'); return port && number(port + 1, 1, 65535) && ++*required; }
    if (!strcmp(line, "jc")) return number(value, 0, 16) && ++*required;
    if (!strcmp(line, "jmin") || !strcmp(line, "jmax")) return number(value, 0, 1500);
    if (line[0] == 's' && line[1] >= '1' && line[1] <= '4' && !line[2]) return number(value, 12, 128) && ++*required;
    if (line[0] == 'h' && line[1] >= '1' && line[1] <= '4' && !line[2]) return range(value) && ++*required;
    if (!strcmp(line, "content_padding_addition")) return number(value, 0, 256);
    if (!strcmp(line, "persistent_keepalive_interval")) return number(value, 0, 65535);
    if (!strcmp(line, "allowed_ip")) return strchr(value, '/') != NULL;
    return !strcmp(line, "replace_peers") || !strcmp(line, "random_trailers") || !strcmp(line, "replace_allowed_ips");
}

static void close_all(void) {
    for (int i = 0; i < 2; i++) if (sockets[i] >= 0) { close(sockets[i]); sockets[i] = -1; }
    if (tun >= 0) { close(tun); tun = -1; }
}

JNIEXPORT jstring JNICALL Java_com_calmeto_app_vpn_awg_Awg31Native_version(JNIEnv *env, jclass type) {
    return (*env)->NewStringUTF(env, "v3.1.20260828");
}

JNIEXPORT jint JNICALL Java_com_calmeto_app_vpn_awg_Awg31Native_start(JNIEnv *env, jclass type, jint tun_fd, jstring config) {
    const char *text = (*env)->GetStringUTFChars(env, config, NULL);
    char *copy = strdup(text), *line = copy, *next;
    int valid = 1, required = 0, ended = 0;
    (*env)->ReleaseStringUTFChars(env, config, text);
    for (; valid && line && *line; line = next) {
        next = strchr(line, '\n');
        if (!next) { valid = 0; break; }
        *next++ = 0;
        valid = setting(line, &required);
        if (valid && *next == '\n') { ended = 1; break; }
    }
    free(copy);
    /* private and public key, endpoint, jc, s1-s4 and h1-h4, then the empty line */
    if (!valid || !ended || required != 12 || tun_fd < 0) return -1;
    close_all();
    tun = tun_fd;
    fcntl(tun, F_SETFL, fcntl(tun, F_GETFL) | O_NONBLOCK);
    taken = 0;
    sockets[0] = socket(AF_INET, SOCK_DGRAM, 0);
    sockets[1] = socket(AF_INET6, SOCK_DGRAM, 0);
    return sockets[0] >= 0 ? 1 : -1;
}

JNIEXPORT jint JNICALL Java_com_calmeto_app_vpn_awg_Awg31Native_socket(JNIEnv *env, jclass type, jboolean ipv6) {
    return sockets[ipv6 ? 1 : 0];
}

JNIEXPORT void JNICALL Java_com_calmeto_app_vpn_awg_Awg31Native_stop(JNIEnv *env, jclass type) {
    close_all();
}

JNIEXPORT jlongArray JNICALL Java_com_calmeto_app_vpn_awg_Awg31Native_statistics(JNIEnv *env, jclass type) {
    if (tun < 0) return NULL;
    char packet[65536];
    ssize_t n;
    while ((n = read(tun, packet, sizeof packet)) > 0) taken += n;
    /* the stand-in's handshake is done once started: it has no peer to wait for */
    jlong counters[3] = {taken, 0, 1};
    jlongArray result = (*env)->NewLongArray(env, 3);
    (*env)->SetLongArrayRegion(env, result, 0, 3, counters);
    return result;
}
