/*
 * Shows toasts and alert dialogs. Every showAlertDialog overload goes through getAlertDialog,
 * which adds an Aceptar button and picks an icon from one of three codes.
 */
package com.galdarex.android.recargas.retail.Util;

import android.content.Context;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.galdarex.android.recargas.retail.R;

public class NotifyUtil {

    /**
     * Codes for the icon argument of getAlertDialog; the two shorter overloads pass 0, which
     * matches none of them, so their dialogs have no icon.
     */
    public static final int ICON_ERROR = 1;
    public static final int ICON_SUCCESS = 2;
    public static final int ICON_WARNING = 3;

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * A dialog with one neutral button that closes it; callers may rewire BUTTON_NEUTRAL once it
     * shows. The icon is ICON_ERROR, ICON_SUCCESS or ICON_WARNING; any other value shows none.
     */
    public static AlertDialog getAlertDialog(Context context, String title, String message, int icon) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setNeutralButton("Aceptar", null);

        switch (icon) {
            case ICON_ERROR:
                builder.setIcon(R.drawable.ic_cancel_red_24dp);
                break;
            case ICON_SUCCESS:
                builder.setIcon(R.drawable.ic_check_circle_green_24dp);
                break;
            case ICON_WARNING:
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                break;
        }
        return builder.create();
    }

    public static void showAlertDialog(Context context, String title, String message, int icon) {
        getAlertDialog(context, title, message, icon).show();
    }

    public static void showAlertDialog(Context context, String message) {
        showAlertDialog(context, null, message, 0);
    }

    /**
     * Mind the argument order: message comes first and title second, the reverse of the
     * four-argument overload.
     */
    public static void showAlertDialog(Context context, String message, String title) {
        showAlertDialog(context, title, message, 0);
    }
}
