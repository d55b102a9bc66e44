/*
 * Wraps a native library for token-based key setup, signing, verification, encryption and
 * decryption, and adds a pure-Java salted SHA-512 password hash. Each public rsunx method rejects
 * null arguments with NullPointerException and calls the matching private native method. Where
 * needed, it cuts the native hex output at fixed offsets and lowercases it. It then returns a
 * HashMap holding status "1" and the named results. The "secret", "prikey" and "t_chk_sum" values
 * returned by rsunxInit and rsunxGenerate share their names with parameters of the later calls,
 * and getChallenge supplies a value for the challenge parameters.
 */
package com.dalranix.kit;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public class RSunKit {

    static {
        // Runs on first use of the class. If the library cannot be found, loading throws
        // UnsatisfiedLinkError and class initialization fails, so no method can be used, not even
        // the pure-Java hash.
        System.loadLibrary("RSunKit");
    }

    /**
     * Appends salt directly after passwd with no separator, so ("ab","c") and ("a","bc") give the
     * same hash. A null salt hashes passwd alone. The result is 128 uppercase hex characters.
     */
    public static String hash_passwd(String passwd, String salt) {
        String retStr;
        if(salt != null)
           retStr = passwd + salt;
        else
           retStr = passwd;
        retStr = sha512(retStr);
        return retStr.toUpperCase();
    }

    /**
     * sha256加密
     *
     * @param strSrc 源字符串
     * @return String 字符串
     */
    private static String sha256(String strSrc) {
        MessageDigest md;
        String strDes;
        byte[] bt = strSrc.getBytes();
        try {
            md = MessageDigest.getInstance("SHA-256");
            md.update(bt);
            strDes = bytes2Hex(md.digest()); // to HexString
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
        return strDes;
    }

    /**
     * sha512加密
     *
     * @param strSrc 源字符串
     * @return String 字符串
     */
    private static String sha512(String strSrc) {
        MessageDigest md;
        String strDes;
        // getBytes uses the platform default charset, so non-ASCII input may hash differently on
        // JVMs with different defaults.
        byte[] bt = strSrc.getBytes();
        try {
            md = MessageDigest.getInstance("SHA-512");
            md.update(bt);
            strDes = bytes2Hex(md.digest()); // to HexString
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
        return strDes;
    }

    /**
     * 字节流转换为十六进制表示.
     *
     * @param bts byte[] 字节流
     * @return String 十六进制表示
     */
    private static String bytes2Hex(byte[] bts) {
        String des = "";
        String tmp = null;
        for (int i = 0; i < bts.length; i++) {
            // Masking with 0xFF turns a signed byte into 0–255, so -1 becomes 255 and prints as
            // "ff" rather than "ffffffff".
            tmp = Integer.toHexString(bts[i] & 0xFF);
            // A single-digit value gets a leading zero so each byte takes exactly two characters;
            // for example 0x0A yields "0a". The result is therefore twice as long as the byte
            // array.
            if (tmp.length() == 1) {
                des += "0";
            }
            des += tmp;
        }
        return des;
    }

    // generate a challenge
    public static String getChallenge() {
        // The native value is lowercased here, matching the case of the values the rsunx methods
        // return.
        return challenge().toLowerCase();
    }

    /**
     * generate element & secret key
     *
     * @return  Map<String, String> map
     */
    public static Map<String, String> rsunxInit(String token, String passwd)
            throws NullPointerException {
        // Null inputs are rejected here, before any native call is made.
        if (token == null || passwd == null)
            throw new NullPointerException("null pointer");
        Map<String, String> map = new HashMap<String, String>();
        String result = init(token, passwd);
        // The native result is split by position: characters 0–127 become element and 128–191 (64
        // characters) become secret. A result shorter than 192 characters makes substring throw
        // StringIndexOutOfBoundsException.
        String element = result.substring(0, 128);
        String secret = result.substring(128, 192);
        map.put("status", "1");
        map.put("element", element.toLowerCase());
        map.put("secret", secret.toLowerCase());
        return map;
    }

    /**
     * generate token_prikey & t_chk_sum
     *
     * @return Map<String, String> map
     */
    public static Map<String, String> rsunxGenerate(String token, String passwd, String seed, String secret)
            throws NullPointerException {
        if (token == null || passwd == null || seed == null || secret == null)
            throw new NullPointerException("null pointer");
        Map<String, String> map = new HashMap<String, String>();
        String result = generate(token, passwd, seed, secret);
        // Characters 0–127 are prikey and 128–255 are t_chk_sum. The native result must be at
        // least 256 characters long, or substring throws.
        String prikey = result.substring(0, 128);
        String t_chk_sum = result.substring(128, 256);
        map.put("status", "1");
        map.put("prikey", prikey.toLowerCase());
        map.put("t_chk_sum", t_chk_sum.toLowerCase());
        return map;
    }

    /**
     * 对提交数据进行签名
     *
     * @param token      令牌
     * @param passwd     口令
     * @param challenge  校验码
     * @param t_chk_sum  令牌校验码
     * @param prikey     交易私钥
     * @param param      签名数据
     */
    public static Map<String, String> rsunxSignature(String token, String passwd, String challenge, String t_chk_sum,
                                                     String prikey, String param)
            throws NullPointerException {
        if (token == null || passwd == null || challenge == null || t_chk_sum == null || prikey == null || param == null)
            throw new NullPointerException("null pointer");
        Map<String, String> map = new HashMap<String, String>();
        String result = signature(token, passwd, challenge, t_chk_sum, prikey, param);
        map.put("status", "1");
        // The whole native result is used as the signature, lowercased, with no split by length.
        map.put("signature", result.toLowerCase());
        return map;
    }

    /**
     * 数据签名验证
     */
    public static int rsunxVerify(String token, String passwd,
                                  String challenge, String signature, String t_chk_sum, String param)
            throws NullPointerException {
        if (token == null || passwd == null || challenge == null || t_chk_sum == null || signature == null || param == null)
            throw new NullPointerException("null pointer");
        // Returns the native int unchanged, with no map or status wrapping; what its values mean
        // is decided by the native code.
        return verify(token, passwd, challenge, signature, t_chk_sum, param);
    }

    /**
     * 加密明文
     */
    public static Map<String, String> rsunxEncrypt(String plain, String token, String passwd,
                                                   String t_chk_sum, String param)
            throws NullPointerException {
        if (token == null || passwd == null || plain == null || t_chk_sum == null || param == null)
            throw new NullPointerException("null pointer");
        Map<String, String> map = new HashMap<String, String>();
        String result = encrypt(plain, token, passwd, t_chk_sum, param);
        map.put("status", "1");
        map.put("cipher", result.toLowerCase());
        return map;
    }

    /**
     * 解密密文
     *
     * @param cipher     密文
     * @param prikey     交易私钥
     */
    public static Map<String, String> rsunxDecrypt(String cipher, String prikey)
            throws NullPointerException {
        // An empty cipher is rejected with the same NullPointerException as a null one.
        if (cipher == null || prikey == null || cipher.length() == 0)
            throw new NullPointerException("null pointer");
        Map<String, String> map = new HashMap<String, String>();
        String result = decrypt(cipher, prikey);
        map.put("status", "1");
        // Unlike the other wrappers' results, plain is stored without lowercasing.
        map.put("plain", result);
        // An empty native result counts as failure: status is overwritten with "500" and an error
        // entry is added, while plain stays the empty string.
        if (result.length() == 0) {
            map.put("status", "500");
            map.put("error","decrypt failed");
        }
        return map;
    }

    /**
     * Each native declaration below backs one public wrapper; their behavior comes from the
     * RSunKit library loaded in the static block.
     */
    private static native String challenge();

    private static native String init(String token, String passwd)
            throws NullPointerException;

    private static native String generate(String token, String passwd, String seed, String secret)
            throws NullPointerException;

    private static native String signature(String token, String passwd,
                                           String challenge, String t_chk_sum, String prikey, String param)
            throws NullPointerException;

    private static native int verify(String token, String passwd,
                                     String challenge, String signature, String t_chk_sum, String param)
            throws NullPointerException;

    private static native String encrypt(String plain, String token, String passwd,
                                         String t_chk_sum, String param)
            throws NullPointerException;

    private static native String decrypt(String cipher, String prikey)
            throws NullPointerException;

}
