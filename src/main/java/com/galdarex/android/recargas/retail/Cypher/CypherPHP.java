/*
 * Encrypts strings with AES-CBC and a random IV, then authenticates them with HMAC-SHA256,
 * emitting IV, tag and ciphertext as one Base64 block that decrypt splits back apart. Both methods
 * build the HMAC key the same way: the IV followed by the secret, in a 32-byte buffer. The secret
 * must be exactly 16 bytes, because AES takes it directly as the key and the buffer has room for
 * only 16 bytes after the IV. Failures print the exception and yield an empty string from encrypt
 * or null from decrypt.
 */
package com.galdarex.android.recargas.retail.Cypher;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CypherPHP implements CypherTool {

    @Override
    public String encrypt(String str, String secret_key) {
        try {
            // A fresh IV on each call makes equal inputs encrypt to different outputs. The IV
            // travels as the first 16 bytes of the output.
            SecureRandom random = new SecureRandom();
            byte bytes[] = new byte[16];
            random.nextBytes(bytes);
            IvParameterSpec iv = new IvParameterSpec(bytes);
            SecretKeySpec skeySpec = new SecretKeySpec(secret_key.getBytes("UTF-8"), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
            byte[] data = cipher.doFinal(str.getBytes());
            ByteBuffer macKey = ByteBuffer.allocate(32);
            macKey.put(iv.getIV());
            macKey.put(secret_key.getBytes("UTF-8"));
            byte[] dk = macKey.array();
            String algoritmo = "HmacSHA256";
            SecretKeySpec secretKeySpec = new SecretKeySpec(dk, algoritmo);
            Mac mac = Mac.getInstance(algoritmo);
            mac.init(secretKeySpec);
            // The tag covers both the IV and the ciphertext, so a change to either one fails
            // decrypt's check.
            mac.update(iv.getIV());
            mac.update(data);
            byte[] mm = mac.doFinal();

            // Output: IV, HMAC and ciphertext, Base64-encoded together as decrypt reads them
            return Base64.encodeToString(ByteBuffer.allocate(iv.getIV().length + mm.length + data.length)
                    .put(iv.getIV()).put(mm).put(data).array(), Base64.DEFAULT);

        } catch (Exception e) {
            System.out.println(e.toString());
        }
        return "";
    }

    @Override
    public String decrypt(String str, String secret_key) {
        byte[] resul = null;
        try {
            // Decoded input shorter than 48 bytes (16 for the IV plus 32 for the tag) underflows
            // these reads and ends in null.
            ByteBuffer bytes = ByteBuffer.wrap(Base64.decode(str, Base64.DEFAULT));
            byte[] iv = new byte[16];
            bytes.get(iv);
            byte[] receivedMac = new byte[32];
            bytes.get(receivedMac);
            byte[] cipherText = new byte[bytes.remaining()];
            bytes.get(cipherText);

            ByteBuffer macKey = ByteBuffer.allocate(32);
            macKey.put(iv);
            macKey.put(secret_key.getBytes());
            byte[] dk = macKey.array();
            String algoritmo = "HmacSHA256";
            SecretKeySpec secretKeySpec = new SecretKeySpec(dk, algoritmo);
            Mac mac = Mac.getInstance(algoritmo);
            mac.init(secretKeySpec);
            mac.update(iv);
            mac.update(cipherText);
            byte[] mm = mac.doFinal();
            // A tag mismatch throws before any decryption is attempted, and the catch below turns
            // it into a null result.
            if (!MessageDigest.isEqual(mm, receivedMac)) throw new SecurityException("El mensaje no es autentico");
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            SecretKeySpec skeySpec = new SecretKeySpec(secret_key.getBytes(), "AES");
            c.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(iv));
            resul = c.doFinal(cipherText);
        } catch (Exception e) {
            System.out.println(e.toString());
        }
        if (resul == null) {
            return null;
        }
        return new String(resul);
    }


}
