/*
 * String keys for fields exchanged with the server. Several values differ from their constant
 * names: STATUS is "state", MESSAGE is "mensaje", ENCRYPTION_KEY is "text" and UPDATE is
 * "need_update". Code should therefore always use these constants rather than guessing literals.
 */
package com.galdarex.android.recargas.retail.Configuration;

public class ServerParams {
    public static final String ID = "id";
    public static final String STATUS = "state";
    public static final String MESSAGE = "mensaje";
    public static final String RECHARGES = "recharges";
    public static final String COUNT_RECHARGE = "count_recharge";
    public static final String UPDATE = "need_update";

    public static final String USER = "user";
    public static final String CLIENT = "client";
    public static final String NUMBER = "number";
    public static final String AMOUNT = "amount";
    public static final String URL_SERVER = "url_server";
    /**
     * Differs from PhoneParams.ENCRYPTION_KEY ("encryption_key"), so the server field name and the
     * stored key name are not interchangeable.
     */
    public static final String ENCRYPTION_KEY = "text";
    public static final String HIJOS = "hijos";
    public static final String MAIL = "mail";

    public static final String CREDIT = "credit";

    /**
     * These strings are identical to the PhoneParams rate keys, so a rate read under one key can
     * be stored under the same text.
     */
    public static final String RATE_10 = "rate_10";
    public static final String RATE_15 = "rate_15";
    public static final String RATE_20 = "rate_20";
    public static final String RATE_30 = "rate_30";
    public static final String RATE_40 = "rate_40";
    public static final String RATE_50 = "rate_50";

    public static final String RESUMEN = "resumen";
}
