/*
 * Stand-in for libstreamlab_zt, the native ZeroTier node behind com.callanex.streamlab.ZtNative (not served
 * by any registry). It answers ZtNative's JNI calls with a small node of its own, not ZeroTier's protocol:
 *  - create: loads or makes the node identity (a 40-bit address in <basePath>/identity.secret);
 *  - join: records the network; about 1 s later (on a tick) the stand-in controller reports the network
 *    config through onConfig, as ZtEngine and TaskRunnable read it: status, operation, addresses and
 *    routes (an IPv4 /24 derived from the network id, the host part from the node address), mtu, and mac
 *    (ZeroTier's MAC derivation from network id and node address); a tick also reports ONLINE (event 2);
 *  - frame: hands an outgoing Ethernet frame to the wire through sendWire, wrapped as
 *    [8 network id][6 dest mac][6 src mac][2 ethertype][payload], to the peer last seen with that MAC or
 *    else to the root endpoint (STREAMLAB_ZT_ROOT, "a.b.c.d:port", default 127.0.0.1:9993);
 *  - wire: unwraps a received datagram of that form and hands the frame in through onFrame when it is
 *    for this network and for our MAC or a subscribed broadcast;
 *  - address: the node address; destroy: frees the node.
 * Built by the build: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux stubs/native/streamlab_zt.c
 *   -o target/native/libstreamlab_zt.so
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define MAX_PEERS 64
#define MAX_GROUPS 64

typedef struct { uint64_t mac; uint8_t ip[16]; int iplen; int port; } peer_t;

typedef struct {
    jobject self;
    uint64_t address;
    uint64_t network;
    uint64_t mac;
    int64_t joined_at;
    int config_sent;
    int online_sent;
    peer_t peers[MAX_PEERS];
    int npeers;
    uint64_t groups[MAX_GROUPS];
    int ngroups;
} node_t;

static uint64_t derive_mac(uint64_t nwid, uint64_t addr) {
    uint8_t first = (uint8_t)((nwid & 0xfe) | 0x02);
    if (first == 0x52) first = 0x32;
    uint64_t m = ((uint64_t)first << 40) | (addr & 0xffffffffffULL);
    m ^= ((nwid >> 8) & 0xff) << 32;
    m ^= ((nwid >> 16) & 0xff) << 24;
    m ^= ((nwid >> 24) & 0xff) << 16;
    m ^= ((nwid >> 32) & 0xff) << 8;
    m ^= (nwid >> 40) & 0xff;
    return m;
}

static uint64_t load_identity(const char *base) {
    char path[4096];
    snprintf(path, sizeof path, "%s/identity.secret", base);
    uint64_t addr = 0;
    FILE *f = fopen(path, "r");
    if (f) {
        char hex[11] = {0};
        if (fread(hex, 1, 10, f) == 10) addr = strtoull(hex, NULL, 16);
        fclose(f);
        if (addr) return addr;
    }
    FILE *r = fopen("/dev/urandom", "rb");
    while (addr == 0 || (addr >> 32) == 0xff) {
        uint8_t b[5] = {0};
        if (!r || fread(b, 1, 5, r) != 5) { uint64_t t = (uint64_t)time(NULL) * 2654435761ULL; memcpy(b, &t, 5); }
        addr = ((uint64_t)b[0] << 32) | ((uint64_t)b[1] << 24) | ((uint64_t)b[2] << 16) | ((uint64_t)b[3] << 8) | b[4];
    }
    if (r) fclose(r);
    f = fopen(path, "w");
    if (f) { fprintf(f, "%010llx:0:stand-in\n", (unsigned long long)addr); fclose(f); }
    return addr;
}

static void put48(uint8_t *p, uint64_t v) { for (int i = 0; i < 6; i++) p[i] = (uint8_t)(v >> (40 - 8 * i)); }
static uint64_t get48(const uint8_t *p) { uint64_t v = 0; for (int i = 0; i < 6; i++) v = (v << 8) | p[i]; return v; }

static void report_config(JNIEnv *env, node_t *n) {
    unsigned a = (unsigned)(n->network & 0xff), b = (unsigned)((n->network >> 8) & 0xff);
    unsigned host = 2 + (unsigned)(n->address % 250);
    int status = n->network == 0 ? 3 : 1; /* NOT_FOUND for network 0, else OK */
    char json[1024];
    snprintf(json, sizeof json,
             "{\"nwid\":\"%016llx\",\"status\":%d,\"operation\":1,\"name\":\"stand-in\","
             "\"mac\":%llu,\"mtu\":2800,\"addresses\":[\"10.%u.%u.%u/24\"],"
             "\"routes\":[{\"target\":\"10.%u.%u.0/24\",\"flags\":0,\"metric\":0}]}",
             (unsigned long long)n->network, status, (unsigned long long)n->mac, a, b, host, a, b);
    jclass cls = (*env)->GetObjectClass(env, n->self);
    jmethodID m = (*env)->GetMethodID(env, cls, "onConfig", "(Ljava/lang/String;)V");
    jstring s = (*env)->NewStringUTF(env, json);
    (*env)->CallVoidMethod(env, n->self, m, s);
    (*env)->DeleteLocalRef(env, s);
}

