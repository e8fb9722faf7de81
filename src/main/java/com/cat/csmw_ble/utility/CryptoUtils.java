/*
 * Static helper that turns a key and plaintext into AES ciphertext, rethrowing every failure as
 * CryptoException.
 */
package com.cat.csmw_ble.utility;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128 on a single 16-byte block (ECB, no padding).
 */
public class CryptoUtils {
    private static final String ALGORITHM = "AES";
    private static final String TRANSFORMATION = "AES/ECB/NoPadding";

    public static byte[] encrypt(byte[] key, byte[] inputBytes) throws CryptoException {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, ALGORITHM));
            // With NoPadding the input must be whole 16-byte blocks: 16 bytes in give 16 out,
            // while 15 bytes fail and surface as CryptoException.
            return cipher.doFinal(inputBytes);
        } catch (Exception ex) {
            throw new CryptoException("Error encrypting data", ex);
        }
    }
}
