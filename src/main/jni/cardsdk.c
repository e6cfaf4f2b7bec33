/*
 * libcardsdk: the native part behind com.soldavan.cardsdk.Jni.
 *
 * - Transport crypto: 3DES (DES-EDE3, ECB, PKCS#5 padding) under the built-in transport key,
 *   uppercase hex out and in (EncryptDES / DecryptDES).
 * - Request crypto: a fresh 16-byte session key K per request, RSA PKCS#1 v1.5 of K under the
 *   server modulus (e = 65537), 3DES (DES-EDE, two keys) of the data under K; replies are opened
 *   with the last K (EncryptNetReq / DecryptNetResp), or with the key a reader's device gave
 *   (EncryptNetReqEx / DecryptNetRespEx).
 * - Two network calls (XLGetOnLineCert, XLNetRequestEx): POST http://host:port/<workspace>?msg=<m>
 *   with an empty body, m being the transport-encrypted text in Base64 with + and / written as
 *   - and _; the reply body is encoded the same way.
 */
#define _GNU_SOURCE
#define OPENSSL_SUPPRESS_DEPRECATED
#include <jni.h>

#include <ctype.h>
#include <errno.h>
#include <netdb.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

#include <openssl/bn.h>
#include <openssl/evp.h>
#include <openssl/rand.h>
#include <openssl/rsa.h>

#define CARDSDK_VERSION "1"
#define SESSION_KEY_LEN 16
#define HTTP_TIMEOUT_SECONDS 20
#define ERR_SDK_NET_REQ (-5029)

static const unsigned char TRANSPORT_KEY[24] = {
    0x5A, 0x3C, 0x91, 0x0E, 0x7B, 0xD4, 0x26, 0xA8,
    0x13, 0xF5, 0x68, 0xC2, 0x4D, 0x9F, 0x31, 0xB7,
    0xE0, 0x52, 0x8D, 0x16, 0xC9, 0x7A, 0x04, 0xEB
};

static pthread_mutex_t state_lock = PTHREAD_MUTEX_INITIALIZER;
static char *serv_modulus = NULL;
static unsigned char last_session_key[SESSION_KEY_LEN];
static int have_session_key = 0;
static char *local_uri = NULL;
static int log_enabled = 0;

static void log_line(const char *fmt, ...)
{
    va_list ap;
    if (!log_enabled)
        return;
    va_start(ap, fmt);
    fprintf(stderr, "libcardsdk: ");
    vfprintf(stderr, fmt, ap);
    fprintf(stderr, "\n");
    va_end(ap);
}

/* ---------- buffers, hex and strings ---------- */

static char *to_hex(const unsigned char *data, size_t len)
{
    static const char digits[] = "0123456789ABCDEF";
    char *out = malloc(len * 2 + 1);
    size_t i;
    if (out == NULL)
        return NULL;
    for (i = 0; i < len; i++) {
        out[2 * i] = digits[data[i] >> 4];
        out[2 * i + 1] = digits[data[i] & 0x0F];
    }
    out[len * 2] = '\0';
    return out;
}

static int hex_value(char c)
{
    if (c >= '0' && c <= '9')
        return c - '0';
    c = (char)toupper((unsigned char)c);
    if (c >= 'A' && c <= 'F')
        return c - 'A' + 10;
    return -1;
}

/* Returns the bytes of len hex characters of hex (len even), or NULL. */
static unsigned char *from_hex(const char *hex, size_t len)
{
    unsigned char *out;
    size_t i;
    if (len % 2 != 0)
        return NULL;
    out = malloc(len / 2 + 1);
    if (out == NULL)
        return NULL;
    for (i = 0; i < len / 2; i++) {
        int hi = hex_value(hex[2 * i]);
        int lo = hex_value(hex[2 * i + 1]);
        if (hi < 0 || lo < 0) {
            free(out);
            return NULL;
        }
        out[i] = (unsigned char)((hi << 4) | lo);
    }
    return out;
}

