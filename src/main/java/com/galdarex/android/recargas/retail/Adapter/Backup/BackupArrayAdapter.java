/*
 * Builds one list row per backup, showing the backup file's path and its date formatted as a
 * weekday, day, abbreviated month, year and 12-hour time in the device locale. The date format and
 * inflater are created once in the constructor and reused by every getView call.
 */
package com.galdarex.android.recargas.retail.Adapter.Backup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galdarex.android.recargas.retail.R;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class BackupArrayAdapter extends ArrayAdapter<BackupItem> {

    private SimpleDateFormat format;
    private LayoutInflater inflater;

    public BackupArrayAdapter(Context context, List<BackupItem> objects) {
        super(context, android.R.layout.simple_list_item_1, objects);
        // The pattern gives the weekday, day, abbreviated month, year and 12-hour time with AM/PM
        // marker, with the literal word 'de' between day and month.
        format = new SimpleDateFormat("E, d 'de' MMM yyyy hh:mm a", Locale.getDefault());
        inflater = LayoutInflater.from(getContext());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BackupItem backupItem = getItem(position);

        // Recycled rows already have the custom layout inflated, so only a fresh row needs
        // inflating.
        if(convertView == null)
            convertView = inflater.inflate(R.layout.listview_backup_row, parent, false);

        TextView date = convertView.findViewById(R.id.text_date);
        TextView path = convertView.findViewById(R.id.text_path);

        path.setText(backupItem.getFile().getPath());
        date.setText(format.format(backupItem.getDate()));

        return convertView;
    }
}
