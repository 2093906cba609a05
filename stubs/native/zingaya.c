/*
 * Stand-in for the VoIP SDK's native library libzingaya.so (com.valvirix.zingaya.ZingayaAPI's native methods):
 * the real engine and its server can't be had, so this keeps the connection state and a small table of calls
 * in memory and sends nothing anywhere. Events (connected, closed, failed, call connected, call disconnected,
 * call failed) are reported back to the ZingayaAPI object asynchronously, in order, from one worker thread that
 * attaches to the JVM for each upcall. Calls are logged to stderr.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_CALLS 16
#define ID_LEN 32

enum event_type { CONNECTED, CONNECTION_FAILED, CLOSED, CALL_CONNECTED, CALL_DISCONNECTED, CALL_FAILED };

struct event {
    enum event_type type;
    char call_id[ID_LEN];
    int code;
    const char *reason;
    struct event *next;
};

struct call {
    char id[ID_LEN];
    int started;
    int audio;
    char *headers;
};

static JavaVM *vm;
static jobject api;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t queued = PTHREAD_COND_INITIALIZER;
static struct event *head, *tail;
static int worker_running;
static int connected;
static int next_call = 1;
static struct call calls[MAX_CALLS];

static void upcall(JNIEnv *env, struct event *e) {
    jclass cls = (*env)->GetObjectClass(env, api);
    jstring id = e->call_id[0] ? (*env)->NewStringUTF(env, e->call_id) : NULL;
    jstring reason = e->reason ? (*env)->NewStringUTF(env, e->reason) : NULL;
    switch (e->type) {
    case CONNECTED:
        (*env)->CallVoidMethod(env, api, (*env)->GetMethodID(env, cls, "onConnectionSuccessful", "()V"));
        break;
    case CONNECTION_FAILED:
        (*env)->CallVoidMethod(env, api, (*env)->GetMethodID(env, cls, "onConnectionFailed", "(Ljava/lang/String;)V"), reason);
        break;
    case CLOSED:
        (*env)->CallVoidMethod(env, api, (*env)->GetMethodID(env, cls, "onConnectionClosed", "()V"));
        break;
    case CALL_CONNECTED:
        (*env)->CallVoidMethod(env, api, (*env)->GetMethodID(env, cls, "onCallConnected", "(Ljava/lang/String;)V"), id);
        break;
    case CALL_DISCONNECTED:
        (*env)->CallVoidMethod(env, api, (*env)->GetMethodID(env, cls, "onCallDisconnected", "(Ljava/lang/String;)V"), id);
        break;
    case CALL_FAILED:
        (*env)->CallVoidMethod(env, api,
                (*env)->GetMethodID(env, cls, "onCallFailed", "(Ljava/lang/String;ILjava/lang/String;)V"), id, e->code, reason);
        break;
    }
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

static void *worker(void *arg) {
    (void) arg;
    for (;;) {
        pthread_mutex_lock(&lock);
        while (head == NULL)
            pthread_cond_wait(&queued, &lock);
        struct event *e = head;
        head = e->next;
        if (head == NULL)
            tail = NULL;
        pthread_mutex_unlock(&lock);

        JNIEnv *env;
        if ((*vm)->AttachCurrentThread(vm, (void **) &env, NULL) == JNI_OK) {
            upcall(env, e);
            (*vm)->DetachCurrentThread(vm);
        }
        free(e);
    }
    return NULL;
}

/* Queues an event for the worker; the caller holds the lock. */
static void post(enum event_type type, const char *call_id, int code, const char *reason) {
    struct event *e = calloc(1, sizeof *e);
    e->type = type;
    if (call_id)
        snprintf(e->call_id, ID_LEN, "%s", call_id);
    e->code = code;
    e->reason = reason;
    if (tail)
        tail->next = e;
    else
        head = e;
    tail = e;
    pthread_cond_signal(&queued);
}

static struct call *find_call(JNIEnv *env, jstring jid) {
    if (jid == NULL)
        return NULL;
    const char *id = (*env)->GetStringUTFChars(env, jid, NULL);
    struct call *found = NULL;
    for (int i = 0; i < MAX_CALLS && !found; i++)
        if (calls[i].id[0] && strcmp(calls[i].id, id) == 0)
            found = &calls[i];
    (*env)->ReleaseStringUTFChars(env, jid, id);
    return found;
}

