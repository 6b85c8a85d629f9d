/*
 * Stand-in for the native MDG library "mdglib-java" (the JNI part behind
 * com.obnefen.mdglib.MdgLibNative), its servers and the thermostats behind them.
 *
 * It opens no socket and never contacts the configured endpoints. What it does:
 *  - init asks the host for its private key (c_loadPrivateKey) and licence key
 *    (c_loadLicenseKey); whoAmI gives SHA-256 of the private key as this client's id.
 *  - the connect switch reports the control states connecting, connected (on) or not desired
 *    (off) through c_controlStateCallback; the pairings are read through c_loadPairingByIndex
 *    when it is switched on and at each remote call.
 *  - pairing mode makes a 6-digit OTP from host randomness (c_loadRandomBase) and reports it
 *    through c_pairingStateCallback; pairing with an OTP completes only for the OTP it issued.
 *  - remote calls report their routing state shortly after they return: connected for a paired
 *    peer, not paired otherwise, failed while the switch is off; local calls report connected.
 *  - sends on an open connection are accepted.
 * Callbacks for calls are delivered from one worker thread, in order, after a short delay, so the
 * Java side has registered the connection that the call returned.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define KEY_LEN 32
#define MAX_CONNECTIONS 256
#define MAX_PAIRINGS 64

/* Control states of MdgLib.ControlState and routing states of MdgLib.RoutingState. */
enum { CONTROL_NOT_DESIRED = 0, CONTROL_CONNECTING = 1, CONTROL_CONNECTED = 2 };
enum { ROUTING_DISCONNECTED = 0, ROUTING_CONNECTED = 1, ROUTING_FAILED = -1, ROUTING_NOT_PAIRED = -3 };
/* Pairing stages of MdgLib.PairingStage. */
enum { PAIRING_STARTING = 0, PAIRING_OTP_READY = 1, PAIRING_COMPLETED = 2, PAIRING_FAILED_OTP = 4 };

static JavaVM *vm;
static jobject host;            /* the MdgLibNative instance */
static jmethodID cb_routing, cb_pairing, cb_control, cb_private_key, cb_licence_key, cb_random, cb_pairing_by_index;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t wake = PTHREAD_COND_INITIALIZER;
static int initialised;
static int connect_switch;
static int pairing_mode;
static char otp[7];
static uint8_t public_key[KEY_LEN];
static uint8_t pairings[MAX_PAIRINGS][KEY_LEN];
static int pairing_count;
static int open_connections[MAX_CONNECTIONS];
static int next_connection;

/* ---- SHA-256 (FIPS 180-4), used to derive the public id from the private key ---- */
static const uint32_t K[64] = {
    0x428a2f98, 0x71374491, 0xb5c0fbcf, 0xe9b5dba5, 0x3956c25b, 0x59f111f1, 0x923f82a4, 0xab1c5ed5,
    0xd807aa98, 0x12835b01, 0x243185be, 0x550c7dc3, 0x72be5d74, 0x80deb1fe, 0x9bdc06a7, 0xc19bf174,
    0xe49b69c1, 0xefbe4786, 0x0fc19dc6, 0x240ca1cc, 0x2de92c6f, 0x4a7484aa, 0x5cb0a9dc, 0x76f988da,
    0x983e5152, 0xa831c66d, 0xb00327c8, 0xbf597fc7, 0xc6e00bf3, 0xd5a79147, 0x06ca6351, 0x14292967,
    0x27b70a85, 0x2e1b2138, 0x4d2c6dfc, 0x53380d13, 0x650a7354, 0x766a0abb, 0x81c2c92e, 0x92722c85,
    0xa2bfe8a1, 0xa81a664b, 0xc24b8b70, 0xc76c51a3, 0xd192e819, 0xd6990624, 0xf40e3585, 0x106aa070,
    0x19a4c116, 0x1e376c08, 0x2748774c, 0x34b0bcb5, 0x391c0cb3, 0x4ed8aa4a, 0x5b9cca4f, 0x682e6ff3,
    0x748f82ee, 0x78a5636f, 0x84c87814, 0x8cc70208, 0x90befffa, 0xa4506ceb, 0xbef9a3f7, 0xc67178f2};

