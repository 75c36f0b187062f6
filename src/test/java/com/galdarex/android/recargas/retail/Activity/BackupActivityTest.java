/*
 * Runs the backup flow end to end under Robolectric. It stores two recharges and three settings,
 * makes a backup from BackupActivity, then changes both and restores the backup through the
 * confirmation dialog. The checks show that a changed recharge gets its old status back, a deleted
 * one returns with its id, and each setting gets its backed-up value.
 */
package com.galdarex.android.recargas.retail.Activity;

import static com.galdarex.android.recargas.retail.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.MenuItem;
import android.widget.ListView;

import com.galdarex.android.recargas.retail.Entity.Recharge;
import com.galdarex.android.recargas.retail.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Date;

/**
 * A backup made from the main menu brings back the recharges and settings it saved.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupActivityTest {

    @Test
    public void backupIsListedAndRestored() throws Exception {
        freshDatabase();
        storeRecharge(null, 1, "55123456", 20, "Completed", new Date());
        storeRecharge(null, 2, "55654321", 10, "Failed", new Date());
        // commit, not apply, so the values are written before MainActivity starts and the backup
        // reads them.
        preferences().edit().putString("default_mount", "25").putBoolean("payout", true).putString("user_min_credit", "80").commit();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MenuItem backupItem = new RoboMenuItem(R.id.action_backup);
        main.onOptionsItemSelected(backupItem);
        BackupActivity backup = next(main, BackupActivity.class);
        ListView list = backup.findViewById(R.id.backup_list);
        // No backup file exists yet, so the list starts empty.
        assertEquals(0, list.getAdapter().getCount());

        click(backup.getWindow().getDecorView(), R.id.make_backup);
        assertEquals(1, list.getAdapter().getCount());

        // Deleting id 2 and editing id 1 after the backup are the changes the restore must undo.
        recharges().deleteById(2);
        Recharge changed = recharges().queryForId(1);
        changed.setStatus("Canceled");
        recharges().update(changed);
        preferences().edit().putString("default_mount", "50").putBoolean("payout", false).putString("user_min_credit", "5").commit();

        // Row 0 is the only backup, made a moment ago.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // The confirmation's message contains the word restaurar; its positive button runs
        // restore.
        press(dialogShowing("restaurar"), DialogInterface.BUTTON_POSITIVE);
        dialogShowing("fue restaurada");

        assertEquals("Completed", recharges().queryForId(1).getStatus());
        assertEquals("55654321", recharges().queryForId(2).getNumber());
        assertEquals("25", preferences().getString("default_mount", null));
        assertEquals("80", preferences().getString("user_min_credit", null));
        assertTrue(preferences().getBoolean("payout", false));
    }
}
