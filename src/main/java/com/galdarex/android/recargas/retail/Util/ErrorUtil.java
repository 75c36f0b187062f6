/*
 * Maps exceptions to fixed Spanish messages and HTTP status codes to string resource ids, with a
 * generic fallback for anything not listed.
 */
package com.galdarex.android.recargas.retail.Util;

import com.galdarex.android.recargas.retail.R;
import com.sun.mail.util.MailConnectException;

import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.sql.SQLException;

import javax.mail.AuthenticationFailedException;
import javax.mail.MessagingException;

public class ErrorUtil {

    public static String getMessage(Exception ex) {
        // Order matters: AuthenticationFailedException and MailConnectException both extend
        // MessagingException. They must be tested before it, or they would get the generic
        // messaging text.
        if (ex instanceof SQLException) {
            return "Error con la base de datos.";
        } else if (ex instanceof AuthenticationFailedException) {
            return "Correo o contraseña no válidos";
        } else if (ex instanceof MailConnectException) {
            return "No se pudo conectar, tiempo de espera agotado";
        } else if (ex instanceof MessagingException) {
            return "Error intentando conectar";
        }  else if (ex instanceof ConnectException) {
            return "Error al intentar conectarse con el servidor";
        } else  {
            return "Se ha producido un error en el sistema.";
        }
    }

    /**
     * Only 500 and 406 have their own resources. Any other code, including 200, gets the generic
     * sending error.
     */
    public static int getInternetError(int statusCode) {
        switch (statusCode) {
            case HttpURLConnection.HTTP_INTERNAL_ERROR:
                return R.string.error_500;
            case HttpURLConnection.HTTP_NOT_ACCEPTABLE:
                return R.string.error_406;
        }
        return R.string.error_internet_sending;
    }
}
