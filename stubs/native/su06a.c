/*
 * Stand-in for the maker's native SU06A library and for the units behind it, which cannot be had
 * here. It plays both: each activated serial becomes a simulated unit that answers the unit's text
 * protocol from its own settings and, while measuring, streams 30-byte sample packets to its
 * Su06a from a thread of its own. Built by the pom into target/libSU06A.so.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#define PACKET_SIZE 30
/* Samples the receive buffer holds; a stream further behind than this drops them as an overrun. */
#define RX_BUFFER_SAMPLES 256

typedef struct stream {
    int running;        /* cleared, under lock, by whoever stops the stream */
    int handle;
    int sample_time;    /* ms */
    long long start;    /* ms */
    long long sent;     /* samples handed on or dropped so far */
} stream;

typedef struct unit {
    struct unit *next;
    int handle;
    char serial[64];
    int port_open;
    int sample_time;
    int full_scale[3];
    const char *filter;
    char comparison;
    int analog_output[2];
    char relay;
    stream *stream;
} unit;

static const char *const SENSORS = "VVVVCCVVCVVC";
static const char *const FILTERS[] = {"OFF", "2HZ", "5HZ"};

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static unit *units;
static int next_handle = 1;
static JavaVM *jvm;
static jobject collection;
static jmethodID get_device, samples_received, buffer_overrun;

static long long now_ms(void) {
    struct timespec t;
    clock_gettime(CLOCK_REALTIME, &t);
    return t.tv_sec * 1000LL + t.tv_nsec / 1000000;
}

/* Caller holds lock. How many samples the stream should have sent by now. */
static long long samples_due(const stream *s) {
    return (now_ms() - s->start) / s->sample_time + 1;
}

/* Caller holds lock. */
static unit *find_unit(int handle) {
    unit *u = units;
    while (u != NULL && u->handle != handle) {
        u = u->next;
    }
    return u;
}

/* Caller holds lock. The stream thread frees the stream once it sees it stopped. */
static void stop_stream(unit *u) {
    if (u->stream != NULL) {
        u->stream->running = 0;
        u->stream = NULL;
    }
}

static unit *unit_of(JNIEnv *env, jobject su06a) {
    jfieldID handle = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, su06a), "handle", "I");
    return find_unit((*env)->GetIntField(env, su06a, handle));
}

static void throw_io(JNIEnv *env, const char *message) {
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), message);
}

static void *run_stream(void *arg) {
    stream *s = arg;
    JNIEnv *env;
    jbyte packet[PACKET_SIZE];
    (*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **)&env, NULL);
    for (;;) {
        long long k = -1, due;
        int running, overrun = 0;
        pthread_mutex_lock(&lock);
        running = s->running;
        due = samples_due(s);
        if (due - s->sent > RX_BUFFER_SAMPLES) {
            s->sent = due;
            overrun = 1;
        }
        else if (s->sent < due) {
            k = s->sent++;
        }
        pthread_mutex_unlock(&lock);
        if (!running) {
            break;
        }
        if (!overrun && k < 0) {
            usleep(1000);
            continue;
        }
        jobject device = (*env)->CallObjectMethod(env, collection, get_device, s->handle);
        if (device != NULL && overrun) {
            (*env)->CallVoidMethod(env, device, buffer_overrun);
        }
        else if (device != NULL) {
            int count = (int)(k & 0xFFFF), sum = 0, i;
            int words[PACKET_SIZE / 2 - 1];
            words[0] = count;
            words[1] = count ^ 0xA5A5;
            for (i = 0; i < 12; i++) {
                words[2 + i] = (count * (i + 1) + 100 * i) & 0x0FFF;
            }
            for (i = 0; i < PACKET_SIZE / 2 - 1; i++) {
                packet[2 * i] = (jbyte)(words[i] & 0xFF);
                packet[2 * i + 1] = (jbyte)(words[i] >> 8);
            }
            packet[PACKET_SIZE - 2] = 0;
            for (i = 0; i < PACKET_SIZE - 1; i++) {
                sum += packet[i] & 0xFF;
            }
            packet[PACKET_SIZE - 1] = (jbyte)sum;
            jbyteArray bytes = (*env)->NewByteArray(env, PACKET_SIZE);
            (*env)->SetByteArrayRegion(env, bytes, 0, PACKET_SIZE, packet);
            (*env)->CallVoidMethod(env, device, samples_received,
                                   (jlong)(s->start + k * s->sample_time), bytes);
            (*env)->DeleteLocalRef(env, bytes);
        }
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionDescribe(env);
        }
        if (device != NULL) {
            (*env)->DeleteLocalRef(env, device);
        }
    }
    free(s);
    (*jvm)->DetachCurrentThread(jvm);
    return NULL;
}

