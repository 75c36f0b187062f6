/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, carrying the ciphertext
 * as Base64 text. Both methods derive the same 16-byte key from the password and pass those same
 * bytes as the IV, so decrypt reverses encrypt only when it is given the same password.
 */
package com.galdarex.android.recargas.retail.Cypher;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CypherNet implements CypherTool {
    @Override
    public String decrypt(String s, String key) {
        try {
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");

            // The key is the UTF-8 password cut or zero-padded to 16 bytes, so AES-128 is used
            // either way. For example, a 20-byte password keeps its first 16 bytes, and a 5-byte
            // one gains 11 zero bytes.
            byte[] keyBytes = new byte[16];
            byte[] b = key.getBytes("UTF-8");
            int len = b.length;

            if (len > keyBytes.length) {
                len = keyBytes.length;
            }

            System.arraycopy(b, 0, keyBytes, 0, len);
            SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");

            c.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(keyBytes));

            byte[] decodedValue = Base64.decode(s, Base64.DEFAULT);
            byte[] decryptedVal = c.doFinal(decodedValue);

            return new String(decryptedVal, "UTF-8");
        } catch (Exception e) {
            // Any failure here returns null, such as malformed Base64 or a padding mismatch,
            // whereas encrypt returns an empty string.
            return null;
        }
    }

    @Override
    public String encrypt(String s, String key) {
        try {
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");

            byte[] keyBytes = new byte[16];
            byte[] b = key.getBytes("UTF-8");
            int len = b.length;

            if (len > keyBytes.length) {
                len = keyBytes.length;
            }
            System.arraycopy(b, 0, keyBytes, 0, len);
            SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");

            IvParameterSpec ivSpec = new IvParameterSpec(keyBytes);
            c.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);

            byte[] plainText = s.getBytes("UTF-8");
            byte[] enc = c.doFinal(plainText);

            return Base64.encodeToString(enc, Base64.DEFAULT);
        } catch (Exception e) {
            return "";
        }
    }

}