#define ROR(x, n) (((x) >> (n)) | ((x) << (32 - (n))))

static void sha256_block(uint32_t h[8], const uint8_t *p) {
    uint32_t w[64], a, b, c, d, e, f, g, k, t1, t2;
    int i;
    for (i = 0; i < 16; i++)
        w[i] = (uint32_t) p[4 * i] << 24 | (uint32_t) p[4 * i + 1] << 16 | (uint32_t) p[4 * i + 2] << 8 | p[4 * i + 3];
    for (i = 16; i < 64; i++)
        w[i] = w[i - 16] + (ROR(w[i - 15], 7) ^ ROR(w[i - 15], 18) ^ (w[i - 15] >> 3)) + w[i - 7]
               + (ROR(w[i - 2], 17) ^ ROR(w[i - 2], 19) ^ (w[i - 2] >> 10));
    a = h[0]; b = h[1]; c = h[2]; d = h[3]; e = h[4]; f = h[5]; g = h[6]; k = h[7];
    for (i = 0; i < 64; i++) {
        t1 = k + (ROR(e, 6) ^ ROR(e, 11) ^ ROR(e, 25)) + ((e & f) ^ (~e & g)) + K[i] + w[i];
        t2 = (ROR(a, 2) ^ ROR(a, 13) ^ ROR(a, 22)) + ((a & b) ^ (a & c) ^ (b & c));
        k = g; g = f; f = e; e = d + t1; d = c; c = b; b = a; a = t1 + t2;
    }
    h[0] += a; h[1] += b; h[2] += c; h[3] += d; h[4] += e; h[5] += f; h[6] += g; h[7] += k;
}

/* Digest of a message shorter than 56 bytes (one block). */
static void sha256_short(const uint8_t *msg, int len, uint8_t out[32]) {
    uint32_t h[8] = {0x6a09e667, 0xbb67ae85, 0x3c6ef372, 0xa54ff53a, 0x510e527f, 0x9b05688c, 0x1f83d9ab, 0x5be0cd19};
    uint8_t block[64];
    int i;
    memset(block, 0, sizeof block);
    memcpy(block, msg, len);
    block[len] = 0x80;
    block[62] = (uint8_t) ((len * 8) >> 8);
    block[63] = (uint8_t) (len * 8);
    sha256_block(h, block);
    for (i = 0; i < 8; i++) {
        out[4 * i] = h[i] >> 24; out[4 * i + 1] = h[i] >> 16; out[4 * i + 2] = h[i] >> 8; out[4 * i + 3] = h[i];
    }
}

/* ---- callbacks into MdgLibNative ---- */
static jbyteArray new_bytes(JNIEnv *env, const void *data, int len) {
    jbyteArray a;
    if (data == NULL) return NULL;
    a = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, a, 0, len, (const jbyte *) data);
    return a;
}

/* Copies a byte[] of exactly len bytes returned by a host callback; 0 when null or of another size. */
static int take_bytes(JNIEnv *env, jbyteArray a, uint8_t *out, int len) {
    int ok = 0;
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    if (a != NULL) {
        if ((*env)->GetArrayLength(env, a) == len) {
            (*env)->GetByteArrayRegion(env, a, 0, len, (jbyte *) out);
            ok = 1;
        }
        (*env)->DeleteLocalRef(env, a);
    }
    return ok;
}

static void report_control(JNIEnv *env, int state) {
    (*env)->CallVoidMethod(env, host, cb_control, (jint) state);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
}

static void report_pairing(JNIEnv *env, int status, int end, const char *code, const uint8_t *peer) {
    jbyteArray o = code ? new_bytes(env, code, (int) strlen(code)) : NULL;
    jbyteArray p = new_bytes(env, peer, KEY_LEN);
    (*env)->CallVoidMethod(env, host, cb_pairing, (jint) status, (jint) 1, (jint) 0, (jint) end, o, p);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    if (o) (*env)->DeleteLocalRef(env, o);
    if (p) (*env)->DeleteLocalRef(env, p);
}

/* ---- routing events, delivered in order by one worker thread ---- */
struct event {
    int connection, state, has_peer;
    uint8_t peer[KEY_LEN];
    struct event *next;
};
static struct event *first_event, *last_event;
static pthread_t worker;
static int worker_started;

