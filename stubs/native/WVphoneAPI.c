/*
 * STAND-IN for libWVphoneAPI, the native DRM engine that Session loads with
 * System.loadLibrary("WVphoneAPI"). The real engine can't be had; this plain C library lets the
 * Java side run. It holds no keys and grants no licence:
 *  - sessions get ids from a counter and keep the settings that uc hands over;
 *  - the asset DB is a text file (ASSET_DB_FILE) in the session's asset DB directory, a line per
 *    asset: path, flag, system id, asset id, key id (flag 1 when the ids are known);
 *  - content is clear unless it starts with STUB_TAG; a tagged file may carry its ids after the
 *    tag ("WVSTUB1 <systemId> <assetId> <keyId>"), which a licence request records in the DB;
 *  - a licence request for tagged content goes to the DRM server through httpRequestCallback,
 *    and every answer ends as LicenseRequestFailed;
 *  - tagged content never plays: decrypt answers 100 (no licence held).
 * State sits behind one lock, which is never held while Java is called back; no threads are
 * started, callbacks run on the calling thread.
 */
#include <errno.h>
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

/* WVStatus codes (the ordinals of com.ralrivel.drmapi.android.WVStatus) and Command ids
 * (Command.fromId) */
enum {
    ST_OK = 0, ST_CANT_CONNECT_TO_DRM_SERVER = 4, ST_FILE_SYSTEM_ERROR = 8, ST_LICENSE_DENIED = 10,
    ST_NOT_LICENSED = 15, ST_OUT_OF_MEMORY = 17, ST_SYSTEM_CALL_ERROR = 19
};
enum {
    CMD_PLAY = 3, CMD_REGISTER = 5, CMD_UNREGISTER = 7, CMD_REQUEST_LICENSE = 11,
    CMD_QUERY_ALL = 12, CMD_QUERY_ALL_END_OF_LIST = 13, CMD_QUERY = 14
};

#define STUB_TAG "WVSTUB1"
#define ASSET_DB_FILE "wvstub_assets.db"
#define SECURE_FILE "wvstub_secure.dat"
#define DECRYPT_NOT_LICENSED 100
#define MAX_SESSIONS 64
#define MAX_TASKS 256
#define FIELD 512
#define PATH 4096

typedef struct {
    int id;
    char drm_server[FIELD], db_dir[PATH], portal_key[FIELD], user_data[FIELD], device_id[FIELD],
         stream_id[FIELD], android_id[FIELD], wifi_mac[FIELD], hw_device[FIELD], hw_model[FIELD],
         uid[FIELD];
    int license_type;
} Session;

typedef struct {
    int used, session_id, hash, command;
    int decided, tagged;  /* the first bytes handed to d decide */
    int request_id;       /* licence request sent to the DRM server, 0 when none */
    char path[PATH];
} Task;

typedef struct {
    char *path;
    int flag;
    long long ids[3];
} Asset;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int next_session_id = 0;
static int next_request_id = 0;
static Session sessions[MAX_SESSIONS];
static Task tasks[MAX_TASKS];
static char current_dir[PATH];  /* the last session's asset DB directory, for ss and sr */

/* --- helpers --- */

