/*
 * Writes each backup as one UTF-8 JSON file named from the current time in milliseconds and reads
 * one back into SavedData. It also lists the folder's .json files, newest last-modified time
 * first.
 */
package com.galdarex.android.recargas.retail.Backup;

import com.galdarex.android.recargas.retail.Adapter.Backup.BackupItem;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * The backup files of one folder, each a SavedData as JSON.
 */
public class BackupStore {

    private File folder;

    public BackupStore(File folder) {
        this.folder = folder;
    }

    /**
     * Newest first.
     */
    public List<BackupItem> list() {
        List<BackupItem> items = new ArrayList<>();
        // listFiles returns null while the folder does not exist yet, which yields an empty list.
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().endsWith(".json")) {
                    items.add(new BackupItem(file, new Date(file.lastModified())));
                }
            }
        }
        Collections.sort(items, new Comparator<BackupItem>() {
            @Override
            public int compare(BackupItem a, BackupItem b) {
                // Comparing b before a reverses the natural order of dates, so the latest date
                // comes first.
                return b.getDate().compareTo(a.getDate());
            }
        });
        return items;
    }

    public File save(SavedData data) throws IOException, JSONException {
        // The folder is created on the first save; list copes with its absence until then.
        folder.mkdirs();
        File file = new File(folder, "backup_" + System.currentTimeMillis() + ".json");
        Files.write(file.toPath(), data.toJSON().toString().getBytes(StandardCharsets.UTF_8));
        return file;
    }

    public SavedData read(File file) throws IOException, JSONException {
        return new SavedData(new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
    }
}