static void *deliver_events(void *unused) {
    JNIEnv *env;
    struct timespec pause = {0, 50 * 1000 * 1000};
    (void) unused;
    if ((*vm)->AttachCurrentThreadAsDaemon(vm, (void **) &env, NULL) != JNI_OK) return NULL;
    for (;;) {
        struct event *e;
        pthread_mutex_lock(&lock);
        while (first_event == NULL) pthread_cond_wait(&wake, &lock);
        pthread_mutex_unlock(&lock);
        nanosleep(&pause, NULL);
        pthread_mutex_lock(&lock);
        e = first_event;
        first_event = e->next;
        if (first_event == NULL) last_event = NULL;
        pthread_mutex_unlock(&lock);

        jbyteArray peer = e->has_peer ? new_bytes(env, e->peer, KEY_LEN) : NULL;
        (*env)->CallVoidMethod(env, host, cb_routing, (jint) e->connection, (jint) e->state, peer, NULL, NULL);
        if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
        if (peer) (*env)->DeleteLocalRef(env, peer);
        free(e);
    }
    return NULL;
}

/* Called with lock held. */
static void queue_routing(int connection, int state, const uint8_t *peer) {
    struct event *e = calloc(1, sizeof *e);
    e->connection = connection;
    e->state = state;
    if (peer) {
        e->has_peer = 1;
        memcpy(e->peer, peer, KEY_LEN);
    }
    if (last_event) last_event->next = e; else first_event = e;
    last_event = e;
    if (!worker_started) {
        worker_started = pthread_create(&worker, NULL, deliver_events, NULL) == 0;
        if (worker_started) pthread_detach(worker);
    }
    pthread_cond_signal(&wake);
}

/* Reads the pairing list from the host (called without lock: it calls into Java). */
static void load_pairings(JNIEnv *env) {
    uint8_t key[KEY_LEN];
    int n = 0;
    while (n < MAX_PAIRINGS) {
        jbyteArray a = (*env)->CallObjectMethod(env, host, cb_pairing_by_index, (jint) n);
        if (!take_bytes(env, a, key, KEY_LEN)) break;
        pthread_mutex_lock(&lock);
        memcpy(pairings[n], key, KEY_LEN);
        pthread_mutex_unlock(&lock);
        n++;
    }
    pthread_mutex_lock(&lock);
    pairing_count = n;
    pthread_mutex_unlock(&lock);
}

static int is_paired(const uint8_t *peer) {
    int i;
    for (i = 0; i < pairing_count; i++)
        if (memcmp(pairings[i], peer, KEY_LEN) == 0) return 1;
    return 0;
}

/* Called with lock held; -1 when all slots are used. */
static int open_connection(void) {
    int i;
    for (i = 0; i < MAX_CONNECTIONS; i++) {
        int id = (next_connection + i) % MAX_CONNECTIONS;
        if (!open_connections[id]) {
            open_connections[id] = 1;
            next_connection = id + 1;
            return id;
        }
    }
    return -1;
}

/* ---- native methods of com.obnefen.mdglib.MdgLibNative ---- */
#define NATIVE(ret, name) JNIEXPORT ret JNICALL Java_com_obnefen_mdglib_MdgLibNative_##name

