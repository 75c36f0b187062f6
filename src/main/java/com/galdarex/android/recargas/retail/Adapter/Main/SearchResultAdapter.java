/*
 * Builds rows for phone search results, showing the phone, name, seller, message, amount, request
 * and processing times, and a status icon. The status colour and icon come from
 * RechargeConfiguration in the same way as the detail report rows.
 */
package com.galdarex.android.recargas.retail.Adapter.Main;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;

import com.galdarex.android.recargas.retail.Configuration.RechargeConfiguration;
import com.galdarex.android.recargas.retail.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class SearchResultAdapter extends ArrayAdapter<SearchResultItem> {

    public SearchResultAdapter(Context context, ArrayList<SearchResultItem> searchResultItems) {
        super(context, android.R.layout.simple_list_item_1, searchResultItems);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SearchResultItem searchResultItem = getItem(position);

        // Recycled rows already hold the search_phone_row layout, so only a new row is inflated.
        if (convertView == null)
            convertView = LayoutInflater.from(getContext())
                    .inflate(R.layout.search_phone_row, parent, false);

        ImageView statusImageView = convertView.findViewById(R.id.status_icon);
        TextView phoneTextView = convertView.findViewById(R.id.text_phone_number);
        TextView nameTextView = convertView.findViewById(R.id.text_client_name);
        TextView sellerTextView = convertView.findViewById(R.id.text_seller);
        TextView messageTextView = convertView.findViewById(R.id.text_message);
        TextView solicitedDateTextView = convertView.findViewById(R.id.text_solicited_date);
        TextView processedDateTextView = convertView.findViewById(R.id.text_processed_date);
        TextView mountTextView = convertView.findViewById(R.id.text_mount);

        // The date part follows the device locale while the time part is always English. Each
        // timestamp is shown as the two joined with ", ".
        SimpleDateFormat dateFormat = new SimpleDateFormat("E d MMM yyyy", Locale.getDefault());
        SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm a", Locale.ENGLISH);

        phoneTextView.setText(searchResultItem.getPhone());
        nameTextView.setText(searchResultItem.getName());
        sellerTextView.setText(searchResultItem.getSeller());
        messageTextView.setText(searchResultItem.getMessage());
        // As in the detail report, a mount of 10 shows "$10 (250.00 CUP)".
        mountTextView.setText(String.format(Locale.ENGLISH, "$%d (%d.00 CUP)", searchResultItem.getMount(), searchResultItem.getMount() * 25));
        solicitedDateTextView.setText(String.format("%s, %s", dateFormat.format(searchResultItem.getSolicitedDate()), timeFormat.format(searchResultItem.getSolicitedDate())));
        processedDateTextView.setText(String.format("%s, %s", dateFormat.format(searchResultItem.getProcessedDate()), timeFormat.format(searchResultItem.getProcessedDate())));

        // The status string maps to one index used for both the tint colour and the icon, so those
        // arrays must stay aligned.
        int status = RechargeConfiguration.index(searchResultItem.getState());
        @ColorRes int color = RechargeConfiguration.STATUS_COLORS[status];
        @ColorInt int wrappedColor = ContextCompat.getColor(getContext(), color);
        // SRC_IN paints the resolved colour over the icon's background shape, keeping that shape's
        // outline.
        statusImageView.getBackground().setColorFilter(wrappedColor, PorterDuff.Mode.SRC_IN);
        @DrawableRes int icon = RechargeConfiguration.STATUS_ICONS[status];
        statusImageView.setImageResource(icon);

        return convertView;
    }
}
