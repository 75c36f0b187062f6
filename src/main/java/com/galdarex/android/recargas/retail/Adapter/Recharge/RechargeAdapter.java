/*
 * Feeds a RecyclerView from a list of Recharge objects that the adapter owns, drawing each as a
 * row with an initial badge, phone number, name, amount and a paid icon. The changeItem,
 * removeItem, removeAllItems and addItems methods change that list and then send the matching
 * notify call so the view redraws. The adapter calls back into RechargeActivity to save, to delete
 * through its DAO, to open the edit dialog and to update the total count. The total is refreshed
 * after a removal, a clear or a bulk add, but not after changeItem.
 */
package com.galdarex.android.recargas.retail.Adapter.Recharge;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galdarex.android.recargas.retail.Activity.RechargeActivity;
import com.galdarex.android.recargas.retail.Entity.Recharge;
import com.galdarex.android.recargas.retail.Fragment.Recharge.AddFragment;
import com.galdarex.android.recargas.retail.R;
import com.galdarex.android.recargas.retail.Util.ColorUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Adapter to RecyclerView
 */
public class RechargeAdapter extends RecyclerView.Adapter {

    /**
     * getRecharges returns this same list, so a caller that changes it directly must also notify
     * the adapter itself.
     */
    private ArrayList<Recharge> recharges;
    private RechargeActivity activity;

    public RechargeAdapter(RechargeActivity activity) {
        this.activity = activity;
        recharges = new ArrayList<>();
    }

    public ArrayList<Recharge> getRecharges() {
        return recharges;
    }

    /**
     * Holds the row's views, looked up once when the row is inflated, so binding does not search
     * the layout again.
     */
    private static class RechargeViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout rechargeLayout;
        TextView iconRecharge;
        TextView phoneTextView;
        TextView nameTextView;
        TextView mountTextView;
        ImageView payoutImageView;

        RechargeViewHolder(ViewGroup parent) {
            // attachToRoot is false because RecyclerView adds the row itself, while passing parent
            // still lets the row's layout params resolve.
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_recharge_row, parent, false));
            rechargeLayout = itemView.findViewById(R.id.recharge_layout);
            iconRecharge = itemView.findViewById(R.id.icon_recharge);
            phoneTextView = itemView.findViewById(R.id.text_phone_number);
            nameTextView = itemView.findViewById(R.id.text_client_name);
            mountTextView = itemView.findViewById(R.id.text_mount);
            payoutImageView = itemView.findViewById(R.id.image_payout);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RechargeViewHolder(parent);
    }

    /**
     * Sets the data to the view
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        RechargeViewHolder rechargeHolder = (RechargeViewHolder) holder;
        final Recharge recharge = recharges.get(position);
        // Background and visibility are reset on each bind, so a reused holder looks the same
        // whatever row it showed before.
        rechargeHolder.itemView.setBackgroundColor(Color.WHITE);
        rechargeHolder.rechargeLayout.setVisibility(View.VISIBLE);

        // Needs a non-empty name, because charAt(0) throws on an empty string.
        rechargeHolder.iconRecharge.setText(String.valueOf(recharge.getName().charAt(0)).toUpperCase());
        // The badge's background must be a GradientDrawable, or this cast throws
        // ClassCastException.
        ColorUtil.setColorToBackground(activity, recharge.getName(),
                (GradientDrawable) rechargeHolder.iconRecharge.getBackground());
        rechargeHolder.phoneTextView.setText(String.valueOf(recharge.getNumber()));
        rechargeHolder.nameTextView.setText(recharge.getName());
        // Converts at 25 to 1, so a mount of 10 shows as "$10 (250.00 CUP)"; Locale.ENGLISH keeps
        // the digits ASCII on any device locale.
        rechargeHolder.mountTextView.setText(String.format(Locale.ENGLISH, "$%d (%d.00 CUP)", recharge.getMount(),
                recharge.getMount() * 25));

        if (recharge.isPaid())
            rechargeHolder.payoutImageView.setImageResource(R.drawable.ic_monetization_on_green_24dp);
        else
            rechargeHolder.payoutImageView.setImageResource(R.drawable.ic_monetization_on_red_24dp);

        // A tap opens the form on this row, in its edit mode
        rechargeHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle arguments = new Bundle();
                // The position is read when the tap happens rather than captured at bind time,
                // because the row may have moved since; during a pending layout change it can be
                // NO_POSITION (-1).
                arguments.putInt("position", holder.getAdapterPosition());
                // The new fragment is stored on the activity's field before it is shown.
                activity.fragment = new AddFragment();
                activity.fragment.setArguments(arguments);
                activity.showDialog(activity.fragment);
            }
        });

        rechargeHolder.payoutImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is flipped on the shared object before saving, and flipped back if the
                // save throws.
                recharge.setPaid(!recharge.isPaid());
                try {
                    // insertRecharge receives the object with its flag already flipped, and the
                    // position is read at click time for the same reason as in the row tap.
                    activity.insertRecharge(holder.getAdapterPosition(), recharge);
                } catch (SQLException e) {
                    e.printStackTrace();
                    recharge.setPaid(!recharge.isPaid());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return recharges.size();
    }

    /**
     * Replaces the element in place and redraws only that row; position must lie in 0..size-1, or
     * set throws.
     */
    public void changeItem(int position, Recharge recharge) {
        recharges.set(position, recharge);
        notifyItemChanged(position);
    }

    Recharge getItem(int position) {
        return recharges.get(position);
    }

    /**
     * The database row is deleted first, so if delete throws, the list, the view and the total
     * stay unchanged.
     */
    void removeItem(int position) throws SQLException {
        activity.rechargeDao().delete(recharges.get(position));
        recharges.remove(position);
        notifyItemRemoved(position);
        activity.setTotal(recharges.size());
    }

    public void removeAllItems() {
        recharges.clear();
        // A full refresh is used because every row goes at once.
        notifyDataSetChanged();
        activity.setTotal(recharges.size());
    }

    public void addItems(List<Recharge> rechargesList) {
        // Appends to the current rows rather than replacing them, so removeAllItems must come
        // first if a fresh list is wanted.
        recharges.addAll(rechargesList);
        notifyDataSetChanged();
        activity.setTotal(recharges.size());
    }

}
