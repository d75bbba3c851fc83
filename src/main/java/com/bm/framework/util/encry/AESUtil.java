/*
 * Symmetric AES encryption of UTF-8 text with a key taken from the bytes of a string; the
 * ciphertext is written and read as URL-safe Base64.
 */
package com.bm.framework.util.encry;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * AES加解密,密钥为16字节字符串,密文为URL安全的base64
 */
public abstract class AESUtil {

    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    public static String encrypt(String text, String key) throws Exception {
        return Base64.encodeBase64URLSafeString(cipher(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    public static String decrypt(String text, String key) throws Exception {
        // Reverses encrypt step by step: Base64 decode, then the cipher, then UTF-8 decoding.
        return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decodeBase64(text)), StandardCharsets.UTF_8);
    }

    private static Cipher cipher(int mode, String key) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // The key's UTF-8 bytes are used directly as the AES key, so they must be 16, 24 or 32
        // bytes long, or init fails.
        cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
        return cipher;
    }
}
