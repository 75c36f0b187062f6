/*
 * Independent static helpers that build mail subjects and a JSON inscription body and take the
 * user part of an address. They also draw random digit codes and UUIDs, rearrange a key string and
 * compute an HMAC-SHA256 hex digest. None of them keeps state, so they can be called in any order.
 */
package com.galdarex.android.recargas.retail.Util;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class StringUtil {

    public static String getSubjectInscription(String imei) {
        return "inscription:" + imei;
    }

    public static String getBodyInscription(String code) throws JSONException {
        JSONObject body = new JSONObject();
        body.put("code", code);
        // The version sent with every inscription body is fixed in code.
        body.put("version", "3.4");
        return body.toString();
    }

    public static String getSubjectRecharge(String imei) {
        return "recharge:" + imei;
    }

    public static String getSubjectUpdateTree(String imei) {
        return "update_tree:" + imei;
    }

    /**
     * Returns the text before the first '@'. An address without '@' comes back whole, and one
     * starting with '@' gives an empty string.
     */
    public static String getUser(String email) {
        return email.split("@")[0];
    }

    /**
     * Draws count digits from SecureRandom. For example, count 6 gives a six-digit string that may
     * start with 0, and count 0 gives an empty string.
     */
    public static String generateInscriptionCode(int count) {
        final String chars = "1234567890";

        StringBuilder builder = new StringBuilder();
        Random rnd = new SecureRandom();
        for (int i = 0; i < count; i++) {
            builder.append(chars.charAt(rnd.nextInt(chars.length())));
        }

        return builder.toString();
    }

    public static String generateUUID() {
        return UUID.randomUUID().toString();
    }

    /**
     * Reverses each half separately: "abcdef" has mid 3 and gives "cba" + "fed" = "cbafed". For
     * odd lengths the second half is longer, so "abcde" gives "ba" + "edc".
     */
    public static String getKeyForInternet(String key) {
        int mid = key.length() / 2;
        String part1 = key.substring(0, mid);
        String part2 = key.substring(mid, key.length());
        return new StringBuilder(part1).reverse().toString() + new StringBuilder(part2).reverse().toString();
    }

    public static String hmacSHA256(String key, String message) throws NoSuchAlgorithmException, InvalidKeyException, UnsupportedEncodingException {
        Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
        SecretKeySpec secret_key = new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA256");
        sha256_HMAC.init(secret_key);
        // The key is encoded as UTF-8 but the message as ASCII, so characters outside ASCII in the
        // message are replaced before signing.
        byte[] bytes = sha256_HMAC.doFinal(message.getBytes("ASCII"));
        StringBuilder sb = new StringBuilder();
        for(byte b : bytes) {
            // Masking with 0xFF keeps negative bytes from turning into sign-extended "ffffff.."
            // strings. With the padding, the result is 64 lowercase hex characters.
            String hex = Integer.toHexString(b & 0xFF);
            if (hex.length() == 1) {
                // pad single-digit hex values with a leading zero
                sb.append('0');
            }
            sb.append(hex);
        }
        return sb.toString();
    }
}
