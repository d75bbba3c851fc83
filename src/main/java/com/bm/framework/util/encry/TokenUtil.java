/*
 * Issues and checks time-limited tokens that bind an identification string to its issue time.
 * getToken joins the identification and current millis with '|', scrambles the bytes with
 * xorEncode under the salt key, then AES-encrypts under the type key. verifyToken and
 * getIdentification undo those two steps in reverse order and split the text back apart. Checking
 * must use the same two TokenType values as issuing, or decoding yields garbage and the check
 * fails. Exceptions are caught and logged, and the method returns null or false instead.
 */
package com.bm.framework.util.encry;

import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TokenUtil {

    private final static Logger logger = LoggerFactory.getLogger(TokenUtil.class);
    /**
     * token有效期2小时
     */
    public static final long VALIDTIME_2H = 1000 * 3600 * 2;
    /**
     * 14 days in ms is 1,209,600,000, which still fits in int arithmetic before widening to long.
     */
    public static final long VALIDTIME_14D = 1000 * 3600 * 24 * 14;

    /**
     * 获取token
     */
    public static String getToken(TokenType tokenType, String identification, TokenType salt) {
        try {
            // A null identification throws here, inside the try, so getToken returns null.
            StringBuffer ticket = new StringBuffer(identification);
            ticket.append("|" + System.currentTimeMillis());
            // ISO-8859-1 maps each byte to one char and back, so the arbitrary XOR output survives
            // the String step into AES unchanged.
            String ciphertext = new String(TokenUtil.xorEncode(ticket.toString().getBytes(), salt.getSecretKey()), StandardCharsets.ISO_8859_1);
            return AESUtil.encrypt(ciphertext, tokenType.getSecretKey());
        } catch (Exception e) {
            logger.error("token获取异常,identification:" + identification, e);
        }
        return null;
    }

    /**
     * 验证token
     */
    public static boolean verifyToken(TokenType tokenType, String identification, String token, long validTime,
            TokenType salt) {
        try {

            String decToken = AESUtil.decrypt(token, tokenType.getSecretKey());
            long now = System.currentTimeMillis();
            String ciphertext = new String(xorEncode(decToken.getBytes(StandardCharsets.ISO_8859_1), salt.getSecretKey()));

            // '|' is a regex metacharacter, so it is wrapped in a character class; an
            // identification containing '|' splits into more than two parts and is rejected.
            String items[] = ciphertext.split("[|]");
            if (items.length != 2) {
                return false;
            }
            if (!items[0].equals(identification)) {
                return false;
            }
            // Valid only while now < issue + validTime; e.g. a token issued at 1,000 with the
            // 7,200,000 ms default is rejected from 7,201,000 on.
            if ((now - (Long.parseLong(items[1]) + validTime)) >= 0) {
                return false;
            }
            return true;

        } catch (Exception e) {
            logger.error("token验证异常,identification:" + identification, e);
            // AES failures and a non-numeric time part both end here as a failed check.
            return false;
        }

    }

    /**
     * 验证token,默认有效期2小时
     */
    public static boolean verifyToken(TokenType tokenType, String identification, String token, TokenType salt) {
        // Uses the 2-hour window, 7,200,000 ms.
        return verifyToken(tokenType, identification, token, VALIDTIME_2H, salt);
    }

    /**
     * 根据加密的token返回原身份信息
     * 
     * @param tokenType
     *            加密枚举
     * @param token
     *            加密的信息
     * @param validTime
     *            token有效期
     * @return 原身份信息
     */
    public static String getIdentification(TokenType tokenType, String token, long validTime, TokenType salt) {

        try {
            String decToken = AESUtil.decrypt(token, tokenType.getSecretKey());
            String ciphertext = new String(xorEncode(decToken.getBytes(StandardCharsets.ISO_8859_1), salt.getSecretKey()));
            String items[] = ciphertext.split("[|]");
            long now = System.currentTimeMillis();
            if (items.length != 2) {
                return null;
            }
            // Unlike verifyToken, a token exactly validTime old is still accepted here.
            if ((now - Long.parseLong(items[1])) > validTime) {
                return null;
            } else {
                return items[0];

            }
        } catch (Exception e) {
            logger.error("token验证异常", e);
            return null;
        }

    }

    /**
     * Builds a keystream from the key with RC4-style swaps over a 256-byte table and XORs it into
     * data. The stream depends only on the key and the position, so applying it twice with the
     * same key restores the input.
     */
    public static byte[] xorEncode(byte[] data, String key) {
        byte[] keyBytes = new byte[256];
        // The key must be at most 256 bytes or this throws; table entries past the key length stay
        // zero.
        for (int i = 0; i < key.getBytes().length; i++)
            keyBytes[i] = key.getBytes()[i % key.getBytes().length];
        byte[] encodeBytes = new byte[data.length];

        int j = 0;
        int k = 0;
        for (int i = 0; i < encodeBytes.length; i++) {
            // Masking with 0xFF keeps k and j as table indexes 0 to 255 and turns negative signed
            // bytes into their unsigned sums.
            k = (k + 1) & 0xFF;
            j = (j + keyBytes[k]) & 0xFF;
            int m = keyBytes[k];
            keyBytes[k] = keyBytes[j];
            keyBytes[j] = (byte) m;
            int n = (keyBytes[k] + keyBytes[j]) & 0xFF;
            encodeBytes[i] = (byte) (data[i] ^ keyBytes[n]);
        }
        return encodeBytes;
    }

    /**
     * Round-trip demo: issues a token, verifies it, then recovers the identification.
     */
    public static void main(String[] args) {
        String token = TokenUtil.getToken(TokenType.ENTRY, "sampleuser", TokenType.ENTRY_SALT);
        System.out.println(token);
        boolean result = TokenUtil.verifyToken(TokenType.ENTRY, "sampleuser", token, TokenUtil.VALIDTIME_2H, TokenType.ENTRY_SALT);
        System.out.println(result);
        String origin = TokenUtil.getIdentification(TokenType.ENTRY, token, TokenUtil.VALIDTIME_2H, TokenType.ENTRY_SALT);
        System.out.println(origin);
    }

}
