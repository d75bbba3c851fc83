/*
 * Pairs each token purpose with the key string TokenUtil passes to AES encryption or to xorEncode
 * as salt.
 */
package com.bm.framework.util.encry;

public enum TokenType {
    ENTRY("CHANGE_ME_KEY_16"), ENTRY_SALT("CHANGE_ME_SALT");
    private String secretKey;

    private TokenType(String secretKey) {
        this.secretKey = secretKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

}