static void copy_jstring(JNIEnv *env, jstring s, char *out, size_t size) {
    out[0] = 0;
    if (s == NULL) return;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(out, size, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

static jobjectArray strings(JNIEnv *env, int n, const char **values) {
    jobjectArray result = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (int i = 0; i < n; i++) {
        (*env)->SetObjectArrayElement(env, result, i, (*env)->NewStringUTF(env, values[i]));
    }
    return result;
}

static jobjectArray status_pair(JNIEnv *env, int code, const char *message) {
    char c[16];
    snprintf(c, sizeof c, "%d", code);
    const char *values[] = { c, message };
    return strings(env, 2, values);
}

static Session *find_session(int id) {
    for (int i = 0; i < MAX_SESSIONS; i++) {
        if (sessions[i].id == id && id != 0) return &sessions[i];
    }
    return NULL;
}

static Task *find_task(int session_id, int hash) {
    for (int i = 0; i < MAX_TASKS; i++) {
        if (tasks[i].used && tasks[i].session_id == session_id && tasks[i].hash == hash) return &tasks[i];
    }
    return NULL;
}

static void db_file(const char *dir, const char *name, char *out) {
    snprintf(out, PATH, "%s/%s", dir, name);
}

static void db_free(Asset *assets, int n) {
    for (int i = 0; i < n; i++) free(assets[i].path);
    free(assets);
}

/* Reads the session's asset DB; returns the count (0 when there is no file yet), or -1 when the
 * file can't be read. */
static int db_load(const Session *s, Asset **out) {
    char file[PATH], line[PATH + 128];
    db_file(s->db_dir, ASSET_DB_FILE, file);
    *out = NULL;
    FILE *f = fopen(file, "r");
    if (f == NULL) return errno == ENOENT ? 0 : -1;
    int n = 0;
    while (fgets(line, sizeof line, f) != NULL) {
        char *tab = strchr(line, '\t');
        if (tab == NULL) continue;
        *tab = 0;
        Asset a = { strdup(line), 0, { 0, 0, 0 } };
        sscanf(tab + 1, "%d %lld %lld %lld", &a.flag, &a.ids[0], &a.ids[1], &a.ids[2]);
        *out = realloc(*out, (n + 1) * sizeof(Asset));
        (*out)[n++] = a;
    }
    fclose(f);
    return n;
}

static int db_save(const Session *s, const Asset *assets, int n) {
    char file[PATH];
    db_file(s->db_dir, ASSET_DB_FILE, file);
    FILE *f = fopen(file, "w");
    if (f == NULL) return ST_FILE_SYSTEM_ERROR;
    for (int i = 0; i < n; i++) {
        fprintf(f, "%s\t%d %lld %lld %lld\n", assets[i].path, assets[i].flag, assets[i].ids[0],
                assets[i].ids[1], assets[i].ids[2]);
    }
    return fclose(f) == 0 ? ST_OK : ST_FILE_SYSTEM_ERROR;
}

static int db_find(const Asset *assets, int n, const char *path) {
    for (int i = 0; i < n; i++) {
        if (strcmp(assets[i].path, path) == 0) return i;
    }
    return -1;
}

/* Reads the asset DB of a session under the lock; -1 when the session or its file can't be used. */
static int session_assets(int sid, Asset **assets) {
    pthread_mutex_lock(&lock);
    Session *s = find_session(sid);
    int n = s == NULL ? -1 : db_load(s, assets);
    pthread_mutex_unlock(&lock);
    return n;
}

static void report(JNIEnv *env, jobject thiz, int session_id, int hash, int command, int status,
                   const char *path, const Asset *asset, const char *message) {
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jmethodID m = (*env)->GetMethodID(env, cls, "reportEventCallback",
                                      "(IIIILjava/lang/String;ZIZJJJZJJJJLjava/lang/String;)V");
    int known = asset != NULL && asset->flag;
    jboolean durations = command == CMD_QUERY || command == CMD_QUERY_ALL;
    (*env)->CallVoidMethod(env, thiz, m, session_id, hash, command, status,
                           (*env)->NewStringUTF(env, path), (jboolean) known, 0, (jboolean) known,
                           (jlong) (known ? asset->ids[0] : 0), (jlong) (known ? asset->ids[1] : 0),
                           (jlong) (known ? asset->ids[2] : 0), durations,
                           (jlong) 0, (jlong) 0, (jlong) 0, (jlong) 0, (*env)->NewStringUTF(env, message));
}

static void url_encode(const char *in, char *out, size_t size) {
    static const char hex[] = "0123456789ABCDEF";
    size_t o = 0;
    for (; *in && o + 4 < size; in++) {
        unsigned char c = (unsigned char) *in;
        if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || strchr("-._~", c)) {
            out[o++] = c;
        } else {
            out[o++] = '%';
            out[o++] = hex[c >> 4];
            out[o++] = hex[c & 15];
        }
    }
    out[o] = 0;
}

/* Sends the task's pending licence request to its session's DRM server, with the settings and the
 * asset path as form fields. Returns 0 when the task has no licence request to send. */
static int send_request(JNIEnv *env, jobject thiz, int session_id, int hash) {
    const char *names[] = { "portalkey", "userdata", "deviceid", "streamid", "androidid", "wifimac",
                            "hwdevice", "hwmodel", "uid", "asset" };
    char url[FIELD], encoded[3 * PATH + 1], *post = malloc(16 * PATH);
    size_t size = 16 * PATH;
    int request_id = 0;
    pthread_mutex_lock(&lock);
    Task *t = find_task(session_id, hash);
    Session *s = find_session(session_id);
    if (t != NULL && s != NULL && t->command == CMD_REQUEST_LICENSE && t->request_id == 0) {
        const char *values[] = { s->portal_key, s->user_data, s->device_id, s->stream_id, s->android_id,
                                 s->wifi_mac, s->hw_device, s->hw_model, s->uid, t->path };
        size_t o = snprintf(post, size, "licensetype=%d", s->license_type);
        for (int i = 0; i < 10 && o < size; i++) {
            url_encode(values[i], encoded, sizeof encoded);
            o += snprintf(post + o, size - o, "&%s=%s", names[i], encoded);
        }
        snprintf(url, FIELD, "%s", s->drm_server);
        request_id = t->request_id = ++next_request_id;
    }
    pthread_mutex_unlock(&lock);
    if (request_id != 0) {
        jclass cls = (*env)->GetObjectClass(env, thiz);
        jmethodID m = (*env)->GetMethodID(env, cls, "httpRequestCallback", "(ILjava/lang/String;Ljava/lang/String;)V");
        (*env)->CallVoidMethod(env, thiz, m, request_id, (*env)->NewStringUTF(env, url), (*env)->NewStringUTF(env, post));
    }
    free(post);
    return request_id != 0;
}

/* Ends the licence request with the given status, on the task that asked. */
static void answer_request(JNIEnv *env, jobject thiz, int request_id, int status, const char *message) {
    int session_id = 0, hash = 0, found = 0;
    char path[PATH];
    pthread_mutex_lock(&lock);
    for (int i = 0; i < MAX_TASKS; i++) {
        if (tasks[i].used && tasks[i].request_id == request_id && request_id != 0) {
            session_id = tasks[i].session_id;
            hash = tasks[i].hash;
            snprintf(path, sizeof path, "%s", tasks[i].path);
            tasks[i].request_id = 0;
            found = 1;
            break;
        }
    }
    pthread_mutex_unlock(&lock);
    if (found) report(env, thiz, session_id, hash, CMD_REQUEST_LICENSE, status, path, NULL, message);
}

/* --- sessions and settings --- */

JNIEXPORT jint JNICALL Java_com_ralrivel_drm_internal_JNI_gsid(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&lock);
    int id = ++next_session_id;
    pthread_mutex_unlock(&lock);
    return id;
}