/* Caller holds lock. Answers one command from the unit's state, in the unit's text protocol. */
static void answer(unit *u, const char *m, char *out, size_t size) {
    int a, b, n;
    char c;
#define IS(format, ...) (n = -1, sscanf(m, format "%n", __VA_ARGS__, &n), n >= 0 && m[n] == '\0')
    if (m[0] == '\0') {
        out[0] = '\0';
    }
    else if (strcmp(m, "WHO?") == 0) {
        snprintf(out, size, "SU06A V01.02.003");
    }
    else if (IS("RATE %dMS", &a)) {
        if (a < 1 || a > 1000) {
            snprintf(out, size, "ERROR 011");
            return;
        }
        u->sample_time = a;
        snprintf(out, size, "OK01");
    }
    else if (strcmp(m, "RAT?") == 0) {
        snprintf(out, size, "=%dMS", u->sample_time);
    }
    else if (IS("ARNG %d,%dV", &a, &b)) {
        if (a < 1 || a > 3) {
            snprintf(out, size, "ERROR 021");
        }
        else if (b != 15 && b != 150) {
            snprintf(out, size, "ERROR 022");
        }
        else {
            u->full_scale[a - 1] = b;
            snprintf(out, size, "OK02");
        }
    }
    else if (IS("ARN? %d", &a)) {
        if (a < 1 || a > 3) {
            snprintf(out, size, "ERROR 031");
            return;
        }
        snprintf(out, size, "=%dV", u->full_scale[a - 1]);
    }
    else if (strncmp(m, "FILT ", 5) == 0) {
        int i = 0;
        while (i < 3 && strcmp(m + 5, FILTERS[i]) != 0) {
            i++;
        }
        if (i == 3) {
            snprintf(out, size, "ERROR 041");
            return;
        }
        u->filter = FILTERS[i];
        snprintf(out, size, "OK04");
    }
    else if (strcmp(m, "FIL?") == 0) {
        snprintf(out, size, "=%s", u->filter);
    }
    else if (strncmp(m, "COMP ", 5) == 0) {
        if (!IS("COMP %c", &c) || (c != 'A' && c != 'B')) {
            snprintf(out, size, "ERROR 051");
            return;
        }
        u->comparison = c;
        snprintf(out, size, "OK05");
    }
    else if (strcmp(m, "COM?") == 0) {
        snprintf(out, size, "=%c", u->comparison);
    }
    else if (strcmp(m, "INT?") == 0) {
        snprintf(out, size, "=%s", SENSORS);
    }
    else if (IS("AOUT %d,%d", &a, &b)) {
        if (a < 1 || a > 2) {
            snprintf(out, size, "ERROR 081");
        }
        else if (b < 0 || b > 4095) {
            snprintf(out, size, "ERROR 082");
        }
        else {
            u->analog_output[a - 1] = b;
            snprintf(out, size, "OK08");
        }
    }
    else if (IS("AOU? %d", &a)) {
        if (a < 1 || a > 2) {
            snprintf(out, size, "ERROR 101");
            return;
        }
        snprintf(out, size, "=%d", u->analog_output[a - 1]);
    }
    else if (strncmp(m, "ROUT ", 5) == 0) {
        if (!IS("ROUT %c", &c) || (c != 'A' && c != 'B')) {
            snprintf(out, size, "ERROR 091");
            return;
        }
        u->relay = c;
        snprintf(out, size, "OK09");
    }
    else if (strcmp(m, "ROU?") == 0) {
        snprintf(out, size, "=%c", u->relay);
    }
    else if (strcmp(m, "SYNC") == 0) {
        snprintf(out, size, "OK00");
    }
    else if (strcmp(m, "STOP") == 0) {
        stop_stream(u);
        snprintf(out, size, "OK07");
    }
    else {
        snprintf(out, size, "ERROR 000");
    }
#undef IS
}

JNIEXPORT void JNICALL Java_hu_jalbetec_su06a_Su06aCollection_initNativeImplementation(JNIEnv *env, jobject self) {
    jfieldID version = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self),
                                          "nativeImplementationVersion", "Ljava/lang/String;");
    (*env)->SetObjectField(env, self, version, (*env)->NewStringUTF(env, "1.01.00"));
}

