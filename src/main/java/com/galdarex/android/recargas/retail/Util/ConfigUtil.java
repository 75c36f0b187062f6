/*
 * Reads connection settings from the app's private preferences and shows a single-choice dialog
 * that changes the connection type. The stored value is an entry of pref_connection_values, while
 * the dialog lists pref_connection_titles. Both arrays must therefore keep the same order, so that
 * one index means the same option in each. When the context is a RechargeActivity, its field is
 * updated too, so the open screen uses the new choice without rereading preferences.
 */
package com.galdarex.android.recargas.retail.Util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import androidx.appcompat.app.AlertDialog;

import com.galdarex.android.recargas.retail.Activity.RechargeActivity;
import com.galdarex.android.recargas.retail.Configuration.DefaultConfiguration;
import com.galdarex.android.recargas.retail.R;

public class ConfigUtil {

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("MultiCuba", Context.MODE_PRIVATE);
    }

    /**
     * When nothing is stored yet, the email connection is the default.
     */
    public static String getConnection(SharedPreferences preferences) {
        return preferences.getString("connection_type", DefaultConfiguration.EMAIL_CONNECTION);
    }

    /**
     * Linear search with equals that returns -1 when nothing matches; array elements must be
     * non-null.
     */
    private static int indexOf(String[] array, String value) {
        for (int i = 0; i < array.length; ++i) {
            if (array[i].equals(value)) {
                return i;
            }
        }
        return -1;
    }

    public static void changeConnectionType(final Context context) {
        final SharedPreferences preferences = getPreferences(context);
        final String connectionType = getConnection(preferences);
        final String array[] = context.getResources().getStringArray(R.array.pref_connection_values);
        // If the stored value is not in the array, i is -1 and the dialog opens with no item
        // checked.
        int i = indexOf(array, connectionType);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.pref_title_connection)
                .setSingleChoiceItems(R.array.pref_connection_titles, i,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SharedPreferences.Editor editor = preferences.edit();
                                // which is the tapped row index, used on the values array to store
                                // the value matching that title.
                                editor.putString("connection_type", array[which]);
                                editor.apply();

                                if (context instanceof RechargeActivity) {
                                    ((RechargeActivity) context).connectionType = array[which];
                                }
                                dialog.dismiss();
                            }
                        });

        builder.show();
    }
}