JNIEXPORT void JNICALL Java_com_ralrivel_drm_internal_JNI_rsid(JNIEnv *env, jobject thiz, jint id) {
    pthread_mutex_lock(&lock);
    Session *s = find_session(id);
    if (s != NULL) memset(s, 0, sizeof *s);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_com_ralrivel_drm_internal_JNI_gn(JNIEnv *env, jobject thiz, jint id, jint type) {
    unsigned int nonce = ((unsigned int) id * 2654435761u) ^ ((unsigned int) type * 40503u + 0x9e3779b9u);
    return nonce == 0 ? 1 : (jint) nonce;
}

JNIEXPORT jobjectArray JNICALL Java_com_ralrivel_drm_internal_JNI_uc(JNIEnv *env, jobject thiz,
        jint id, jstring drm_server, jstring db_dir, jstring portal_key, jstring user_data,
        jstring device_id, jstring stream_id, jint license_type, jstring android_id, jstring wifi_mac,
        jstring hw_device, jstring hw_model, jstring uid, jstring token) {
    pthread_mutex_lock(&lock);
    Session *s = find_session(id);
    for (int i = 0; s == NULL && i < MAX_SESSIONS; i++) {
        if (sessions[i].id == 0) s = &sessions[i];
    }
    if (s == NULL) {
        pthread_mutex_unlock(&lock);
        return status_pair(env, ST_OUT_OF_MEMORY, "Too many sessions");
    }
    s->id = id;
    copy_jstring(env, drm_server, s->drm_server, FIELD);
    copy_jstring(env, db_dir, s->db_dir, PATH);
    copy_jstring(env, portal_key, s->portal_key, FIELD);
    copy_jstring(env, user_data, s->user_data, FIELD);
    copy_jstring(env, device_id, s->device_id, FIELD);
    copy_jstring(env, stream_id, s->stream_id, FIELD);
    copy_jstring(env, android_id, s->android_id, FIELD);
    copy_jstring(env, wifi_mac, s->wifi_mac, FIELD);
    copy_jstring(env, hw_device, s->hw_device, FIELD);
    copy_jstring(env, hw_model, s->hw_model, FIELD);
    copy_jstring(env, uid, s->uid, FIELD);
    s->license_type = license_type;
    snprintf(current_dir, PATH, "%s", s->db_dir);
    char file[PATH];
    db_file(s->db_dir, ASSET_DB_FILE, file);
    FILE *f = fopen(file, "a");
    pthread_mutex_unlock(&lock);
    if (f == NULL) {
        return status_pair(env, ST_FILE_SYSTEM_ERROR, "Asset DB directory can't be used");
    }
    fclose(f);
    return status_pair(env, ST_OK, "");
}

/* --- asset DB --- */

/* Adds (add != 0) or removes the path, then reports Registered or Unregistered. */
static jint change_asset(JNIEnv *env, jobject thiz, jint sid, jint hash, jstring jpath, int add) {
    char path[PATH];
    copy_jstring(env, jpath, path, PATH);
    pthread_mutex_lock(&lock);
    Session *s = find_session(sid);
    Asset *assets;
    int n = s == NULL ? -1 : db_load(s, &assets);
    if (n < 0) {
        pthread_mutex_unlock(&lock);
        return ST_FILE_SYSTEM_ERROR;
    }
    int at = db_find(assets, n, path), status = ST_OK;
    if (add && at < 0) {
        assets = realloc(assets, (n + 1) * sizeof(Asset));
        assets[n++] = (Asset) { strdup(path), 0, { 0, 0, 0 } };
        status = db_save(s, assets, n);
    } else if (!add && at < 0) {
        status = ST_NOT_LICENSED;
    } else if (!add) {
        free(assets[at].path);
        assets[at] = assets[--n];
        status = db_save(s, assets, n);
    }
    db_free(assets, n);
    pthread_mutex_unlock(&lock);
    if (status == ST_OK) report(env, thiz, sid, hash, add ? CMD_REGISTER : CMD_UNREGISTER, ST_OK, path, NULL, "");
    return status;
}

JNIEXPORT jint JNICALL Java_com_ralrivel_drm_internal_JNI_ra(JNIEnv *env, jobject thiz, jint sid, jint hash, jstring path) {
    return change_asset(env, thiz, sid, hash, path, 1);
}

JNIEXPORT jint JNICALL Java_com_ralrivel_drm_internal_JNI_ua(JNIEnv *env, jobject thiz, jint sid, jint hash, jstring path) {
    return change_asset(env, thiz, sid, hash, path, 0);
}

JNIEXPORT jint JNICALL Java_com_ralrivel_drm_internal_JNI_qa(JNIEnv *env, jobject thiz, jint sid, jint hash,
        jstring jpath, jlong system_id, jlong asset_id, jlong key_id) {
    char path[PATH];
    copy_jstring(env, jpath, path, PATH);
    Asset *assets;
    int n = session_assets(sid, &assets), at = -1;
    if (n < 0) return ST_FILE_SYSTEM_ERROR;
    for (int i = 0; i < n && at < 0; i++) {
        int match = path[0] != 0 ? strcmp(assets[i].path, path) == 0
                                 : assets[i].flag && assets[i].ids[0] == system_id
                                   && assets[i].ids[1] == asset_id && assets[i].ids[2] == key_id;
        if (match) at = i;
    }
    if (at >= 0) report(env, thiz, sid, hash, CMD_QUERY, ST_OK, assets[at].path, &assets[at], "");
    db_free(assets, n);
    return at >= 0 ? ST_OK : ST_NOT_LICENSED;
}

JNIEXPORT jint JNICALL Java_com_ralrivel_drm_internal_JNI_qas(JNIEnv *env, jobject thiz, jint sid, jint hash) {
    Asset *assets;
    int n = session_assets(sid, &assets);
    if (n < 0) return ST_FILE_SYSTEM_ERROR;
    for (int i = 0; i < n; i++) {
        report(env, thiz, sid, hash, CMD_QUERY_ALL, ST_OK, assets[i].path, &assets[i], "");
    }
    db_free(assets, n);
    report(env, thiz, sid, hash, CMD_QUERY_ALL_END_OF_LIST, ST_OK, "", NULL, "");
    return ST_OK;
}

/* Appends the five-entry record {path, flag, systemId, assetId, keyId} of an asset. */
static void record(const Asset *a, char (*out)[32], const char **values, int at) {
    values[at] = a->path;
    values[at + 1] = a->flag ? "1" : "0";
    for (int k = 0; k < 3; k++) {
        snprintf(out[at + 2 + k], 32, "%lld", a->ids[k]);
        values[at + 2 + k] = out[at + 2 + k];
    }
}

JNIEXPORT jobjectArray JNICALL Java_com_ralrivel_drm_internal_JNI_qra(JNIEnv *env, jobject thiz, jint sid, jint hash, jstring jpath) {
    char path[PATH], numbers[5][32];
    const char *values[5];
    copy_jstring(env, jpath, path, PATH);
    Asset *assets;
    int n = session_assets(sid, &assets);
    if (n < 0) return status_pair(env, ST_FILE_SYSTEM_ERROR, "Asset DB can't be read");
    int at = db_find(assets, n, path);
    Asset unknown = { path, 0, { 0, 0, 0 } };
    record(at >= 0 ? &assets[at] : &unknown, numbers, values, 0);
    jobjectArray result = strings(env, 5, values);
    db_free(assets, n);
    return result;
}

JNIEXPORT jobjectArray JNICALL Java_com_ralrivel_drm_internal_JNI_qras(JNIEnv *env, jobject thiz, jint sid, jint hash) {
    Asset *assets;
    int n = session_assets(sid, &assets);
    if (n < 0) return status_pair(env, ST_FILE_SYSTEM_ERROR, "Asset DB can't be read");
    if (n == 0) {
        db_free(assets, n);
        return status_pair(env, ST_OK, "No assets");
    }
    char (*numbers)[32] = calloc(5 * n, 32);
    const char **values = calloc(5 * n, sizeof(char *));
    for (int i = 0; i < n; i++) record(&assets[i], numbers, values, 5 * i);
    jobjectArray result = strings(env, 5 * n, values);
    free(numbers);
    free(values);
    db_free(assets, n);
    return result;
}

/* --- commands, decryption and licences --- */

JNIEXPORT jobjectArray JNICALL Java_com_ralrivel_drm_internal_JNI_os(JNIEnv *env, jobject thiz, jint sid, jint hash,
        jstring url, jint command, jboolean network) {
    pthread_mutex_lock(&lock);
    Task *t = find_task(sid, hash);
    for (int i = 0; t == NULL && i < MAX_TASKS; i++) {
        if (!tasks[i].used) t = &tasks[i];
    }
    if (t == NULL) {
        pthread_mutex_unlock(&lock);
        return status_pair(env, ST_OUT_OF_MEMORY, "Too many tasks");
    }
    memset(t, 0, sizeof *t);
    t->used = 1;
    t->session_id = sid;
    t->hash = hash;
    t->command = command;
    copy_jstring(env, url, t->path, PATH);
    char path[PATH];
    snprintf(path, PATH, "%s", t->path);
    pthread_mutex_unlock(&lock);
    if (command == CMD_PLAY) {
        report(env, thiz, sid, hash, CMD_PLAY, ST_OK, path, NULL, "");
        jclass cls = (*env)->GetObjectClass(env, thiz);
        (*env)->CallVoidMethod(env, thiz, (*env)->GetMethodID(env, cls, "keyReceivedCallback", "(II)V"), sid, hash);
    }
    return status_pair(env, ST_OK, "");
}

JNIEXPORT jobjectArray JNICALL Java_com_ralrivel_drm_internal_JNI_cs(JNIEnv *env, jobject thiz, jint sid, jint hash,
        jstring url, jint command) {
    pthread_mutex_lock(&lock);
    Task *t = find_task(sid, hash);
    if (t != NULL) memset(t, 0, sizeof *t);
    pthread_mutex_unlock(&lock);
    return status_pair(env, ST_OK, "");
}

JNIEXPORT jobjectArray JNICALL Java_com_ralrivel_drm_internal_JNI_d(JNIEnv *env, jobject thiz, jint sid, jint hash,
        jobject buf, jint len) {
    const char *data = (*env)->GetDirectBufferAddress(env, buf);
    size_t tag_len = strlen(STUB_TAG);
    int tagged = data != NULL && len >= (jint) tag_len && memcmp(data, STUB_TAG, tag_len) == 0;
    char length[16];
    int command = -1;
    snprintf(length, sizeof length, "%d", (int) len);

    pthread_mutex_lock(&lock);
    Task *t = find_task(sid, hash);
    if (t != NULL) command = t->command;
    if (t != NULL && !t->decided && len > 0) {
        t->decided = 1;
        t->tagged = tagged;
    }
    if (t != NULL && t->decided) tagged = t->tagged;
    if (tagged && command == CMD_REQUEST_LICENSE && t->request_id == 0) {
        /* The ids after the tag become the asset's ids in the DB. */
        long long ids[3];
        char header[128];
        snprintf(header, sizeof header, "%.*s", (int) (len < 127 ? len : 127), data);
        Session *s = find_session(sid);
        Asset *assets;
        int n = s == NULL ? -1 : db_load(s, &assets);
        int at = n < 0 ? -1 : db_find(assets, n, t->path);
        if (at >= 0 && sscanf(header + tag_len, "%lld %lld %lld", &ids[0], &ids[1], &ids[2]) == 3) {
            assets[at].flag = 1;
            memcpy(assets[at].ids, ids, sizeof ids);
            db_save(s, assets, n);
        }
        if (n >= 0) db_free(assets, n);
    }
    pthread_mutex_unlock(&lock);

    if (!tagged) {
        const char *values[] = { "1", length, "" };
        return strings(env, 3, values);
    }
    if (command != CMD_REQUEST_LICENSE) {
        const char *values[] = { "100", "0", "No licence is held for this content (stub)" };
        return strings(env, 3, values);
    }
    send_request(env, thiz, sid, hash);
    const char *values[] = { "0", "0", "" };
    return strings(env, 3, values);
}

JNIEXPORT jint JNICALL Java_com_ralrivel_drm_internal_JNI_rl(JNIEnv *env, jobject thiz, jint sid, jint hash,
        jlong system_id, jlong asset_id, jlong key_id) {
    return send_request(env, thiz, sid, hash) ? ST_OK : ST_SYSTEM_CALL_ERROR;
}

JNIEXPORT void JNICALL Java_com_ralrivel_drm_internal_JNI_hhe(JNIEnv *env, jobject thiz, jint status, jint request_id, jstring message) {
    char text[FIELD];
    copy_jstring(env, message, text, FIELD);
    answer_request(env, thiz, request_id, status, text);
}

JNIEXPORT jint JNICALL Java_com_ralrivel_drm_internal_JNI_hhr(JNIEnv *env, jobject thiz, jint request_id, jstring response) {
    answer_request(env, thiz, request_id, ST_LICENSE_DENIED, "The DRM server granted no licence (stub)");
    return ST_LICENSE_DENIED;
}

/* No licensed length is known, and ranges stay as they are. */
JNIEXPORT void JNICALL Java_com_ralrivel_drm_internal_JNI_gms(JNIEnv *env, jobject thiz, jint sid, jint hash, jintArray out) {
}

JNIEXPORT jint JNICALL Java_com_ralrivel_drm_internal_JNI_sr__II_3I(JNIEnv *env, jobject thiz, jint sid, jint hash, jintArray range) {
    return ST_OK;
}

/* --- secure store, root check, DB removal --- */

JNIEXPORT jint JNICALL Java_com_ralrivel_drm_internal_JNI_ss(JNIEnv *env, jobject thiz, jstring value) {
    char file[PATH], text[PATH];
    copy_jstring(env, value, text, PATH);
    pthread_mutex_lock(&lock);
    db_file(current_dir, SECURE_FILE, file);
    FILE *f = current_dir[0] ? fopen(file, "w") : NULL;
    int status = f != NULL && fputs(text, f) >= 0 ? ST_OK : ST_FILE_SYSTEM_ERROR;
    if (f != NULL && fclose(f) != 0) status = ST_FILE_SYSTEM_ERROR;
    pthread_mutex_unlock(&lock);
    return status;
}

JNIEXPORT jstring JNICALL Java_com_ralrivel_drm_internal_JNI_sr__(JNIEnv *env, jobject thiz) {
    char file[PATH], text[PATH];
    pthread_mutex_lock(&lock);
    db_file(current_dir, SECURE_FILE, file);
    FILE *f = current_dir[0] ? fopen(file, "r") : NULL;
    size_t n = f != NULL ? fread(text, 1, PATH - 1, f) : 0;
    if (f != NULL) fclose(f);
    pthread_mutex_unlock(&lock);
    text[n] = 0;
    return f != NULL ? (*env)->NewStringUTF(env, text) : NULL;
}

JNIEXPORT jboolean JNICALL Java_com_ralrivel_drm_internal_JNI_ir(JNIEnv *env, jobject thiz) {
    return getuid() == 0;
}

JNIEXPORT void JNICALL Java_com_ralrivel_drm_internal_JNI_da(JNIEnv *env, jobject thiz, jstring jdir) {
    char dir[PATH], file[PATH];
    copy_jstring(env, jdir, dir, PATH);
    pthread_mutex_lock(&lock);
    db_file(dir, ASSET_DB_FILE, file);
    unlink(file);
    db_file(dir, SECURE_FILE, file);
    unlink(file);
    pthread_mutex_unlock(&lock);
}