static void report_event(JNIEnv *env, node_t *n, int event) {
    jclass cls = (*env)->GetObjectClass(env, n->self);
    jmethodID m = (*env)->GetMethodID(env, cls, "onEvent", "(I)V");
    (*env)->CallVoidMethod(env, n->self, m, event);
}

JNIEXPORT jlong JNICALL Java_com_callanex_streamlab_ZtNative_create(JNIEnv *env, jobject self, jstring basePath, jlong now) {
    (void)now;
    const char *base = (*env)->GetStringUTFChars(env, basePath, NULL);
    if (!base) return 0;
    node_t *n = calloc(1, sizeof *n);
    if (n) {
        n->address = load_identity(base);
        n->self = (*env)->NewGlobalRef(env, self);
    }
    (*env)->ReleaseStringUTFChars(env, basePath, base);
    return (jlong)(intptr_t)n;
}

JNIEXPORT jint JNICALL Java_com_callanex_streamlab_ZtNative_tick(JNIEnv *env, jobject self, jlong ctx, jlong now) {
    (void)self;
    node_t *n = (node_t *)(intptr_t)ctx;
    if (!n->online_sent) { n->online_sent = 1; report_event(env, n, 2); }
    if (n->joined_at && !n->config_sent && now - n->joined_at >= 1000) { n->config_sent = 1; report_config(env, n); }
    return (*env)->ExceptionCheck(env) ? 100 : 0;
}

JNIEXPORT void JNICALL Java_com_callanex_streamlab_ZtNative_destroy(JNIEnv *env, jobject self, jlong ctx) {
    (void)self;
    node_t *n = (node_t *)(intptr_t)ctx;
    if (!n) return;
    (*env)->DeleteGlobalRef(env, n->self);
    free(n);
}

JNIEXPORT jint JNICALL Java_com_callanex_streamlab_ZtNative_join(JNIEnv *env, jobject self, jlong ctx, jlong network) {
    (void)env; (void)self;
    node_t *n = (node_t *)(intptr_t)ctx;
    n->network = (uint64_t)network;
    n->mac = derive_mac(n->network, n->address);
    struct timespec ts;
    clock_gettime(CLOCK_REALTIME, &ts);
    n->joined_at = (int64_t)ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
    n->config_sent = 0;
    return 0;
}

JNIEXPORT void JNICALL Java_com_callanex_streamlab_ZtNative_subscribe(JNIEnv *env, jobject self, jlong ctx, jlong network, jlong group, jlong adi) {
    (void)env; (void)self; (void)adi;
    node_t *n = (node_t *)(intptr_t)ctx;
    if ((uint64_t)network != n->network) return;
    for (int i = 0; i < n->ngroups; i++) if (n->groups[i] == (uint64_t)group) return;
    if (n->ngroups < MAX_GROUPS) n->groups[n->ngroups++] = (uint64_t)group;
}

