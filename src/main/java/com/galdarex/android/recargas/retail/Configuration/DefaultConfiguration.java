/*
 * Compile-time defaults for the recharge client: offered amounts, list sizes, a base URL, a key, a
 * wait time, a minimum credit, behaviour flags, connection-type labels and network timeouts. Some
 * fields are not final, so other code may reassign them at runtime.
 */
package com.galdarex.android.recargas.retail.Configuration;

public class DefaultConfiguration {

    //Default Send Configuration
    public static final int[] MOUNTS = new int[]{10, 15, 20, 25, 30, 35, 40, 45, 50};
    /**
     * Stored as text, unlike the int amounts in MOUNTS; "20" matches MOUNTS[2].
     */
    public static final String DEFAULT_MOUNT = "20";
    public static final boolean DEFAULT_PAID_OPTION = false;

    public static final int DEFAULT_RECHARGES_PER_LIST = 20;
    public static final String DEFAULT_URL_BASE = "https://retail.example";
    public static final String DEFAULT_ENCRYPTION_KEY = "CHANGE_ME_KEY_16";
    public static int TIME_WAITING = 20;
    public static final int PHONE_PER_LIST = 10;

    public static String DEFAULT_USER_MIN_CREDIT = "100";

    public static final int[] PROMOTION_VALUES = new int[]{20};

    public static boolean DEFAULT_UPDATE_IN_BACKGROUND = true;

    public static boolean DEFAULT_CONFIRM_SEND = true;

    public static String INTERNET_CONNECTION = "internet";
    public static String EMAIL_CONNECTION = "email";

    public static int CONNECTTIMEOUT = 10000;               //10 seconds
    public static int READINFOTIMEOUT = 25000;              //25 seconds
}
