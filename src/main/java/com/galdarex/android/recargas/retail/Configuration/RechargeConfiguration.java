/*
 * Defines the recharge status strings and, for seven of them, parallel arrays of hash ids, colors,
 * menu icons and status icons that share one position per status. index() turns a status string
 * into that position so callers can pick the matching color or icon, and convert() turns a status
 * into its Spanish display label. The arrays and the switch in index() must keep the same order,
 * so a new status has to be added to all of them together.
 */
package com.galdarex.android.recargas.retail.Configuration;

import com.galdarex.android.recargas.retail.R;

public class RechargeConfiguration {

    public static final String SENT_MESSAGE = "Recarga enviada al servidor satisfactoriamente";
    public static final String UNSENT_MESSAGE = "La recarga no pudo ser enviada";

    public static final String STATUS_UNSENT = "Unsent";
    public static final String STATUS_SENT = "Sent";
    public static final String STATUS_PROCESSING = "Processing";
    public static final String STATUS_AUDITING = "Auditing";
    public static final String STATUS_COMPLETED = "Completed";
    public static final String STATUS_FAILED = "Failed";
    public static final String STATUS_CANCELED = "Canceled";
    public static final String STATUS_CREATED = "Created";

    /**
     * Position here is the shared index for every parallel array; Created has no slot, so it has
     * no id, color or icon.
     */
    public static final String[] STATUSES = new String[]{
            STATUS_UNSENT,
            STATUS_SENT,
            STATUS_PROCESSING,
            STATUS_AUDITING,
            STATUS_COMPLETED,
            STATUS_FAILED,
            STATUS_CANCELED};

    /**
     * String.hashCode is fixed by the Java specification, so each id is stable across runs and
     * devices; for example, STATUS_IDS[4] is always the hash of "Completed".
     */
    public static final int[] STATUS_IDS = new int[]{
            STATUS_UNSENT.hashCode(),
            STATUS_SENT.hashCode(),
            STATUS_PROCESSING.hashCode(),
            STATUS_AUDITING.hashCode(),
            STATUS_COMPLETED.hashCode(),
            STATUS_FAILED.hashCode(),
            STATUS_CANCELED.hashCode()};

    /**
     * Entry i colors status i. For example, "Failed" is at index 5 and maps to red_700.
     */
    public static final int[] STATUS_COLORS = new int[]{
            R.color.black,
            R.color.orange_700,
            R.color.blue_700,
            R.color.yellow_700,
            R.color.green_700,
            R.color.red_700,
            R.color.grey_500};

    public static final int[] STATUS_MENU_ICONS = new int[]{
            R.drawable.ic_menu_unsent,
            R.drawable.ic_menu_sent,
            R.drawable.ic_menu_processing,
            R.drawable.ic_menu_auditing,
            R.drawable.ic_menu_completed,
            R.drawable.ic_menu_failed,
            R.drawable.ic_menu_canceled};

    public static final int[] STATUS_ICONS = new int[]{
            R.drawable.ic_status_unsent,
            R.drawable.ic_status_sent,
            R.drawable.ic_status_processing,
            R.drawable.ic_status_auditing,
            R.drawable.ic_status_completed,
            R.drawable.ic_status_failed,
            R.drawable.ic_status_canceled};

    /**
     * Returns the slot into the parallel arrays. For example, "Auditing" gives 3, which selects
     * yellow_700 and the auditing icons. Created and any unknown string give -1, which throws if
     * used as an array index. A null status throws NullPointerException, because a String switch
     * does not accept null.
     */
    public static int index(String status) {
        switch (status) {
            case STATUS_UNSENT:
                return 0;
            case STATUS_SENT:
                return 1;
            case STATUS_PROCESSING:
                return 2;
            case STATUS_AUDITING:
                return 3;
            case STATUS_COMPLETED:
                return 4;
            case STATUS_FAILED:
                return 5;
            case STATUS_CANCELED:
                return 6;
            default:
                return -1;
        }
    }

    /**
     * Covers all eight statuses, including Created, which index() rejects. Unknown strings return
     * null, and a null argument throws NullPointerException.
     */
    public static String convert(String status) {
        switch (status) {
            case STATUS_UNSENT:
                return "No Enviada";
            case STATUS_SENT:
                return "Enviada";
            case STATUS_PROCESSING:
                return "Procesando";
            case STATUS_AUDITING:
                return "Revisi\u00f3n";
            case STATUS_COMPLETED:
                return "Completada";
            case STATUS_FAILED:
                return "Fallida";
            case STATUS_CANCELED:
                return "Cancelada";
            case STATUS_CREATED:
                return "Creada";
            default:
                return null;
        }
    }
}
