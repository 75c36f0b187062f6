package com.galdarex.android.recargas.retail.Adapter.DetailReport;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The row shown at the end of the report while a page loads; it has no data to bind.
 */
public class LoadingViewHolder extends RecyclerView.ViewHolder implements ViewHolderInterface {

    public LoadingViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void bind(ItemList item, Context context) {
    }
}