static void end_call(struct call *c, enum event_type report) {
    if (report == CALL_FAILED)
        post(CALL_FAILED, c->id, 487, "Request terminated");
    else
        post(CALL_DISCONNECTED, c->id, 0, NULL);
    free(c->headers);
    memset(c, 0, sizeof *c);
}

JNIEXPORT void JNICALL Java_com_valvirix_zingaya_ZingayaAPI_nativeInit(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    (*env)->GetJavaVM(env, &vm);
    if (api)
        (*env)->DeleteGlobalRef(env, api);
    api = (*env)->NewGlobalRef(env, self);
    if (!worker_running) {
        pthread_t t;
        worker_running = pthread_create(&t, NULL, worker, NULL) == 0;
        if (worker_running)
            pthread_detach(t);
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_valvirix_zingaya_ZingayaAPI_nativeConnectUsingBalancer(JNIEnv *env, jobject self, jstring url) {
    (void) self;
    const char *u = url ? (*env)->GetStringUTFChars(env, url, NULL) : NULL;
    pthread_mutex_lock(&lock);
    if (u == NULL || u[0] == '\0') {
        post(CONNECTION_FAILED, NULL, 0, "No balancer address");
    } else {
        fprintf(stderr, "zingaya stand-in: connected (balancer %s)\n", u);
        connected = 1;
        post(CONNECTED, NULL, 0, NULL);
    }
    pthread_mutex_unlock(&lock);
    if (u)
        (*env)->ReleaseStringUTFChars(env, url, u);
}

/* Ends the connection; calls still in the table end with it (those never started fail). */
JNIEXPORT void JNICALL Java_com_valvirix_zingaya_ZingayaAPI_nativeDisconnect(JNIEnv *env, jobject self) {
    (void) env;
    (void) self;
    pthread_mutex_lock(&lock);
    for (int i = 0; i < MAX_CALLS; i++)
        if (calls[i].id[0])
            end_call(&calls[i], calls[i].started ? CALL_DISCONNECTED : CALL_FAILED);
    connected = 0;
    fprintf(stderr, "zingaya stand-in: disconnected\n");
    post(CLOSED, NULL, 0, NULL);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jstring JNICALL Java_com_valvirix_zingaya_ZingayaAPI_nativeCreateCall(JNIEnv *env, jobject self, jstring token, jboolean video) {
    (void) self;
    (void) token;
    (void) video;
    char id[ID_LEN] = "";
    pthread_mutex_lock(&lock);
    for (int i = 0; connected && i < MAX_CALLS; i++) {
        if (!calls[i].id[0]) {
            snprintf(calls[i].id, ID_LEN, "call-%d", next_call++);
            strcpy(id, calls[i].id);
            break;
        }
    }
    pthread_mutex_unlock(&lock);
    return id[0] ? (*env)->NewStringUTF(env, id) : NULL;
}

/* token carries the call id, number the SIP header lines. The callee answers at once. */
JNIEXPORT jboolean JNICALL Java_com_valvirix_zingaya_ZingayaAPI_startCall(JNIEnv *env, jobject self, jstring token, jstring number) {
    (void) self;
    pthread_mutex_lock(&lock);
    struct call *c = find_call(env, token);
    if (c && !c->started) {
        const char *h = number ? (*env)->GetStringUTFChars(env, number, NULL) : NULL;
        c->headers = strdup(h ? h : "");
        if (h)
            (*env)->ReleaseStringUTFChars(env, number, h);
        c->started = 1;
        fprintf(stderr, "zingaya stand-in: %s started with headers:\n%s", c->id, c->headers);
        post(CALL_CONNECTED, c->id, 0, NULL);
    }
    pthread_mutex_unlock(&lock);
    return c != NULL;
}

JNIEXPORT jboolean JNICALL Java_com_valvirix_zingaya_ZingayaAPI_attachAudio(JNIEnv *env, jobject self, jstring callId) {
    (void) self;
    pthread_mutex_lock(&lock);
    struct call *c = find_call(env, callId);
    if (c)
        c->audio = 1;
    pthread_mutex_unlock(&lock);
    return c != NULL;
}

JNIEXPORT jboolean JNICALL Java_com_valvirix_zingaya_ZingayaAPI_disconnectCall(JNIEnv *env, jobject self, jstring callId) {
    (void) self;
    pthread_mutex_lock(&lock);
    struct call *c = find_call(env, callId);
    if (c) {
        fprintf(stderr, "zingaya stand-in: %s disconnected\n", c->id);
        end_call(c, CALL_DISCONNECTED);
    }
    pthread_mutex_unlock(&lock);
    return c != NULL;
}
