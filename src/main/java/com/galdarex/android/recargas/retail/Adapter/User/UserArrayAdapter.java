/*
 * An ArrayAdapter of UserItem that works in one of two modes, chosen at construction. In
 * auto-complete mode each row shows a name and email, and getFilter's filter matches typed text
 * against a copy of the starting data, replacing the adapter's contents with at most seven
 * matches. Otherwise rows form an indented tree: non-leaf items show an arrow for their expanded
 * state, enabled users whose credit is below a minimum read from preferences turn red, disabled
 * users are struck through, and selected items are highlighted. The context must be a
 * UserActivity, because the constructor reads its preferences.
 */
package com.galdarex.android.recargas.retail.Adapter.User;

import android.content.Context;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.galdarex.android.recargas.retail.Activity.UserActivity;
import com.galdarex.android.recargas.retail.Configuration.DefaultConfiguration;
import com.galdarex.android.recargas.retail.R;

import java.util.ArrayList;
import java.util.List;

public class UserArrayAdapter extends ArrayAdapter<UserItem> {

    /**
     * These two lists are only created in auto-complete mode. tempItems is the full list that the
     * filter searches, kept apart from the adapter's contents, which publishResults clears and
     * refills.
     */
    private ArrayList<UserItem> suggestions;
    private ArrayList<UserItem> tempItems;
    private boolean autoComplete;
    /**
     * A value of -1 means the normal flags have not been captured yet; once captured, they are
     * restored on the rows of enabled users.
     */
    private int paintFlags = -1;
    /**
     * getContext() already works here, because field initializers run after the super constructor
     * has stored the context.
     */
    private LayoutInflater inflater = LayoutInflater.from(getContext());
    private int minCredit;

    public UserArrayAdapter(Context context, List<UserItem> data, boolean autoComplete) {
        super(context, android.R.layout.simple_list_item_1, data);

        // The setting is stored as a string and parsed here, so a non-numeric value throws
        // NumberFormatException.
        minCredit = Integer.parseInt(((UserActivity) context).preferences.getString("user_min_credit",
                DefaultConfiguration.DEFAULT_USER_MIN_CREDIT));


        this.autoComplete = autoComplete;

        if (autoComplete) {

            tempItems = new ArrayList<>(data);
            suggestions = new ArrayList<>(data);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        UserItem userItem = getItem(position);

        // A reused convertView is assumed to be the contact row, since one adapter instance only
        // ever runs one mode.
        if (autoComplete) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.contact_auto_row, parent, false);
            }
            TextView name = convertView.findViewById(R.id.ccontName);
            TextView email = convertView.findViewById(R.id.ccontNo);

            name.setText(userItem.getUser().getName());
            email.setText(userItem.getUser().getEmail());
        } else {

            if (convertView == null)
                convertView = inflater.inflate(R.layout.listview_user_row, parent, false);

            ImageView arrow = convertView.findViewById(R.id.user_tree_arrow);
            TextView name = convertView.findViewById(R.id.user_tree_name);
            TextView email = convertView.findViewById(R.id.user_tree_email);

            // The flags are only captured when they are not exactly strike-through, so a reused
            // struck-through view is not taken as the normal look.
            if (paintFlags == -1 && name.getPaintFlags() != (Paint.STRIKE_THRU_TEXT_FLAG)) {
                paintFlags = name.getPaintFlags();
            }

            name.setText(userItem.getUser().getName());
            email.setText(String.format("(%s)", userItem.getUser().getEmail()));

            if (!userItem.isLeaf()) {
                arrow.setVisibility(View.VISIBLE);
                arrow.setImageResource(userItem.isExpand() ? R.drawable.ic_keyboard_arrow_down_black_24dp :
                        R.drawable.ic_keyboard_arrow_right_black_24dp);
            } else {
                arrow.setVisibility(View.INVISIBLE);
            }

            // Red only when the user is both under the minimum and enabled: with minCredit 50 and
            // credit 30, an enabled user is drawn red_800 while a disabled one stays black.
            final int color =
                    ContextCompat.getColor(getContext(), userItem.getUser().getCredit() < minCredit && userItem.getUser().isEnabled() ? R.color.red_800 : R.color.black);
            name.setTextColor(color);
            email.setTextColor(color);

            // Both branches set the flags, so a reused view does not keep the strike-through from
            // a previous disabled user.
            if (!userItem.getUser().isEnabled()) {
                name.setPaintFlags(name.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                email.setPaintFlags(email.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
                name.setPaintFlags(paintFlags);
                email.setPaintFlags(paintFlags);
            }

            convertView.setBackgroundResource(userItem.isSelected() ? R.drawable.highlight_user : R.drawable.background_list_ripple);

            // Indents 20dp per level: level 2 gives 40dp, which is 80px at a density of 2.0.
            convertView.setPadding(dpToPx(userItem.getLevel() * 20), 0, 0, 0);
        }

        return convertView;
    }

    private int dpToPx(int dp) {
        // applyDimension returns a float, which is rounded to the nearest whole pixel.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getContext().getResources().getDisplayMetrics()));
    }

    @Override
    public Filter getFilter() {
        return myFilter;
    }

    /**
     * Filter runs performFiltering on a worker thread and publishResults on the UI thread.
     */
    private Filter myFilter = new Filter() {
        @Override
        public CharSequence convertResultToString(Object resultValue) {
            // Makes the text field show the chosen user's name once a suggestion is picked.
            return ((UserItem) resultValue).getUser().getName();
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // A null constraint returns empty results with count 0, which publishResults handles
            // by clearing the list.
            if (constraint != null) {
                // A new list each pass, so the one being published is never refilled meanwhile.
                suggestions = new ArrayList<>();
                int n = 6;
                for (UserItem user : tempItems) {
                    String name = user.getUser().getName();
                    String email = user.getUser().getEmail();
                    // A case-insensitive substring match on name or email, so "ana" matches
                    // "Mariana".
                    if (name.toLowerCase().contains(constraint.toString().toLowerCase()) ||
                            email.toLowerCase().contains(constraint.toString().toLowerCase())) {
                        suggestions.add(user);
                        // The check runs after each add, starting from 6, so the loop stops once
                        // the seventh match has been added.
                        if (n-- == 0) break;
                    }
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = suggestions;
                filterResults.count = suggestions.size();
                return filterResults;
            } else {
                return new FilterResults();
            }
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            ArrayList<UserItem> filterList = (ArrayList<UserItem>) results.values;
            // With any matches, the contents are replaced by filterList; otherwise the list is
            // emptied.
            if (results.count > 0) {
                clear();
                for (UserItem user : filterList) {
                    add(user);
                    notifyDataSetChanged();
                }
            } else {
                clear();
                notifyDataSetChanged();
            }
        }
    };
}