/* The UTF-8 bytes of a Java string, NUL-terminated; *len without the NUL. */
static char *jstring_utf8(JNIEnv *env, jstring s, size_t *len)
{
    jclass cls;
    jmethodID get_bytes;
    jstring charset;
    jbyteArray bytes;
    jsize n;
    char *out;
    if (s == NULL) {
        out = calloc(1, 1);
        if (len)
            *len = 0;
        return out;
    }
    cls = (*env)->FindClass(env, "java/lang/String");
    get_bytes = (*env)->GetMethodID(env, cls, "getBytes", "(Ljava/lang/String;)[B");
    charset = (*env)->NewStringUTF(env, "UTF-8");
    bytes = (jbyteArray)(*env)->CallObjectMethod(env, s, get_bytes, charset);
    if ((*env)->ExceptionCheck(env) || bytes == NULL)
        return NULL;
    n = (*env)->GetArrayLength(env, bytes);
    out = malloc((size_t)n + 1);
    if (out == NULL)
        return NULL;
    (*env)->GetByteArrayRegion(env, bytes, 0, n, (jbyte *)out);
    out[n] = '\0';
    if (len)
        *len = (size_t)n;
    return out;
}

/* A Java string from UTF-8 bytes. */
static jstring new_jstring(JNIEnv *env, const char *data, size_t len)
{
    jclass cls = (*env)->FindClass(env, "java/lang/String");
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "([BLjava/lang/String;)V");
    jbyteArray bytes = (*env)->NewByteArray(env, (jsize)len);
    jstring charset = (*env)->NewStringUTF(env, "UTF-8");
    (*env)->SetByteArrayRegion(env, bytes, 0, (jsize)len, (const jbyte *)data);
    return (jstring)(*env)->NewObject(env, cls, ctor, bytes, charset);
}

static jstring empty_jstring(JNIEnv *env)
{
    return (*env)->NewStringUTF(env, "");
}

static void throw_my_exception(JNIEnv *env, const char *message)
{
    jclass cls = (*env)->FindClass(env, "com/soldavan/cardsdk/MyException");
    if (cls != NULL)
        (*env)->ThrowNew(env, cls, message);
}

/* A Java string of the decrypted text, or MyException(message) when there is none; frees plain. */
static jstring plain_or_throw(JNIEnv *env, char *plain, size_t len, const char *message)
{
    jstring result = NULL;
    if (plain == NULL)
        throw_my_exception(env, message);
    else
        result = new_jstring(env, plain, len);
    free(plain);
    return result;
}

/* ---------- ciphers ---------- */

/* 3DES ECB with PKCS#5 padding; a 16-byte key is DES-EDE, a 24-byte key DES-EDE3. */
static unsigned char *des3(int encrypt, const unsigned char *key, size_t key_len,
                           const unsigned char *in, size_t in_len, size_t *out_len)
{
    const EVP_CIPHER *cipher = (key_len == 24) ? EVP_des_ede3_ecb() : EVP_des_ede_ecb();
    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
    unsigned char *out = malloc(in_len + 16);
    int n1 = 0, n2 = 0;
    int ok = ctx != NULL && out != NULL
        && EVP_CipherInit_ex(ctx, cipher, NULL, key, NULL, encrypt) == 1
        && EVP_CipherUpdate(ctx, out, &n1, in, (int)in_len) == 1
        && EVP_CipherFinal_ex(ctx, out + n1, &n2) == 1;
    EVP_CIPHER_CTX_free(ctx);
    if (!ok) {
        free(out);
        return NULL;
    }
    *out_len = (size_t)(n1 + n2);
    return out;
}

/* RSA PKCS#1 v1.5 encryption under the server modulus (hex), e = 65537; uppercase hex. */
static char *rsa_encrypt_hex(const char *modulus_hex, const unsigned char *data, size_t len)
{
    RSA *rsa = RSA_new();
    BIGNUM *n = NULL, *e = BN_new();
    unsigned char *out = NULL;
    char *hex = NULL;
    int out_len;
    if (rsa == NULL || e == NULL || BN_hex2bn(&n, modulus_hex) == 0 || !BN_set_word(e, 65537)
        || RSA_set0_key(rsa, n, e, NULL) != 1) {
        BN_free(n);
        BN_free(e);
        RSA_free(rsa);
        return NULL;
    }
    out = malloc((size_t)RSA_size(rsa));
    if (out != NULL) {
        out_len = RSA_public_encrypt((int)len, data, out, rsa, RSA_PKCS1_PADDING);
        if (out_len > 0)
            hex = to_hex(out, (size_t)out_len);
    }
    free(out);
    RSA_free(rsa);
    return hex;
}