JNIEXPORT void JNICALL Java_hu_jalbetec_su06a_Su06aCollection_activateDevice(JNIEnv *env, jobject self, jstring serial) {
    const char *s = (*env)->GetStringUTFChars(env, serial, NULL);
    unit *u = calloc(1, sizeof(unit));
    snprintf(u->serial, sizeof(u->serial), "%s", s);
    (*env)->ReleaseStringUTFChars(env, serial, s);
    u->sample_time = 10;
    u->full_scale[0] = u->full_scale[1] = u->full_scale[2] = 15;
    u->filter = FILTERS[0];
    u->comparison = 'A';
    u->relay = 'A';

    pthread_mutex_lock(&lock);
    if (collection == NULL) {
        (*env)->GetJavaVM(env, &jvm);
        collection = (*env)->NewGlobalRef(env, self);
        get_device = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self),
                                         "getDevice", "(I)Lhu/jalbetec/su06a/Su06a;");
    }
    int handle = u->handle = next_handle++;
    u->next = units;
    units = u;
    pthread_mutex_unlock(&lock);

    jmethodID arrived = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "deviceArrived", "(I)V");
    (*env)->CallVoidMethod(env, self, arrived, handle);
}

JNIEXPORT void JNICALL Java_hu_jalbetec_su06a_Su06aCollection_deactivateDevice(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    while (units != NULL) {
        unit *u = units;
        units = u->next;
        stop_stream(u);
        free(u);
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jboolean JNICALL Java_hu_jalbetec_su06a_Su06a_openPort(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    unit *u = unit_of(env, self);
    if (u != NULL) {
        u->port_open = 1;
    }
    pthread_mutex_unlock(&lock);
    return u != NULL;
}

JNIEXPORT void JNICALL Java_hu_jalbetec_su06a_Su06a_closePort(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    unit *u = unit_of(env, self);
    if (u != NULL) {
        u->port_open = 0;
        stop_stream(u);
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jstring JNICALL Java_hu_jalbetec_su06a_Su06a_getSU06APortName(JNIEnv *env, jclass cls) {
    char name[80] = "";
    pthread_mutex_lock(&lock);
    for (unit *u = units; u != NULL && name[0] == '\0'; u = u->next) {
        if (u->port_open) {
            snprintf(name, sizeof(name), "SU06A:%s", u->serial);
        }
    }
    pthread_mutex_unlock(&lock);
    return name[0] == '\0' ? NULL : (*env)->NewStringUTF(env, name);
}

JNIEXPORT jstring JNICALL Java_hu_jalbetec_su06a_Su06a_sendMessageNative(JNIEnv *env, jobject self, jstring message, jlong timeOut) {
    char out[64];
    const char *m = (*env)->GetStringUTFChars(env, message, NULL);
    pthread_mutex_lock(&lock);
    unit *u = unit_of(env, self);
    int open = u != NULL && u->port_open;
    if (open) {
        answer(u, m, out, sizeof(out));
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, message, m);
    if (!open) {
        throw_io(env, "SU06A: port is not open");
        return NULL;
    }
    return (*env)->NewStringUTF(env, out);
}

JNIEXPORT jstring JNICALL Java_hu_jalbetec_su06a_Su06a_startMeasurement(JNIEnv *env, jobject self, jstring command, jlong cycleTime) {
    jclass cls = (*env)->GetObjectClass(env, self);
    const char *c = (*env)->GetStringUTFChars(env, command, NULL);
    int meas = strcmp(c, "MEAS") == 0;
    (*env)->ReleaseStringUTFChars(env, command, c);
    if (samples_received == NULL) {
        samples_received = (*env)->GetMethodID(env, cls, "samplesReceived", "(J[B)V");
        buffer_overrun = (*env)->GetMethodID(env, cls, "bufferOverrun", "()V");
    }

    pthread_mutex_lock(&lock);
    unit *u = unit_of(env, self);
    int open = u != NULL && u->port_open;
    if (open && meas) {
        pthread_t thread;
        stop_stream(u);
        u->stream = calloc(1, sizeof(stream));
        u->stream->running = 1;
        u->stream->handle = u->handle;
        u->stream->sample_time = u->sample_time;
        u->stream->start = now_ms();
        pthread_create(&thread, NULL, run_stream, u->stream);
        pthread_detach(thread);
    }
    pthread_mutex_unlock(&lock);
    if (!open) {
        throw_io(env, "SU06A: port is not open");
        return NULL;
    }
    return (*env)->NewStringUTF(env, meas ? "OK06" : "ERROR 000");
}

JNIEXPORT jboolean JNICALL Java_hu_jalbetec_su06a_Su06a_purgeBuffers(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    unit *u = unit_of(env, self);
    if (u != NULL && u->stream != NULL) {
        u->stream->sent = samples_due(u->stream);
    }
    pthread_mutex_unlock(&lock);
    return JNI_TRUE;
}