NATIVE(jint, init)(JNIEnv *env, jobject thiz, jint reserved) {
    uint8_t private_key[KEY_LEN], licence[128];
    jclass cls;
    (void) reserved;
    if (host == NULL) {
        (*env)->GetJavaVM(env, &vm);
        host = (*env)->NewGlobalRef(env, thiz);
        cls = (*env)->GetObjectClass(env, thiz);
        cb_routing = (*env)->GetMethodID(env, cls, "c_routingStateCallback", "(II[B[B[B)V");
        cb_pairing = (*env)->GetMethodID(env, cls, "c_pairingStateCallback", "(IIII[B[B)V");
        cb_control = (*env)->GetMethodID(env, cls, "c_controlStateCallback", "(I)V");
        cb_private_key = (*env)->GetMethodID(env, cls, "c_loadPrivateKey", "()[B");
        cb_licence_key = (*env)->GetMethodID(env, cls, "c_loadLicenseKey", "()[B");
        cb_random = (*env)->GetMethodID(env, cls, "c_loadRandomBase", "(I)[B");
        cb_pairing_by_index = (*env)->GetMethodID(env, cls, "c_loadPairingByIndex", "(I)[B");
    }
    if (!take_bytes(env, (*env)->CallObjectMethod(env, host, cb_private_key), private_key, KEY_LEN)) {
        return 1; /* no usable private key */
    }
    /* A licence key is optional; none is needed by this stand-in. */
    take_bytes(env, (*env)->CallObjectMethod(env, host, cb_licence_key), licence, sizeof licence);
    pthread_mutex_lock(&lock);
    sha256_short(private_key, KEY_LEN, public_key);
    initialised = 1;
    pthread_mutex_unlock(&lock);
    return 0;
}

NATIVE(jint, whoAmI)(JNIEnv *env, jobject thiz, jbyteArray out) {
    (void) thiz;
    if (!initialised || out == NULL || (*env)->GetArrayLength(env, out) < KEY_LEN) return 1;
    (*env)->SetByteArrayRegion(env, out, 0, KEY_LEN, (const jbyte *) public_key);
    return 0;
}

NATIVE(jint, mdgSetConfiguration)(JNIEnv *env, jobject thiz, jbyteArray endpoints, jbyteArray pairing_keys,
                                  jbyteArray devname, jint mtu, jint max_payload) {
    (void) thiz; (void) endpoints; (void) devname;
    /* Endpoints are kept by nobody: this stand-in never connects to them. */
    if (pairing_keys != NULL && (*env)->GetArrayLength(env, pairing_keys) % KEY_LEN != 0) return 1;
    if (mtu <= 0 || max_payload <= 0) return 2;
    return 0;
}

NATIVE(jint, mdg_1connect)(JNIEnv *env, jobject thiz, jbyteArray props, jint count) {
    (void) thiz; (void) props; (void) count;
    if (!initialised) return 1;
    load_pairings(env);
    pthread_mutex_lock(&lock);
    connect_switch = 1;
    pthread_mutex_unlock(&lock);
    report_control(env, CONTROL_CONNECTING);
    report_control(env, CONTROL_CONNECTED);
    return 0;
}

NATIVE(jint, mdg_1disconnect)(JNIEnv *env, jobject thiz) {
    int i;
    (void) thiz;
    pthread_mutex_lock(&lock);
    connect_switch = 0;
    pairing_mode = 0;
    for (i = 0; i < MAX_CONNECTIONS; i++) {
        if (open_connections[i]) {
            open_connections[i] = 0;
            queue_routing(i, ROUTING_DISCONNECTED, NULL);
        }
    }
    pthread_mutex_unlock(&lock);
    report_control(env, CONTROL_NOT_DESIRED);
    return 0;
}

NATIVE(jint, mdg_1enable_1pairing_1mode)(JNIEnv *env, jobject thiz, jint timeout) {
    uint8_t r[4];
    uint32_t n;
    (void) thiz;
    if (!connect_switch) return 1;
    if (!take_bytes(env, (*env)->CallObjectMethod(env, host, cb_random, (jint) 4), r, 4)) return 2;
    n = ((uint32_t) r[0] << 24 | (uint32_t) r[1] << 16 | (uint32_t) r[2] << 8 | r[3]) % 1000000u;
    pthread_mutex_lock(&lock);
    for (int i = 5; i >= 0; i--, n /= 10) otp[i] = (char) ('0' + n % 10);
    otp[6] = 0;
    pairing_mode = 1;
    pthread_mutex_unlock(&lock);
    report_pairing(env, PAIRING_STARTING, timeout, NULL, NULL);
    report_pairing(env, PAIRING_OTP_READY, timeout, otp, NULL);
    return 0;
}

NATIVE(void, mdg_1disable_1pairing_1mode)(JNIEnv *env, jobject thiz) {
    (void) env; (void) thiz;
    pthread_mutex_lock(&lock);
    pairing_mode = 0;
    pthread_mutex_unlock(&lock);
}