/* hex(RSA(K)) under the server modulus, for a fresh session key K kept as the last one. */
static char *new_session_key(unsigned char key[SESSION_KEY_LEN])
{
    char *keycipher = NULL;
    if (RAND_bytes(key, SESSION_KEY_LEN) != 1)
        return NULL;
    pthread_mutex_lock(&state_lock);
    if (serv_modulus != NULL && serv_modulus[0] != '\0') {
        keycipher = rsa_encrypt_hex(serv_modulus, key, SESSION_KEY_LEN);
        if (keycipher != NULL) {
            memcpy(last_session_key, key, SESSION_KEY_LEN);
            have_session_key = 1;
        }
    }
    pthread_mutex_unlock(&state_lock);
    return keycipher;
}

/* hex(3DES_key(text)) */
static char *encrypt_hex(const unsigned char *key, size_t key_len, const char *text, size_t len)
{
    size_t out_len;
    unsigned char *cipher = des3(1, key, key_len, (const unsigned char *)text, len, &out_len);
    char *hex;
    if (cipher == NULL)
        return NULL;
    hex = to_hex(cipher, out_len);
    free(cipher);
    return hex;
}

/* 3DES_key^-1 of hex; the plain text NUL-terminated. */
static char *decrypt_hex(const unsigned char *key, size_t key_len, const char *hex, size_t hex_len,
                         size_t *out_len)
{
    unsigned char *cipher = from_hex(hex, hex_len);
    unsigned char *plain;
    if (cipher == NULL || hex_len == 0) {
        free(cipher);
        return NULL;
    }
    plain = des3(0, key, key_len, cipher, hex_len / 2, out_len);
    free(cipher);
    if (plain == NULL)
        return NULL;
    plain[*out_len] = '\0';
    return (char *)plain;
}

/* ---------- transport encoding ---------- */

/* Base64 of the transport cipher, with + and / written as - and _. */
static char *transport_encode(const char *text, size_t len)
{
    size_t cipher_len;
    unsigned char *cipher = des3(1, TRANSPORT_KEY, sizeof(TRANSPORT_KEY),
                                 (const unsigned char *)text, len, &cipher_len);
    char *b64, *p;
    if (cipher == NULL)
        return NULL;
    b64 = malloc(4 * ((cipher_len + 2) / 3) + 1);
    if (b64 != NULL) {
        EVP_EncodeBlock((unsigned char *)b64, cipher, (int)cipher_len);
        for (p = b64; *p; p++) {
            if (*p == '+')
                *p = '-';
            else if (*p == '/')
                *p = '_';
        }
    }
    free(cipher);
    return b64;
}

static char *transport_decode(const char *encoded, size_t *out_len)
{
    size_t len = strlen(encoded), i, pad = 0;
    char *b64 = malloc(len + 1);
    unsigned char *cipher;
    char *plain = NULL;
    int n;
    if (b64 == NULL)
        return NULL;
    for (i = 0; i < len; i++)
        b64[i] = encoded[i] == '-' ? '+' : (encoded[i] == '_' ? '/' : encoded[i]);
    b64[len] = '\0';
    if (len == 0 || len % 4 != 0) {
        free(b64);
        return NULL;
    }
    if (b64[len - 1] == '=')
        pad++;
    if (b64[len - 2] == '=')
        pad++;
    cipher = malloc(len);
    n = cipher ? EVP_DecodeBlock(cipher, (unsigned char *)b64, (int)len) : -1;
    if (n > (int)pad) {
        plain = (char *)des3(0, TRANSPORT_KEY, sizeof(TRANSPORT_KEY), cipher, (size_t)n - pad, out_len);
        if (plain != NULL)
            plain[*out_len] = '\0';
    }
    free(cipher);
    free(b64);
    return plain;
}

/* ---------- HTTP ---------- */

static int connect_to(const char *host, int port)
{
    struct addrinfo hints, *res, *ai;
    struct timeval tv = { HTTP_TIMEOUT_SECONDS, 0 };
    char service[16];
    int fd = -1;
    memset(&hints, 0, sizeof(hints));
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    snprintf(service, sizeof(service), "%d", port > 0 ? port : 80);
    if (getaddrinfo(host, service, &hints, &res) != 0)
        return -1;
    for (ai = res; ai != NULL; ai = ai->ai_next) {
        fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
        if (fd < 0)
            continue;
        setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof(tv));
        setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof(tv));
        if (connect(fd, ai->ai_addr, ai->ai_addrlen) == 0)
            break;
        close(fd);
        fd = -1;
    }
    freeaddrinfo(res);
    return fd;
}

