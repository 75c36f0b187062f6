/*
 * Backs a contact auto-complete list. The adapter's visible list is replaced by the custom filter,
 * which searches a separate copy of every contact by name or phone and then publishes the matches
 * back into the adapter. Each displayed row shows the contact's name and phone number.
 */
package com.galdarex.android.recargas.retail.Adapter.Contact;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.galdarex.android.recargas.retail.R;

import java.util.ArrayList;

public class ContactArrayAdapter extends ArrayAdapter<Contact> {
    /**
     * tempContacts is copied at construction and never changed, so the full contact set survives
     * when publishResults clears the adapter's own list.
     */
    private ArrayList<Contact> tempContacts, suggestions;

    public ContactArrayAdapter(Context context, ArrayList<Contact> contacts) {
        super(context, android.R.layout.simple_list_item_1, contacts);
        this.tempContacts = new ArrayList<>(contacts);
        this.suggestions = new ArrayList<>(contacts);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Contact contact = getItem(position);

        if (convertView == null)
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.contact_auto_row, parent, false);

        TextView name = convertView.findViewById(R.id.ccontName);
        TextView phoneNumber = convertView.findViewById(R.id.ccontNo);
        name.setText(contact.getName());
        phoneNumber.setText(contact.getPhone());

        return convertView;
    }

    @Override
    public Filter getFilter() {
        return myFilter;
    }

    /**
     * Returned by getFilter, so typing in the attached view runs performFiltering off the UI
     * thread and publishResults on it.
     */
    private Filter myFilter = new Filter() {
        @Override
        public CharSequence convertResultToString(Object resultValue) {
            // A chosen suggestion is turned into text by its name alone.
            return ((Contact) resultValue).getName();
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            if (constraint != null) {
                // A new list each pass, so the one being published is never refilled meanwhile.
                suggestions = new ArrayList<>();
                int count = 0;
                for (Contact contact : tempContacts) {
                    // Names match case-insensitively anywhere; for phones, whitespace is stripped
                    // from the stored number but not from the typed text.
                    if (contact.getName().toLowerCase().contains(constraint.toString().toLowerCase())
                            || contact.getPhone().replaceAll("\\s+", "").contains(constraint.toString())) {
                        suggestions.add(contact);

                        // The count check comes after the add, so at most seven contacts are kept:
                        // the 7th match is added with count at 6 and then the loop stops.
                        if (count == 6) break;
                        count += 1;
                    }
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = suggestions;
                filterResults.count = suggestions.size();
                return filterResults;
            } else {
                // A null constraint yields an empty result with count 0, so publishResults only
                // clears the list and never reads its null values.
                return new FilterResults();
            }
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            ArrayList<Contact> filterList = (ArrayList<Contact>) results.values;
            // A non-empty result replaces the adapter's contents with the matches; otherwise the
            // list is emptied.
            if (results.count > 0) {
                clear();
                for (Contact contact : filterList) {
                    add(contact);
                    notifyDataSetChanged();
                }
            } else {
                clear();
                notifyDataSetChanged();
            }
        }
    };
}
