/* The natives of com.dalranix.kit.RSunKit: SM2 and SM3 from OpenSSL's libcrypto */
#define OPENSSL_SUPPRESS_DEPRECATED
#include <jni.h>
#include <string.h>
#include <openssl/ec.h>
#include <openssl/evp.h>
#include <openssl/rand.h>

// n bytes as upper-case hex
static jstring hex(JNIEnv *env, const unsigned char *b, size_t n)
{
    char *h = OPENSSL_malloc(2 * n + 1);
    jstring s;
    OPENSSL_buf2hexstr_ex(h, 2 * n + 1, NULL, b, n, 0);
    s = (*env)->NewStringUTF(env, h);
    OPENSSL_free(h);
    return s;
}

// the bytes of hex string s, or NULL when it is not valid hex
static unsigned char *bytes(JNIEnv *env, jstring s, long *n)
{
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    unsigned char *b = OPENSSL_hexstr2buf(c, n);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return b;
}

static BIGNUM *bn(JNIEnv *env, jstring s)
{
    BIGNUM *b = NULL;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    BN_hex2bn(&b, c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return b;
}

// point p as x||y, 64 bytes
static void put(const EC_GROUP *g, const EC_POINT *p, unsigned char *out)
{
    unsigned char b[65];
    EC_POINT_point2oct(g, p, POINT_CONVERSION_UNCOMPRESSED, b, sizeof b, NULL);
    memcpy(out, b + 1, 64);
}

// the SM2 key of hex scalar d and hex point q (x||y); either may be NULL
static EVP_PKEY *key(JNIEnv *env, jstring d, jstring q)
{
    EC_KEY *ec = EC_KEY_new_by_curve_name(NID_sm2);
    EVP_PKEY *pk = EVP_PKEY_new();
    if (d) {
        BIGNUM *k = bn(env, d);
        EC_KEY_set_private_key(ec, k);
        BN_free(k);
    }
    if (q) {
        char h[131] = "04";
        const char *c = (*env)->GetStringUTFChars(env, q, NULL);
        EC_POINT *p;
        strncat(h, c, 128);
        (*env)->ReleaseStringUTFChars(env, q, c);
        p = EC_POINT_hex2point(EC_KEY_get0_group(ec), h, NULL, NULL);
        EC_KEY_set_public_key(ec, p);
        EC_POINT_free(p);
    }
    EVP_PKEY_assign_EC_KEY(pk, ec);
    return pk;
}

// the bytes of a, b and c, in that order, into md
static void feed(JNIEnv *env, EVP_MD_CTX *md, jstring a, jstring b, jstring c)
{
    jstring s[] = {a, b, c};
    for (int i = 0; i < 3; i++) {
        const char *u = (*env)->GetStringUTFChars(env, s[i], NULL);
        EVP_DigestUpdate(md, u, strlen(u));
        (*env)->ReleaseStringUTFChars(env, s[i], u);
    }
}

// signs passwd||challenge||param with id token into sig (*n bytes), or verifies sig when sign is 0
static int sm2sig(JNIEnv *env, EVP_PKEY *pk, int sign, jstring token, jstring passwd, jstring challenge,
                  jstring param, unsigned char *sig, size_t *n)
{
    EVP_MD_CTX *md = EVP_MD_CTX_new();
    EVP_PKEY_CTX *pc = NULL;
    const char *id = (*env)->GetStringUTFChars(env, token, NULL);
    int ok = (sign ? EVP_DigestSignInit : EVP_DigestVerifyInit)(md, &pc, EVP_sm3(), NULL, pk) == 1
             && EVP_PKEY_CTX_set1_id(pc, id, strlen(id)) > 0;
    (*env)->ReleaseStringUTFChars(env, token, id);
    if (ok)
        feed(env, md, passwd, challenge, param);
    ok = ok && (sign ? EVP_DigestSignFinal(md, sig, n) : EVP_DigestVerifyFinal(md, sig, *n)) == 1;
    EVP_MD_CTX_free(md);
    return ok;
}

// SM2 encryption (enc 1) or decryption of n bytes by pk, which adds under 128: *len bytes, NUL-ended
static unsigned char *sm2crypt(EVP_PKEY *pk, int enc, const unsigned char *in, size_t n, size_t *len)
{
    EVP_PKEY_CTX *pc = EVP_PKEY_CTX_new(pk, NULL);
    unsigned char *out = OPENSSL_malloc(n + 128);
    *len = n + 127;
    if ((enc ? EVP_PKEY_encrypt_init : EVP_PKEY_decrypt_init)(pc) <= 0
        || (enc ? EVP_PKEY_encrypt : EVP_PKEY_decrypt)(pc, out, len, in, n) <= 0)
        *len = 0;
    out[*len] = 0;
    EVP_PKEY_CTX_free(pc);
    return out;
}

JNIEXPORT jstring JNICALL Java_com_dalranix_kit_RSunKit_challenge(JNIEnv *env, jclass cls)
{
    unsigned char b[32];
    RAND_bytes(b, sizeof b);
    return hex(env, b, sizeof b);
}

// element R = k·G, then secret k
JNIEXPORT jstring JNICALL Java_com_dalranix_kit_RSunKit_init(JNIEnv *env, jclass cls, jstring token, jstring passwd)
{
    EC_KEY *ec = EC_KEY_new_by_curve_name(NID_sm2);
    unsigned char out[96];
    jstring s;
    EC_KEY_generate_key(ec);
    put(EC_KEY_get0_group(ec), EC_KEY_get0_public_key(ec), out);
    BN_bn2binpad(EC_KEY_get0_private_key(ec), out + 64, 32);
    s = hex(env, out, sizeof out);
    EC_KEY_free(ec);
    return s;
}

// prikey d = k + SM3(R||token||passwd||seed) mod n, then t_chk_sum Q = d·G
JNIEXPORT jstring JNICALL Java_com_dalranix_kit_RSunKit_generate(JNIEnv *env, jclass cls, jstring token,
                                                                jstring passwd, jstring seed, jstring secret)
{
    EC_GROUP *g = EC_GROUP_new_by_curve_name(NID_sm2);
    EC_POINT *p = EC_POINT_new(g);
    EVP_MD_CTX *md = EVP_MD_CTX_new();
    BN_CTX *ctx = BN_CTX_new();
    BIGNUM *k = bn(env, secret), *h;
    unsigned char out[128];
    jstring s;
    EC_POINT_mul(g, p, k, NULL, NULL, ctx);
    put(g, p, out);
    EVP_DigestInit(md, EVP_sm3());
    EVP_DigestUpdate(md, out, 64);
    feed(env, md, token, passwd, seed);
    EVP_DigestFinal(md, out, NULL);
    h = BN_bin2bn(out, 32, NULL);
    BN_mod_add(k, k, h, EC_GROUP_get0_order(g), ctx);
    EC_POINT_mul(g, p, k, NULL, NULL, ctx);
    BN_bn2binpad(k, out, 64);
    put(g, p, out + 64);
    s = hex(env, out, sizeof out);
    BN_free(h);
    BN_free(k);
    BN_CTX_free(ctx);
    EVP_MD_CTX_free(md);
    EC_POINT_free(p);
    EC_GROUP_free(g);
    return s;
}

JNIEXPORT jstring JNICALL Java_com_dalranix_kit_RSunKit_signature(JNIEnv *env, jclass cls, jstring token,
        jstring passwd, jstring challenge, jstring t_chk_sum, jstring prikey, jstring param)
{
    EVP_PKEY *pk = key(env, prikey, t_chk_sum);
    unsigned char sig[80];
    size_t n = sizeof sig;
    if (!sm2sig(env, pk, 1, token, passwd, challenge, param, sig, &n))
        n = 0;
    EVP_PKEY_free(pk);
    return hex(env, sig, n);
}

JNIEXPORT jint JNICALL Java_com_dalranix_kit_RSunKit_verify(JNIEnv *env, jclass cls, jstring token,
        jstring passwd, jstring challenge, jstring signature, jstring t_chk_sum, jstring param)
{
    long n = 0;
    unsigned char *sig = bytes(env, signature, &n);
    EVP_PKEY *pk = key(env, NULL, t_chk_sum);
    size_t len = n;
    int ok = sig && sm2sig(env, pk, 0, token, passwd, challenge, param, sig, &len);
    OPENSSL_free(sig);
    EVP_PKEY_free(pk);
    return ok;
}

JNIEXPORT jstring JNICALL Java_com_dalranix_kit_RSunKit_encrypt(JNIEnv *env, jclass cls, jstring plain,
        jstring token, jstring passwd, jstring t_chk_sum, jstring param)
{
    EVP_PKEY *pk = key(env, NULL, t_chk_sum);
    const char *c = (*env)->GetStringUTFChars(env, plain, NULL);
    size_t len;
    unsigned char *out = sm2crypt(pk, 1, (const unsigned char *)c, strlen(c), &len);
    jstring s = hex(env, out, len);
    (*env)->ReleaseStringUTFChars(env, plain, c);
    OPENSSL_free(out);
    EVP_PKEY_free(pk);
    return s;
}

JNIEXPORT jstring JNICALL Java_com_dalranix_kit_RSunKit_decrypt(JNIEnv *env, jclass cls, jstring cipher, jstring prikey)
{
    long n = 0;
    unsigned char *in = bytes(env, cipher, &n);
    EVP_PKEY *pk = key(env, prikey, NULL);
    size_t len;
    unsigned char *out = sm2crypt(pk, 0, in, n, &len);
    jstring s = (*env)->NewStringUTF(env, (char *)out);
    OPENSSL_free(in);
    OPENSSL_free(out);
    EVP_PKEY_free(pk);
    return s;
}
