/*
 * Returns the fixed text "MENSAJE" for every id; the argument is ignored.
 */
package com.galdarex.android.recargas.retail.Configuration;

public class MessagesConfiguration {
    public static String getMessage(int id) {
        return "MENSAJE";
    }
}
