/*
 * Holds one row of the detail report, either a recharge or a date header. Which one is fixed by
 * the constructor used: it sets the type and fills only the matching field, leaving the other
 * null.
 */
package com.galdarex.android.recargas.retail.Adapter.DetailReport;

import com.galdarex.android.recargas.retail.Entity.Recharge;

import java.util.Date;

public class ItemList{

    public static final int TYPE_LOADING = 0;
    public static final int TYPE_DATE = 1;
    public static final int TYPE_RECHARGE = 2;

    private int type;

    public ItemList(Recharge recharge) {
        this.recharge = recharge;
        this.type = TYPE_RECHARGE;
    }

    private Recharge recharge;
    private Date date;

    public ItemList(Date date) {
        this.date = date;
        this.type = TYPE_DATE;
    }

    /**
     * Callers can switch on this to choose the row layout and which getter is filled.
     */
    public int getType() {
        return type;
    }

    public Recharge getRecharge() {
        return recharge;
    }

    public void setRecharge(Recharge recharge) {
        this.recharge = recharge;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }
}
