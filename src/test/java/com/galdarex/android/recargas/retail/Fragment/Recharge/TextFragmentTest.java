/*
 * Walks the text-list form through a single scenario: an entry that cannot be parsed, splitting on
 * a typed separator and undoing it, loading a list from a file through the chooser, and accepting
 * it. The resume view is read again after each change, since it shows the parse result for every
 * number. A completed recharge from two days earlier is stored first, so one loaded number draws a
 * warning that must be confirmed before anything is added.
 */
package com.galdarex.android.recargas.retail.Fragment.Recharge;

import static com.galdarex.android.recargas.retail.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galdarex.android.recargas.retail.Activity.RechargeActivity;
import com.galdarex.android.recargas.retail.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

/**
 * Recharges from a typed or loaded list.
 */
@RunWith(RobolectricTestRunner.class)
public class TextFragmentTest {

    @Test
    public void listIsParsedSplitUndoneLoadedAndAdded() throws Exception {
        freshDatabase();
        storeRecharge(null, 1, "55000002", 20, "Completed", new Date(System.currentTimeMillis() - 2 * 86400000L));
        RechargeActivity activity = Robolectric.buildActivity(RechargeActivity.class).setup().get();
        click(activity.getWindow().getDecorView(), R.id.button_text_recharge);
        waitFor(() -> activity.fragment instanceof TextFragment && activity.fragment.getView() != null);
        View form = activity.fragment.getView();
        EditText list = form.findViewById(R.id.text_phones_list);
        TextView resume = form.findViewById(R.id.text_view_resume);

        list.setText("123");
        // The text "123" cannot be parsed, so the resume shows the parser error and accepting
        // opens the check-errors dialog.
        assertEquals(activity.getString(R.string.error_incorrect_parser), resume.getText().toString());
        ((EditText) form.findViewById(R.id.text_client_name)).setText("Lista");
        form.findViewById(R.id.buttonAccept).performClick();
        dialogShowing(activity.getString(R.string.check_errors));

        list.setText("55000001,55000003-2");
        ((EditText) form.findViewById(R.id.text_help_character)).setText(",");
        assertEquals("55000001\n55000003-2", list.getText().toString());
        assertEquals("55000001 X 1--OK\n55000003 X 2--OK\n", resume.getText().toString());
        // Undo restores the text as it was before the split.
        form.findViewById(R.id.button_undo).performClick();
        assertEquals("55000001,55000003-2", list.getText().toString());

        File file = File.createTempFile("lista", ".txt");
        Files.write(file.toPath(), "55000001\n55000002-3\n".getBytes());
        form.findViewById(R.id.button_choose_file).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The file's text replaces the list unchanged. 55000002, completed two days earlier, is
        // marked ADVERTENCIA.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertEquals("55000001\n55000002-3\n", list.getText().toString());
        assertTrue(resume.getText().toString().contains("55000002 X 3--ADVERTENCIA"));

        form.findViewById(R.id.buttonAccept).performClick();
        // Accepting asks about the warned number, and confirming queues 1 + 3 = 4 recharges. The
        // database then holds 5 rows, the earlier completed one included.
        press(dialogShowing("55000002"), android.content.DialogInterface.BUTTON_POSITIVE);
        assertEquals(4, activity.getRecharges().size());
        assertEquals(5, recharges().countOf());
        assertEquals("Lista", activity.getRecharges().get(3).getName());
    }
}