/*
 * POST http://host:port/<workspace>?msg=<msg> with an empty body. Returns the body of a 200
 * reply, NUL-terminated, or NULL.
 */
static char *http_post(const char *host, int port, const char *workspace, const char *msg)
{
    size_t req_len = strlen(workspace) + strlen(msg) + strlen(host) + 128;
    char *request = malloc(req_len);
    char *reply = NULL, *body = NULL, *header_end, *cl;
    size_t used = 0, cap = 4096, sent = 0, total;
    int fd, status = 0;
    ssize_t n;
    if (request == NULL)
        return NULL;
    snprintf(request, req_len,
             "POST /%s?msg=%s HTTP/1.1\r\nHost: %s:%d\r\nContent-Length: 0\r\nConnection: close\r\n\r\n",
             workspace, msg, host, port > 0 ? port : 80);
    fd = connect_to(host, port);
    if (fd < 0) {
        log_line("connect to %s:%d failed: %s", host, port, strerror(errno));
        free(request);
        return NULL;
    }
    total = strlen(request);
    while (sent < total) {
        n = send(fd, request + sent, total - sent, 0);
        if (n <= 0)
            break;
        sent += (size_t)n;
    }
    free(request);
    reply = malloc(cap);
    while (reply != NULL && sent == total) {
        if (used + 1 >= cap) {
            char *bigger = realloc(reply, cap * 2);
            if (bigger == NULL)
                break;
            reply = bigger;
            cap *= 2;
        }
        n = recv(fd, reply + used, cap - used - 1, 0);
        if (n <= 0)
            break;
        used += (size_t)n;
    }
    close(fd);
    if (reply == NULL)
        return NULL;
    reply[used] = '\0';
    header_end = strstr(reply, "\r\n\r\n");
    if (sscanf(reply, "HTTP/%*s %d", &status) != 1 || status != 200 || header_end == NULL) {
        log_line("bad reply, status %d", status);
        free(reply);
        return NULL;
    }
    *header_end = '\0';
    body = header_end + 4;
    cl = strcasestr(reply, "\r\nContent-Length:");
    if (cl != NULL) {
        long length = strtol(cl + 17, NULL, 10);
        if (length >= 0 && (size_t)length < strlen(body))
            body[length] = '\0';
    }
    body = strdup(body);
    free(reply);
    return body;
}

/* The transport round trip: the decoded reply text, or NULL. */
static char *transport_request(JNIEnv *env, jstring jhost, jint port, jstring jworkspace, jstring jdata)
{
    size_t data_len, reply_len;
    char *host = jstring_utf8(env, jhost, NULL);
    char *workspace = jstring_utf8(env, jworkspace, NULL);
    char *data = jstring_utf8(env, jdata, &data_len);
    char *msg = NULL, *body = NULL, *reply = NULL, *end;
    if (host != NULL && workspace != NULL && data != NULL)
        msg = transport_encode(data, data_len);
    if (msg != NULL) {
        log_line("POST http://%s:%d/%s", host, (int)port, workspace);
        body = http_post(host, port, workspace, msg);
    }
    if (body != NULL) {
        for (end = body + strlen(body); end > body && isspace((unsigned char)end[-1]); end--)
            end[-1] = '\0';
        reply = transport_decode(body, &reply_len);
    }
    free(host);
    free(workspace);
    free(data);
    free(msg);
    free(body);
    return reply;
}

/* ---------- JNI ---------- */

JNIEXPORT jstring JNICALL Java_com_soldavan_cardsdk_Jni_getVersion(JNIEnv *env, jclass cls)
{
    return (*env)->NewStringUTF(env, CARDSDK_VERSION);
}

JNIEXPORT void JNICALL Java_com_soldavan_cardsdk_Jni_setLocalUri(JNIEnv *env, jclass cls, jstring uri)
{
    char *value = jstring_utf8(env, uri, NULL);
    pthread_mutex_lock(&state_lock);
    free(local_uri);
    local_uri = value;
    pthread_mutex_unlock(&state_lock);
    log_line("local uri: %s", value ? value : "");
}

JNIEXPORT void JNICALL Java_com_soldavan_cardsdk_Jni_logEnable(JNIEnv *env, jclass cls, jint enable)
{
    log_enabled = enable != 0;
}

