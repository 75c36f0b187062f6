/*
 * Bottom sheet showing one user's details, looked up by the id passed through newInstance.
 * onCreate loads the User from the hosting UserActivity's DAO. onCreateView closes the sheet when
 * no user was found; otherwise it shows the name and fills the card with one inflated row per
 * detail.
 */
package com.galdarex.android.recargas.retail.Fragment.User;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galdarex.android.recargas.retail.Activity.UserActivity;
import com.galdarex.android.recargas.retail.Entity.User;
import com.galdarex.android.recargas.retail.R;
import com.galdarex.android.recargas.retail.Util.ErrorUtil;
import com.galdarex.android.recargas.retail.Util.NotifyUtil;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.sql.SQLException;

public class DetailUserFragment extends BottomSheetDialogFragment {

    private static final String ARG_USER_ID = "user_id";
    private User user;
    private UserActivity activity;

    /**
     * Use this factory so the id is stored in the arguments that onCreate reads; a fragment
     * created another way has no arguments.
     */
    public static DetailUserFragment newInstance(String userId) {
        DetailUserFragment fragment = new DetailUserFragment();
        Bundle args = new Bundle();
        args.putString(ARG_USER_ID, userId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (UserActivity) getActivity();
        String userId = getArguments().getString(ARG_USER_ID);
        try {
            user = activity.getHelper().getUserDao().queryForId(userId);
        } catch (SQLException e) {
            // A lookup failure is reported as a toast, and the sheet closes without a user.
            NotifyUtil.showToast(activity, ErrorUtil.getMessage(e));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_detail_user, container, false);

        TextView nameTextView = view.findViewById(R.id.text_name);
        LinearLayout detailsCardView = view.findViewById(R.id.card_details);

        // user stays null when the query fails or finds no row; the sheet is then dismissed and
        // the empty view returned.
        if (user == null) {
            dismiss();
            return view;
        }
        nameTextView.setText(user.getName());
        addDetails(detailsCardView);

        return view;
    }

    /**
     * The three arrays are matched by index, so a new detail needs an entry in each at the same
     * position; the key picks which User value fills the row, and rows are added in array order.
     */
    private void addDetails(LinearLayout detailsCardView) {
        String[] valuesToShow = {"email","credit", "cost", "enabled", "resumen"};
        String[] labels = new String[] {"Correo", "Saldo", "Costo", "Activo", "Resumen de Recargas"};
        int[] icons = new int[] {R.drawable.ic_email_black_24dp, R.drawable.ic_monetization_on_black_24dp, R.drawable.ic_attach_money_black_24dp,
                R.drawable.ic_check_black_24dp,  R.drawable.ic_menu_today};

        LayoutInflater inflater = activity.getLayoutInflater();
        for (int i = 0; i < valuesToShow.length; i++) {
            // Rows are inflated without a parent and then added to the card one by one.
            View child = inflater.inflate(R.layout.card_recharge_row, null);
            ImageView iconView = child.findViewById(R.id.detail_icon);
            TextView valueTextView = child.findViewById(R.id.text_detail_value);
            TextView keyTextView = child.findViewById(R.id.text_detail_label);
            keyTextView.setText(labels[i]);
            iconView.setImageResource(icons[i]);

            switch (valuesToShow[i]) {
                case "email":
                    valueTextView.setText(user.getEmail());
                    break;
                case "credit":
                    valueTextView.setText(String.valueOf(user.getCredit()));
                    break;
                case "cost":
                    valueTextView.setText(String.valueOf(user.getCost()));
                    break;
                case "enabled":
                    valueTextView.setText(user.isEnabled() ? "Sí" : "No");
                    break;
                case "resumen":
                    valueTextView.setText(user.getRechargeResume());
                    break;
            }
            // The last row hides its divider so no line follows the final detail.
            if (i == valuesToShow.length - 1)
                child.findViewById(R.id.divider).setVisibility(View.GONE);
            detailsCardView.addView(child);
        }
    }
}
