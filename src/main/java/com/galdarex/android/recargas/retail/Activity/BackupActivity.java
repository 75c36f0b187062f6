/*
 * Keeps JSON backups in the app's external "backups" folder. The button writes every stored
 * recharge and three settings through BackupStore, and tapping a row asks for confirmation before
 * restoring that file. The list is rebuilt from the folder after each save, newest first.
 * Restoring writes each saved recharge back by its id and overwrites the three settings, but
 * recharges created after the backup stay in the table. The database helper is taken on first use
 * and released in onDestroy.
 */
package com.galdarex.android.recargas.retail.Activity;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.galdarex.android.recargas.retail.Adapter.Backup.BackupArrayAdapter;
import com.galdarex.android.recargas.retail.Adapter.Backup.BackupItem;
import com.galdarex.android.recargas.retail.Backup.BackupStore;
import com.galdarex.android.recargas.retail.Backup.Configuration;
import com.galdarex.android.recargas.retail.Backup.SavedData;
import com.galdarex.android.recargas.retail.Configuration.DefaultConfiguration;
import com.galdarex.android.recargas.retail.Database.DatabaseHelper;
import com.galdarex.android.recargas.retail.Entity.Recharge;
import com.galdarex.android.recargas.retail.R;
import com.galdarex.android.recargas.retail.Util.ConfigUtil;
import com.galdarex.android.recargas.retail.Util.ErrorUtil;
import com.galdarex.android.recargas.retail.Util.NotifyUtil;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import java.util.List;

/**
 * Makes a backup of the recharges and settings, lists the backups and restores a chosen one.
 */
public class BackupActivity extends AppCompatActivity {

    /**
     * Null until getHelper first runs; onDestroy releases it only if it was taken, so the helper's
     * use count stays balanced.
     */
    private DatabaseHelper databaseHelper;
    private BackupStore store;
    private SharedPreferences preferences;
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup);

        preferences = ConfigUtil.getPreferences(this);
        // store and listView must be set before the refreshList call at the end of onCreate reads
        // them.
        store = new BackupStore(getExternalFilesDir("backups"));
        listView = findViewById(R.id.backup_list);

        findViewById(R.id.make_backup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                makeBackup();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Final so the dialog's click listener below can reach the chosen row and pass its
                // file to restore.
                final BackupItem item = (BackupItem) parent.getItemAtPosition(position);
                new AlertDialog.Builder(BackupActivity.this)
                        .setTitle("Restaurar")
                        .setMessage("¿Desea restaurar la copia " + item.getFile().getName() + "?")
                        .setNegativeButton("No", null)
                        .setPositiveButton("Sí", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                restore(item);
                            }
                        })
                        .show();
            }
        });

        refreshList();
    }

    private void refreshList() {
        // A new adapter is built on each call, so the rows match whatever list() finds in the
        // folder at that moment.
        listView.setAdapter(new BackupArrayAdapter(this, store.list()));
    }

    private void makeBackup() {
        try {
            List<Recharge> recharges = getHelper().getRechargeDao().queryForAll();
            // Each setting falls back to its DefaultConfiguration value when the key was never
            // set, so the backup holds a value for all three.
            Configuration configuration = new Configuration(
                    preferences.getString("user_min_credit", DefaultConfiguration.DEFAULT_USER_MIN_CREDIT),
                    preferences.getString("default_mount", DefaultConfiguration.DEFAULT_MOUNT),
                    preferences.getBoolean("payout", DefaultConfiguration.DEFAULT_PAID_OPTION));
            store.save(new SavedData(recharges, configuration));
            // Runs only after the file is written; a failed query or write jumps to the catch,
            // leaving the list as it was and showing the error instead.
            refreshList();
            NotifyUtil.showToast(this, "Copia de seguridad creada");
        } catch (Exception e) {
            NotifyUtil.showAlertDialog(this, "Error", ErrorUtil.getMessage(e), NotifyUtil.ICON_ERROR);
        }
    }

    private void restore(BackupItem item) {
        try {
            SavedData data = store.read(item.getFile());
            Dao<Recharge, Integer> dao = getHelper().getRechargeDao();
            for (Recharge recharge : data.getRecharges()) {
                // createOrUpdate inserts a recharge whose id no longer exists and overwrites one
                // that does; rows that are not in the backup are not deleted.
                dao.createOrUpdate(recharge);
            }
            SharedPreferences.Editor editor = preferences.edit();
            data.getConfiguration().save(editor);
            // apply writes to disk in the background, but the new values can be read from the
            // preferences at once.
            editor.apply();
            NotifyUtil.showAlertDialog(this, "Correcto", "La copia de seguridad fue restaurada", NotifyUtil.ICON_SUCCESS);
        } catch (Exception e) {
            NotifyUtil.showAlertDialog(this, "Error", ErrorUtil.getMessage(e), NotifyUtil.ICON_ERROR);
        }
    }

    private DatabaseHelper getHelper() {
        if (databaseHelper == null) {
            databaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
        }
        return databaseHelper;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (databaseHelper != null) {
            // OpenHelperManager counts each getHelper call, so this single release matches the
            // single lazy acquire.
            OpenHelperManager.releaseHelper();
            databaseHelper = null;
        }
    }
}
