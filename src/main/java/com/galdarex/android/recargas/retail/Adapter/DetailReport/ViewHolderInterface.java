/*
 * Lets each detail-report holder fill its views from an ItemList.
 */
package com.galdarex.android.recargas.retail.Adapter.DetailReport;

import android.content.Context;

public interface ViewHolderInterface {
    void bind(ItemList item, Context context);
}