/* No other phone is behind this stand-in: only the OTP it issued itself completes a pairing. */
NATIVE(jint, pairRemote)(JNIEnv *env, jobject thiz, jbyteArray code) {
    char given[16];
    int len, match;
    (void) thiz;
    if (!connect_switch) return 1;
    len = (*env)->GetArrayLength(env, code);
    if (len <= 0 || len >= (int) sizeof given) return 2;
    (*env)->GetByteArrayRegion(env, code, 0, len, (jbyte *) given);
    given[len] = 0;
    pthread_mutex_lock(&lock);
    match = pairing_mode && strcmp(given, otp) == 0;
    pthread_mutex_unlock(&lock);
    report_pairing(env, PAIRING_STARTING, 120, NULL, NULL);
    if (match) report_pairing(env, PAIRING_COMPLETED, 120, given, public_key);
    else report_pairing(env, PAIRING_FAILED_OTP, 120, NULL, NULL);
    return 0;
}

NATIVE(jint, mdgPlaceCallRemote)(JNIEnv *env, jobject thiz, jbyteArray peer_id, jbyteArray protocol,
                                 jintArray rc, jint wait_ms) {
    uint8_t peer[KEY_LEN];
    jint id;
    (void) thiz; (void) protocol; (void) wait_ms;
    if (peer_id == NULL || (*env)->GetArrayLength(env, peer_id) != KEY_LEN) return 1;
    (*env)->GetByteArrayRegion(env, peer_id, 0, KEY_LEN, (jbyte *) peer);
    if (connect_switch) load_pairings(env);
    pthread_mutex_lock(&lock);
    id = open_connection();
    if (id < 0) {
        pthread_mutex_unlock(&lock);
        return 3;
    }
    if (!connect_switch) {
        open_connections[id] = 0;
        queue_routing(id, ROUTING_FAILED, peer);
    } else if (is_paired(peer)) {
        queue_routing(id, ROUTING_CONNECTED, peer);
    } else {
        open_connections[id] = 0;
        queue_routing(id, ROUTING_NOT_PAIRED, peer);
    }
    pthread_mutex_unlock(&lock);
    (*env)->SetIntArrayRegion(env, rc, 0, 1, &id);
    return 0;
}

NATIVE(jint, mdgPlaceCallLocal)(JNIEnv *env, jobject thiz, jbyteArray peer_id, jbyteArray protocol, jbyteArray host_name,
                                jint port, jintArray rc, jint wait_ms) {
    uint8_t peer[KEY_LEN];
    int has_peer = peer_id != NULL && (*env)->GetArrayLength(env, peer_id) == KEY_LEN;
    jint id;
    (void) thiz; (void) protocol; (void) host_name; (void) wait_ms;
    if (port <= 0 || port > 0xFFFF) return 1;
    if (has_peer) (*env)->GetByteArrayRegion(env, peer_id, 0, KEY_LEN, (jbyte *) peer);
    pthread_mutex_lock(&lock);
    id = open_connection();
    if (id >= 0) queue_routing(id, ROUTING_CONNECTED, has_peer ? peer : NULL);
    pthread_mutex_unlock(&lock);
    if (id < 0) return 3;
    (*env)->SetIntArrayRegion(env, rc, 0, 1, &id);
    return 0;
}

NATIVE(jint, mdgSendToPeer)(JNIEnv *env, jobject thiz, jint conn_id, jbyteArray buffer, jint offset, jint length) {
    int open;
    (void) thiz;
    if (buffer == NULL || offset < 0 || length < 0 || offset + length > (*env)->GetArrayLength(env, buffer)) return 1;
    pthread_mutex_lock(&lock);
    open = conn_id >= 0 && conn_id < MAX_CONNECTIONS && open_connections[conn_id];
    pthread_mutex_unlock(&lock);
    return open ? 0 : 2;
}

NATIVE(jint, closeRoutingConnection)(JNIEnv *env, jobject thiz, jint conn_id) {
    (void) env; (void) thiz;
    if (conn_id < 0 || conn_id >= MAX_CONNECTIONS) return 1;
    pthread_mutex_lock(&lock);
    open_connections[conn_id] = 0;
    pthread_mutex_unlock(&lock);
    return 0;
}

