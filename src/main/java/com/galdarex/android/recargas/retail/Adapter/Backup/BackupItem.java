package com.galdarex.android.recargas.retail.Adapter.Backup;

import java.io.File;
import java.util.Date;

/**
 * A backup file and the date it was made.
 */
public class BackupItem {

    private File file;
    private Date date;

    public BackupItem(File file, Date date) {
        this.file = file;
        this.date = date;
    }

    public File getFile() {
        return file;
    }

    public Date getDate() {
        return date;
    }
}
