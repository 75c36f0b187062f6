/*
 * Fills one recharge row of the detail report from an ItemList of recharge type. It shows the
 * number, client name, amount, time and paid state. The status string picks a tint and an icon
 * from RechargeConfiguration's parallel arrays. bind takes the Context so colour resources can be
 * resolved.
 */
package com.galdarex.android.recargas.retail.Adapter.DetailReport;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.galdarex.android.recargas.retail.Configuration.RechargeConfiguration;
import com.galdarex.android.recargas.retail.R;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class RechargeViewHolder extends RecyclerView.ViewHolder implements ViewHolderInterface {
    /**
     * This field hides the inherited itemView and holds only the inner recharge_layout view, not
     * the whole row.
     */
    public View itemView;
    private ImageView statusImageView;
    public ImageView payoutImageView;
    private TextView phoneTextView, nameTextView, mountTextView, dateTextView;

    public RechargeViewHolder(final View itemView) {
        super(itemView);

        this.itemView = itemView.findViewById(R.id.recharge_layout);
        statusImageView = itemView.findViewById(R.id.status_icon);
        phoneTextView = itemView.findViewById(R.id.text_phone_number);
        nameTextView = itemView.findViewById(R.id.text_client_name);
        mountTextView = itemView.findViewById(R.id.text_mount);
        dateTextView = itemView.findViewById(R.id.text_date);
        payoutImageView = itemView.findViewById(R.id.image_payout);
    }

    @Override
    public void bind(ItemList item, Context context) {
        // item.getRecharge() must be non-null, so bind needs an ItemList built from a Recharge.
        phoneTextView.setText(String.valueOf(item.getRecharge().getNumber()));
        nameTextView.setText(item.getRecharge().getName());
        // For a mount of 10 this shows "$10 (250.00 CUP)", the second number being mount times 25
        // with a fixed ".00".
        mountTextView.setText(String.format(Locale.ENGLISH, "$%d (%d.00 CUP)", item.getRecharge().getMount(), item.getRecharge().getMount() * 25));
        setBackgroundDrawable(item.getRecharge().getStatus(), context);

        // Uses a 12-hour clock with AM/PM in English, regardless of the device locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
        dateTextView.setText(dateFormat.format(item.getRecharge().getDate()));

        // The payout icon is green when the recharge is paid and red otherwise.
        @DrawableRes int paidCondition = item.getRecharge().isPaid()
                ? R.drawable.ic_monetization_on_green_24dp
                : R.drawable.ic_monetization_on_red_24dp;

        payoutImageView.setImageResource(paidCondition);
    }

    /**
     * The index from RechargeConfiguration.index is used for both STATUS_COLORS and STATUS_ICONS,
     * so the two arrays must share the same order. The colour resource is resolved through the
     * Context and applied as an SRC_IN tint to the icon's background drawable.
     */
    private void setBackgroundDrawable(String rechargeState, Context context) {
        int status = RechargeConfiguration.index(rechargeState);
        @ColorRes int color = RechargeConfiguration.STATUS_COLORS[status];
        @ColorInt int wrappedColor = ContextCompat.getColor(context, color);
        statusImageView.getBackground().setColorFilter(wrappedColor, PorterDuff.Mode.SRC_IN);
        @DrawableRes int icon = RechargeConfiguration.STATUS_ICONS[status];
        statusImageView.setImageResource(icon);
    }
}
