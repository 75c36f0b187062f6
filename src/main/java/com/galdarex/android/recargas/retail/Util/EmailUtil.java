package com.galdarex.android.recargas.retail.Util;

public class EmailUtil {

    /**
     * Without "@", indexOf is -1 and the whole string comes back: "host" gives "host".
     */
    public static String extractServerFromEmail(String email) {
        //Get the server part from the email
        int index = email.indexOf("@");
        return email.substring(index + 1, email.length());
    }
}
