/*
 * Builds a random 32-character hex identifier from a UUID with its hyphens removed.
 */
package com.galdarex.android.recargas.retail.Util;

import java.util.UUID;

public class PhoneUtil {

    public static String getEmeiCode() {
        return UUID.randomUUID().toString().replaceAll("-", "").trim();
    }
}
