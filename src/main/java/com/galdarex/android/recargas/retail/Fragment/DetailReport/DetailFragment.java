/*
 * Shows one recharge in a bottom sheet. onCreate loads it by id through the host activity's
 * database helper, and onCreateView fills a colored status banner and a card of detail rows. The
 * id reaches the fragment through the arguments that newInstance sets. The host must be a
 * DetailReportActivity, because onCreate casts to it to reach the helper. The status label, color
 * and icon all come from RechargeConfiguration.
 */
package com.galdarex.android.recargas.retail.Fragment.DetailReport;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.galdarex.android.recargas.retail.Activity.DetailReportActivity;
import com.galdarex.android.recargas.retail.Configuration.RechargeConfiguration;
import com.galdarex.android.recargas.retail.Entity.Recharge;
import com.galdarex.android.recargas.retail.R;
import com.galdarex.android.recargas.retail.Util.ErrorUtil;
import com.galdarex.android.recargas.retail.Util.NotifyUtil;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class DetailFragment extends BottomSheetDialogFragment {

    private static final String ARG_RECHARGE_ID = "recharge_id";
    private Recharge recharge;
    private DetailReportActivity activity;

    /**
     * Create instances through this factory, since onCreate reads the id from the arguments, which
     * the plain constructor leaves unset.
     */
    public static DetailFragment newInstance(int id) {
        DetailFragment detailFragment = new DetailFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_RECHARGE_ID, id);
        detailFragment.setArguments(bundle);
        return detailFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (DetailReportActivity) getActivity();
        int rechargeId = getArguments().getInt(ARG_RECHARGE_ID);
        try {
            // queryForId returns null when no row has this id. On a SQLException the toast is the
            // only handling, and recharge stays null.
            recharge = activity.getHelper().getRechargeDao().queryForId(rechargeId);
        } catch (SQLException e) {
            NotifyUtil.showToast(activity, ErrorUtil.getMessage(e));
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_detail_recharge, container, false);

        TextView status = view.findViewById(R.id.text_status);
        TextView message = view.findViewById(R.id.text_message);
        ImageView statusIcon = view.findViewById(R.id.status_icon);
        View messageLayout = view.findViewById(R.id.message_layout);
        LinearLayout detailsCardView = view.findViewById(R.id.card_details);

        status.setText(RechargeConfiguration.convert(recharge.getStatus()));
        message.setText(recharge.getMessage());
        // One index picks both the color and the icon, so STATUS_COLORS and STATUS_ICONS must
        // match entry for entry. mutate gives this view its own drawable, so recoloring does not
        // affect other views sharing it.
        int index = RechargeConfiguration.index(recharge.getStatus());
        ((ColorDrawable) messageLayout.getBackground().mutate()).setColor(ContextCompat.getColor(getContext(), RechargeConfiguration.STATUS_COLORS[index]));
        statusIcon.setImageResource(RechargeConfiguration.STATUS_ICONS[index]);
        addDetails(detailsCardView);

        return view;
    }

    private void addDetails(LinearLayout detailsCardView) {
        // These three arrays run in parallel: entry i gives a row's field key, label and icon, so
        // a new row needs an entry in each array.
        String[] detailsField = new String[]{"name", "number", "date", "mount"};
        String[] detailsLabel = new String[]{"Nombre", "Número", "Fecha", "Monto"};
        int[] detailsIcon = new int[]{R.drawable.ic_person_black_24dp, R.drawable.ic_phone_black_24dp, R.drawable.ic_menu_custom_range, R.drawable.ic_attach_money_black_24dp};

        LayoutInflater layoutInflater = activity.getLayoutInflater();
        // Formats the day, abbreviated month and year joined by 'de', then 12-hour time with an
        // AM/PM marker, in the device locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat("d 'de' MMM 'de' yyyy hh:mm a", Locale.getDefault());

        for (int i = 0; i < detailsField.length; i++) {
            // Inflated with no parent, so the row's root layout params are dropped and addView
            // gives it the card's defaults.
            View detailView = layoutInflater.inflate(R.layout.card_recharge_row, null);
            ImageView icon = detailView.findViewById(R.id.detail_icon);
            TextView detailText = detailView.findViewById(R.id.text_detail_value);
            TextView titleText = detailView.findViewById(R.id.text_detail_label);

            titleText.setText(detailsLabel[i]);
            icon.setImageResource(detailsIcon[i]);

            switch (detailsField[i]) {
                case "name":
                    detailText.setText(recharge.getName());
                    break;
                case "number":
                    // Converted to text because setText with an int would look the value up as a
                    // string resource id.
                    detailText.setText(String.valueOf(recharge.getNumber()));
                    break;
                case "date":
                    detailText.setText(dateFormat.format(recharge.getDate()));
                    break;
                // For example, a mount of 10 shows as $10 (250.00 CUP).
                case "mount":
                    // Amount in USD and its CUP equivalent at 25 CUP per dollar
                    detailText.setText(String.format(Locale.ENGLISH, "$%d (%d.00 CUP)", recharge.getMount(), recharge.getMount() * 25));
                    // Only the final row hides its divider, and the check sits here because mount
                    // is the last field.
                    if (i == detailsField.length - 1) detailView.findViewById(R.id.divider).setVisibility(View.GONE);
                    break;
            }
            detailsCardView.addView(detailView);
        }
    }
}