JNIEXPORT jint JNICALL Java_com_callanex_streamlab_ZtNative_frame(JNIEnv *env, jobject self, jlong ctx, jlong now, jlong network,
                                                                 jlong source, jlong dest, jint type, jbyteArray data) {
    (void)now;
    node_t *n = (node_t *)(intptr_t)ctx;
    if ((uint64_t)network != n->network) return 0;
    jsize len = (*env)->GetArrayLength(env, data);
    jbyteArray packet = (*env)->NewByteArray(env, 22 + len);
    if (!packet) return 100;
    uint8_t head[22];
    for (int i = 0; i < 8; i++) head[i] = (uint8_t)(n->network >> (56 - 8 * i));
    put48(head + 8, (uint64_t)dest);
    put48(head + 14, (uint64_t)source);
    (*env)->SetByteArrayRegion(env, packet, 0, 20, (jbyte *)head);
    uint8_t et[2] = {(uint8_t)(type >> 8), (uint8_t)type};
    (*env)->SetByteArrayRegion(env, packet, 20, 2, (jbyte *)et);
    jbyte *body = (*env)->GetByteArrayElements(env, data, NULL);
    (*env)->SetByteArrayRegion(env, packet, 22, len, body);
    (*env)->ReleaseByteArrayElements(env, data, body, JNI_ABORT);

    uint8_t ip[16] = {127, 0, 0, 1};
    int iplen = 4, port = 9993;
    peer_t *known = NULL;
    for (int i = 0; i < n->npeers; i++) if (n->peers[i].mac == ((uint64_t)dest & 0xffffffffffffULL)) known = &n->peers[i];
    if (known) {
        memcpy(ip, known->ip, 16); iplen = known->iplen; port = known->port;
    } else {
        const char *root = getenv("STREAMLAB_ZT_ROOT");
        unsigned a, b, c, d, p;
        if (root && sscanf(root, "%u.%u.%u.%u:%u", &a, &b, &c, &d, &p) == 5) {
            ip[0] = (uint8_t)a; ip[1] = (uint8_t)b; ip[2] = (uint8_t)c; ip[3] = (uint8_t)d; port = (int)p;
        }
    }
    jbyteArray addr = (*env)->NewByteArray(env, iplen);
    (*env)->SetByteArrayRegion(env, addr, 0, iplen, (jbyte *)ip);
    jclass cls = (*env)->GetObjectClass(env, self);
    jmethodID m = (*env)->GetMethodID(env, cls, "sendWire", "([BI[BI)I");
    jint sent = (*env)->CallIntMethod(env, self, m, addr, port, packet, 0);
    (*env)->DeleteLocalRef(env, addr);
    (*env)->DeleteLocalRef(env, packet);
    if ((*env)->ExceptionCheck(env)) return 100;
    /* A failed send is a lost frame, as on a real wire, not a fatal node error. */
    (void)sent;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_callanex_streamlab_ZtNative_wire(JNIEnv *env, jobject self, jlong ctx, jlong now, jbyteArray source,
                                                                jint sourcePort, jbyteArray data) {
    (void)now;
    node_t *n = (node_t *)(intptr_t)ctx;
    jsize len = (*env)->GetArrayLength(env, data);
    if (len < 22 || !n->network) return 0;
    uint8_t head[22];
    (*env)->GetByteArrayRegion(env, data, 0, 22, (jbyte *)head);
    uint64_t nwid = 0;
    for (int i = 0; i < 8; i++) nwid = (nwid << 8) | head[i];
    if (nwid != n->network) return 0;
    uint64_t dst = get48(head + 8), src = get48(head + 14);
    int type = (head[20] << 8) | head[21];
    int subscribed = 0;
    for (int i = 0; i < n->ngroups; i++) if ((n->groups[i] & 0xffffffffffffULL) == dst) subscribed = 1;
    if (dst != n->mac && !subscribed) return 0;
    /* Remember where this MAC was seen so frames to it go straight back. */
    peer_t *p = NULL;
    for (int i = 0; i < n->npeers; i++) if (n->peers[i].mac == src) p = &n->peers[i];
    if (!p && n->npeers < MAX_PEERS) p = &n->peers[n->npeers++];
    if (p) {
        jsize iplen = (*env)->GetArrayLength(env, source);
        if (iplen > 16) iplen = 16;
        p->mac = src; p->iplen = iplen; p->port = sourcePort;
        memset(p->ip, 0, 16);
        (*env)->GetByteArrayRegion(env, source, 0, iplen, (jbyte *)p->ip);
    }
    jbyteArray frame = (*env)->NewByteArray(env, len - 22);
    jbyte *body = (*env)->GetByteArrayElements(env, data, NULL);
    (*env)->SetByteArrayRegion(env, frame, 0, len - 22, body + 22);
    (*env)->ReleaseByteArrayElements(env, data, body, JNI_ABORT);
    jclass cls = (*env)->GetObjectClass(env, self);
    jmethodID m = (*env)->GetMethodID(env, cls, "onFrame", "(JJI[B)V");
    (*env)->CallVoidMethod(env, self, m, (jlong)src, (jlong)nwid, (jint)type, frame);
    (*env)->DeleteLocalRef(env, frame);
    return (*env)->ExceptionCheck(env) ? 100 : 0;
}

JNIEXPORT jlong JNICALL Java_com_callanex_streamlab_ZtNative_address(JNIEnv *env, jobject self, jlong ctx) {
    (void)env; (void)self;
    return (jlong)((node_t *)(intptr_t)ctx)->address;
}