JNIEXPORT jstring JNICALL Java_com_soldavan_cardsdk_Jni_EncryptDES(JNIEnv *env, jclass cls, jstring msg,
                                                                  jint len)
{
    size_t text_len;
    char *text = jstring_utf8(env, msg, &text_len);
    char *hex = text ? encrypt_hex(TRANSPORT_KEY, sizeof(TRANSPORT_KEY), text, text_len) : NULL;
    jstring result = hex ? (*env)->NewStringUTF(env, hex) : empty_jstring(env);
    free(text);
    free(hex);
    return result;
}

JNIEXPORT jstring JNICALL Java_com_soldavan_cardsdk_Jni_DecryptDES(JNIEnv *env, jclass cls, jstring msg,
                                                                  jint len)
{
    size_t hex_len, plain_len;
    char *hex = jstring_utf8(env, msg, &hex_len);
    char *plain = hex ? decrypt_hex(TRANSPORT_KEY, sizeof(TRANSPORT_KEY), hex, hex_len, &plain_len) : NULL;
    jstring result = plain ? new_jstring(env, plain, plain_len) : empty_jstring(env);
    free(hex);
    free(plain);
    return result;
}

JNIEXPORT void JNICALL Java_com_soldavan_cardsdk_Jni_setServModulus(JNIEnv *env, jclass cls, jstring modulus)
{
    char *value = jstring_utf8(env, modulus, NULL);
    pthread_mutex_lock(&state_lock);
    free(serv_modulus);
    serv_modulus = value;
    pthread_mutex_unlock(&state_lock);
}

JNIEXPORT jstring JNICALL Java_com_soldavan_cardsdk_Jni_EncryptNetReq(JNIEnv *env, jclass cls, jstring jdata,
                                                                     jint len)
{
    unsigned char key[SESSION_KEY_LEN];
    size_t data_len;
    char *data = jstring_utf8(env, jdata, &data_len);
    char *keycipher = data ? new_session_key(key) : NULL;
    char *cipher = keycipher ? encrypt_hex(key, SESSION_KEY_LEN, data, data_len) : NULL;
    char *out = NULL;
    jstring result;
    if (cipher != NULL && (out = malloc(strlen(keycipher) + strlen(cipher) + 1)) != NULL) {
        strcpy(out, keycipher);
        strcat(out, cipher);
    }
    if (out == NULL)
        log_line("EncryptNetReq failed%s", keycipher ? "" : ": no server modulus");
    result = out ? (*env)->NewStringUTF(env, out) : empty_jstring(env);
    free(data);
    free(keycipher);
    free(cipher);
    free(out);
    return result;
}

JNIEXPORT jstring JNICALL Java_com_soldavan_cardsdk_Jni_DecryptNetResp(JNIEnv *env, jclass cls, jstring jcipher,
                                                                      jint len)
{
    unsigned char key[SESSION_KEY_LEN];
    size_t hex_len, plain_len = 0;
    int have_key;
    char *hex = jstring_utf8(env, jcipher, &hex_len);
    char *plain = NULL;
    pthread_mutex_lock(&state_lock);
    have_key = have_session_key;
    memcpy(key, last_session_key, SESSION_KEY_LEN);
    pthread_mutex_unlock(&state_lock);
    if (hex != NULL && have_key)
        plain = decrypt_hex(key, SESSION_KEY_LEN, hex, hex_len, &plain_len);
    free(hex);
    return plain_or_throw(env, plain, plain_len, "DecryptNetResp: the reply cannot be decrypted");
}

/*
 * keycipher + hex(MD5(K)) + random + signdata + certNo + ciphertext.
 * Called as EncryptNetReqEx(json, len, certNo, signHex, random).
 */
