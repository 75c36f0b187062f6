/*
 * Fills a date header row in the detail report, showing the item's date as weekday, day, full
 * month and year in the device locale.
 */
package com.galdarex.android.recargas.retail.Adapter.DetailReport;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galdarex.android.recargas.retail.R;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class DateViewHolder extends RecyclerView.ViewHolder implements ViewHolderInterface {

    private TextView dateTextView;

    public DateViewHolder(View itemView) {
        super(itemView);
        dateTextView = itemView.findViewById(R.id.text_date);
    }

    @Override
    public void bind(ItemList item, Context context) {
        // The pattern puts the literal 'de' between day, month and year.
        SimpleDateFormat dateFormat = new SimpleDateFormat("E, d 'de' MMMM 'de' yyyy",Locale.getDefault());
        dateTextView.setText(dateFormat.format(item.getDate()));
    }
}
