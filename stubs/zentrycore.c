/*
 * Stand-in for libzentrycore, the product's native tunnel engine, which is not rebuilt here.
 * It gives the seven JNI functions that ZentryVpnService declares. It keeps what it is handed
 * (the TUN descriptor, the config JSON, the user token) and answers from that state; it moves
 * no packets and talks to no gateway. A start while a tunnel runs is refused and changes nothing.
 * JSON through Debian's cJSON (libcjson-dev).
 */
#include <fcntl.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#include <cjson/cJSON.h>
#include <jni.h>

static int tunFd = -1;
static cJSON *config; /* the running tunnel's config; NULL while disconnected */
static char *userToken;

static jstring reply(JNIEnv *env, const char *text) {
    return (*env)->NewStringUTF(env, text);
}

static jstring replyJson(JNIEnv *env, cJSON *json) {
    char *text = cJSON_PrintUnformatted(json);
    jstring result = reply(env, text);
    free(text);
    cJSON_Delete(json);
    return result;
}

/* A boolean of the config, read as the service reads it: the fallback when absent. */
static int option(const char *name, int fallback) {
    cJSON *item = cJSON_GetObjectItemCaseSensitive(config, name);
    return cJSON_IsBool(item) ? cJSON_IsTrue(item) : fallback;
}

static const char *virtualIp(void) {
    cJSON *item = cJSON_GetObjectItemCaseSensitive(config, "virtualIp");
    return cJSON_IsString(item) ? item->valuestring : "";
}

static int tunOpen(void) {
    return config && tunFd >= 0 && fcntl(tunFd, F_GETFD) != -1;
}

static cJSON *status(void) {
    cJSON *json = cJSON_CreateObject();
    cJSON_AddStringToObject(json, "state", config ? "connected" : "disconnected");
    cJSON_AddStringToObject(json, "virtualIp", virtualIp());
    return json;
}

static int stop(void) {
    int wasRunning = config != NULL;
    if (tunFd >= 0) close(tunFd); /* the detached descriptor is the core's to close */
    tunFd = -1;
    cJSON_Delete(config);
    config = NULL;
    return wasRunning;
}

JNIEXPORT jstring JNICALL Java_com_galterix_zentry_ZentryVpnService_nativeStartTunnel(
        JNIEnv *env, jclass cls, jint fd, jstring configJSON) {
    const char *text = (*env)->GetStringUTFChars(env, configJSON, NULL);
    cJSON *parsed = cJSON_Parse(text);
    (*env)->ReleaseStringUTFChars(env, configJSON, text);
    if (!parsed) return reply(env, "error: config is not JSON");
    if (config) {
        cJSON_Delete(parsed);
        return reply(env, "error: tunnel already running");
    }
    tunFd = fd;
    config = parsed;
    char result[64];
    snprintf(result, sizeof result, "started on fd %d", fd);
    return reply(env, result);
}

JNIEXPORT jstring JNICALL Java_com_galterix_zentry_ZentryVpnService_nativeStopTunnel(
        JNIEnv *env, jclass cls) {
    return reply(env, stop() ? "stopped" : "not running");
}

JNIEXPORT jstring JNICALL Java_com_galterix_zentry_ZentryVpnService_nativeGetStatus(
        JNIEnv *env, jclass cls) {
    return replyJson(env, status());
}

JNIEXPORT jstring JNICALL Java_com_galterix_zentry_ZentryVpnService_nativeProbeStatus(
        JNIEnv *env, jclass cls) {
    cJSON *json = status();
    cJSON_AddBoolToObject(json, "fdOpen", tunOpen());
    return replyJson(env, json);
}

JNIEXPORT jstring JNICALL Java_com_galterix_zentry_ZentryVpnService_nativeUpdateUserToken(
        JNIEnv *env, jclass cls, jstring token) {
    const char *text = (*env)->GetStringUTFChars(env, token, NULL);
    int empty = text[0] == '\0';
    if (!empty) {
        free(userToken);
        userToken = strdup(text);
    }
    (*env)->ReleaseStringUTFChars(env, token, text);
    return reply(env, empty ? "error: empty token" : "ok");
}

static void addItem(cJSON *items, const char *name, int passed, const char *detail) {
    cJSON *item = cJSON_CreateObject();
    cJSON_AddStringToObject(item, "name", name);
    cJSON_AddStringToObject(item, "status", passed ? "pass" : "fail");
    cJSON_AddStringToObject(item, "detail", detail);
    cJSON_AddItemToArray(items, item);
}

JNIEXPORT jstring JNICALL Java_com_galterix_zentry_ZentryVpnService_nativeRunDiagnostics(
        JNIEnv *env, jclass cls) {
    char tunnel[64], held[128];
    snprintf(tunnel, sizeof tunnel, tunOpen() ? "up on fd %d" : "down", tunFd);
    snprintf(held, sizeof held, config ? "virtualIp %s" : "no config", virtualIp());
    int checks[] = {tunOpen(), config != NULL, userToken != NULL};
    int passed = checks[0] + checks[1] + checks[2];

    cJSON *json = cJSON_CreateObject();
    cJSON_AddStringToObject(json, "overallStatus", passed == 3 ? "pass" : "fail");
    char summary[32];
    snprintf(summary, sizeof summary, "%d/3 checks passed", passed);
    cJSON_AddStringToObject(json, "summary", summary);
    cJSON *items = cJSON_AddArrayToObject(json, "items");
    addItem(items, "tunnel", checks[0], tunnel);
    addItem(items, "config", checks[1], held);
    addItem(items, "token", checks[2], userToken ? "set" : "not set");
    return replyJson(env, json);
}

/* The routes ZentryVpnService.startVpnInternal adds for the kept config. */
JNIEXPORT jstring JNICALL Java_com_galterix_zentry_ZentryVpnService_nativeGetRoutingRules(
        JNIEnv *env, jclass cls) {
    int split = option("splitTunnel", 1), bypassLan = option("bypassLan", 1);
    cJSON *json = cJSON_CreateObject();
    cJSON_AddStringToObject(json, "mode", split ? "split" : "full");
    cJSON_AddArrayToObject(json, "matchDomains");
    cJSON *included = cJSON_AddArrayToObject(json, "includedRoutes");
    cJSON *excluded = cJSON_AddArrayToObject(json, "excludedRoutes");
    if (config) {
        if (split) {
            const char *subnets[] = {"100.64.0.0/10", "10.0.0.0/8", "172.16.0.0/12"};
            for (int i = 0; i < 3; i++) cJSON_AddItemToArray(included, cJSON_CreateString(subnets[i]));
            cJSON_AddItemToArray(bypassLan ? excluded : included, cJSON_CreateString("192.168.0.0/16"));
        } else {
            cJSON_AddItemToArray(included, cJSON_CreateString("0.0.0.0/0"));
        }
        cJSON *allowed;
        cJSON_ArrayForEach(allowed, cJSON_GetObjectItemCaseSensitive(config, "allowedIps")) {
            const char *cidr = cJSON_IsString(allowed) ? allowed->valuestring : "";
            const char *slash = strchr(cidr, '/');
            if (!slash) continue;
            char *end, route[80];
            long prefix = strtol(slash + 1, &end, 10);
            if (end == slash + 1 || *end) prefix = 32; /* the service's default prefix */
            snprintf(route, sizeof route, "%.*s/%ld", (int) (slash - cidr), cidr, prefix);
            cJSON_AddItemToArray(included, cJSON_CreateString(route));
        }
    }
    return replyJson(env, json);
}