JNIEXPORT jstring JNICALL Java_com_soldavan_cardsdk_Jni_EncryptNetReqEx(JNIEnv *env, jclass cls, jstring jdata,
                                                                       jint len, jstring jcert, jstring jsign,
                                                                       jstring jrandom)
{
    unsigned char key[SESSION_KEY_LEN], md5[EVP_MAX_MD_SIZE];
    unsigned int md5_len = 0;
    size_t data_len;
    char *data = jstring_utf8(env, jdata, &data_len);
    char *cert = jstring_utf8(env, jcert, NULL);
    char *sign = jstring_utf8(env, jsign, NULL);
    char *random = jstring_utf8(env, jrandom, NULL);
    char *keycipher = NULL, *keymd5 = NULL, *cipher = NULL, *out = NULL;
    jstring result = NULL;
    if (data != NULL && cert != NULL && sign != NULL && random != NULL)
        keycipher = new_session_key(key);
    if (keycipher != NULL && EVP_Digest(key, SESSION_KEY_LEN, md5, &md5_len, EVP_md5(), NULL) == 1)
        keymd5 = to_hex(md5, md5_len);
    if (keymd5 != NULL)
        cipher = encrypt_hex(key, SESSION_KEY_LEN, data, data_len);
    if (cipher != NULL) {
        out = malloc(strlen(keycipher) + strlen(keymd5) + strlen(random) + strlen(sign) + strlen(cert)
                     + strlen(cipher) + 1);
        if (out != NULL)
            sprintf(out, "%s%s%s%s%s%s", keycipher, keymd5, random, sign, cert, cipher);
    }
    if (out == NULL)
        throw_my_exception(env, "EncryptNetReqEx: the request cannot be encrypted");
    else
        result = (*env)->NewStringUTF(env, out);
    free(data);
    free(cert);
    free(sign);
    free(random);
    free(keycipher);
    free(keymd5);
    free(cipher);
    free(out);
    return result;
}

/* The reply of a device-certified request: 256 hex of RSA(R) for the device, then hex(3DES_R(data)). */
JNIEXPORT jstring JNICALL Java_com_soldavan_cardsdk_Jni_DecryptNetRespEx(JNIEnv *env, jclass cls, jstring jkey,
                                                                        jstring jcipher, jint len)
{
    size_t key_len, hex_len, plain_len = 0;
    char *key = jstring_utf8(env, jkey, &key_len);
    char *hex = jstring_utf8(env, jcipher, &hex_len);
    char *plain = NULL;
    if (key != NULL && hex != NULL && key_len == SESSION_KEY_LEN && hex_len > 256)
        plain = decrypt_hex((const unsigned char *)key, SESSION_KEY_LEN, hex + 256, hex_len - 256, &plain_len);
    free(key);
    free(hex);
    return plain_or_throw(env, plain, plain_len, "DecryptNetRespEx: the reply cannot be decrypted");
}

JNIEXPORT jstring JNICALL Java_com_soldavan_cardsdk_Jni_getRandom(JNIEnv *env, jclass cls, jint len, jstring seed)
{
    size_t seed_len;
    char *seed_bytes = jstring_utf8(env, seed, &seed_len);
    unsigned char *buf = len > 0 ? malloc((size_t)len) : NULL;
    char *hex = NULL;
    jstring result;
    if (seed_bytes != NULL && seed_len > 0)
        RAND_add(seed_bytes, (int)seed_len, 0.0);
    if (buf != NULL && RAND_bytes(buf, len) == 1)
        hex = to_hex(buf, (size_t)len);
    result = hex ? (*env)->NewStringUTF(env, hex) : empty_jstring(env);
    free(seed_bytes);
    free(buf);
    free(hex);
    return result;
}

/* Called as XLGetOnLineCert(host, port, workspace, json, len): the reply, or an error JSON. */
JNIEXPORT jstring JNICALL Java_com_soldavan_cardsdk_Jni_XLGetOnLineCert(JNIEnv *env, jclass cls, jstring host,
                                                                       jint port, jstring workspace, jstring data,
                                                                       jint len)
{
    char *reply = transport_request(env, host, port, workspace, data);
    char error[128];
    jstring result;
    if (reply == NULL) {
        snprintf(error, sizeof(error), "{\"result\":%d,\"desc\":\"online cert request failed\"}", ERR_SDK_NET_REQ);
        return (*env)->NewStringUTF(env, error);
    }
    result = new_jstring(env, reply, strlen(reply));
    free(reply);
    return result;
}

/* Called as XLNetRequestEx(flag, host, port, workspace, json, len): the reply, or "". */
JNIEXPORT jstring JNICALL Java_com_soldavan_cardsdk_Jni_XLNetRequestEx(JNIEnv *env, jclass cls, jint flag,
                                                                      jstring host, jint port, jstring workspace,
                                                                      jstring data, jint len)
{
    char *reply = transport_request(env, host, port, workspace, data);
    jstring result;
    log_line("XLNetRequestEx flag %d: %s", (int)flag, reply ? "ok" : "failed");
    if (reply == NULL)
        return empty_jstring(env);
    result = new_jstring(env, reply, strlen(reply));
    free(reply);
    return result;
}
