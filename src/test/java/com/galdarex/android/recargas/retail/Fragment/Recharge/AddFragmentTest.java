/*
 * Exercises the recharge form opened from the recharge activity: adding phone and Nauta recharges,
 * filling the form from contacts, the checks that refuse or warn, and editing a queued row. Each
 * test starts with a fresh database and the contacts permission granted. FakeContactsProvider is
 * registered under the contacts authority, so the form's contact lookups read its two rows.
 * openForm presses the add button and returns the form's view once it exists, and fill types a
 * name and a phone number. The tests then answer the dialogs the form opens and check both the
 * activity's in-memory list and the stored rows.
 */
package com.galdarex.android.recargas.retail.Fragment.Recharge;

import static com.galdarex.android.recargas.retail.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import com.galdarex.android.recargas.retail.Activity.RechargeActivity;
import com.galdarex.android.recargas.retail.Entity.Recharge;
import com.galdarex.android.recargas.retail.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.List;

/**
 * Adding recharges with the form, its limits, and editing a queued one.
 */
@RunWith(RobolectricTestRunner.class)
public class AddFragmentTest {

    private RechargeActivity activity;

    @Before
    public void setUp() throws Exception {
        freshDatabase();
        // The permission and the provider are in place before the activity is built, so the
        // contacts adapter already holds both rows when a test starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Robolectric.setupContentProvider(FakeContactsProvider.class, ContactsContract.AUTHORITY);
        activity = Robolectric.buildActivity(RechargeActivity.class).setup().get();
    }

    private View openForm() {
        click(activity.getWindow().getDecorView(), R.id.button_add_recharge);
        // The fragment does not change at once after the click, so this waits until the activity's
        // fragment is the form and has a view.
        waitFor(() -> activity.fragment instanceof AddFragment && activity.fragment.getView() != null);
        return activity.fragment.getView();
    }

    private void fill(View form, String name, String phone) {
        ((EditText) form.findViewById(R.id.text_client_name)).setText(name);
        ((EditText) form.findViewById(R.id.text_phone_number)).setText(phone);
    }

    @Test
    public void addsPhoneAndNautaRecharges() throws Exception {
        View form = openForm();
        fill(form, "Ana", "55123456");
        form.findViewById(R.id.text_mount).performClick();
        // The dialogs use zero-based item indexes. The fourth amount becomes 25 on the stored
        // rows, and count index 2 yields three recharges, one more than the index.
        clickItem(dialogShowing("Monto"), 3);
        form.findViewById(R.id.text_count).performClick();
        clickItem(dialogShowing("Cantidad"), 2);
        // Marks the new recharges as paid, which isPaid on the stored row confirms.
        form.findViewById(R.id.checkBoxPayout).performClick();
        form.findViewById(R.id.buttonAccept).performClick();

        // One submission with count 3 puts three entries in the activity's list and three rows in
        // the database. New rows start with status Created.
        assertEquals(3, activity.getRecharges().size());
        List<Recharge> stored = recharges().queryForAll();
        assertEquals(3, stored.size());
        assertEquals(25, stored.get(0).getMount());
        assertEquals("55123456", stored.get(0).getNumber());
        assertTrue(stored.get(0).isPaid());
        assertEquals("Created", stored.get(0).getStatus());

        View nauta = openForm();
        nauta.findViewById(R.id.radioButton_nauta).performClick();
        // Choosing Nauta shows the account field. The typed account is stored as the number with
        // the nauta.com.cu domain appended. The amount is 20 because none was picked here.
        assertEquals(View.VISIBLE, nauta.findViewById(R.id.view_zona_nauta).getVisibility());
        ((EditText) nauta.findViewById(R.id.text_client_name)).setText("Luis");
        ((EditText) nauta.findViewById(R.id.text_cuenta_nauta)).setText("luis.perez");
        nauta.findViewById(R.id.buttonAccept).performClick();
        assertEquals("luis.perez@nauta.com.cu", activity.getRecharges().get(3).getNumber());
        // Index 3 is the first entry after the three phone recharges.
        assertEquals(20, activity.getRecharges().get(3).getMount());
    }

    @Test
    public void contactsFillTheForm() {
        View form = openForm();
        // Both provider rows are loaded before any filter is applied.
        assertEquals(2, activity.getContactsAdapter().getCount());
        activity.getContactsAdapter().getFilter().filter("jose");
        // Filtering runs asynchronously, so the count is awaited. Lowercase jose matches only the
        // capitalised entry, so the match ignores case.
        waitFor(() -> activity.getContactsAdapter().getCount() == 1);
        // The item-click listener reads the chosen entry through its parent, so a ListView holding
        // the contacts adapter is built only to pass as that parent. Position 0 then refers to the
        // single filtered entry.
        android.widget.ListView suggestions = new android.widget.ListView(activity);
        suggestions.setAdapter(activity.getContactsAdapter());
        ((AutoCompleteTextView) form.findViewById(R.id.text_client_name)).getOnItemClickListener().onItemClick(suggestions, null, 0, 0);
        assertEquals("Jose Diaz", ((EditText) form.findViewById(R.id.text_client_name)).getText().toString());
        assertEquals("53456789", ((EditText) form.findViewById(R.id.text_phone_number)).getText().toString());

        form.findViewById(R.id.pick_contact).performClick();
        // The pick button starts an activity for result, and that intent is answered with a
        // contact URI. The provider returns the same rows for any URI, so the first row is used.
        // Its number "+53 5234-5678" is filled in as 52345678: the country prefix, space and dash
        // are dropped.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "1")));
        assertEquals("Maria Perez", ((EditText) form.findViewById(R.id.text_client_name)).getText().toString());
        assertEquals("52345678", ((EditText) form.findViewById(R.id.text_phone_number)).getText().toString());
    }

    @Test
    public void limitsRefuseOrWarn() throws Exception {
        // Two earlier recharges drive the checks below: one sent 20 minutes ago and one completed
        // 3 days ago.
        storeRecharge(null, 1, "55000001", 20, "Sent", new Date(System.currentTimeMillis() - 20 * 60000));
        storeRecharge(null, 2, "55000002", 20, "Completed", new Date(System.currentTimeMillis() - 3 * 86400000L));
        View form = openForm();

        fill(form, "Ana", "45123456");
        form.findViewById(R.id.buttonAccept).performClick();
        // 45123456 is refused with an error on the phone field itself, with no dialog and nothing
        // queued.
        assertEquals(activity.getString(R.string.error_invalid_phone), ((EditText) form.findViewById(R.id.text_phone_number)).getError());

        fill(form, "Ana", "55000001");
        form.findViewById(R.id.buttonAccept).performClick();
        // The number sent 20 minutes ago is refused with a request to wait 45 minutes, and the
        // list stays empty.
        dialogShowing("Espere 45 minutos");
        assertTrue(activity.getRecharges().isEmpty());

        fill(form, "Ana", "55000002");
        form.findViewById(R.id.buttonAccept).performClick();
        // The number completed 3 days ago only draws a warning about the last 6 days. Confirming
        // it queues one recharge.
        press(dialogShowing("últimos 6 días"), DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, activity.getRecharges().size());

        form = openForm();
        fill(form, "Ana", "55000003");
        form.findViewById(R.id.text_count).performClick();
        clickItem(dialogShowing("Cantidad"), 9);
        form.findViewById(R.id.buttonAccept).performClick();
        // Count index 9 means 10 recharges, so with the earlier one the list reaches 11.
        assertEquals(11, activity.getRecharges().size());

        form = openForm();
        fill(form, "Ana", "55000003");
        form.findViewById(R.id.buttonAccept).performClick();
        // The same number already has 10 entries in the list, so another is refused with the
        // per-phone limit message formatted with 10.
        dialogShowing(activity.getString(R.string.recharges_phone_per_list_exceeded, 10));

        fill(form, "Ana", "55000004");
        form.findViewById(R.id.text_count).performClick();
        clickItem(dialogShowing("Cantidad"), 9);
        form.findViewById(R.id.buttonAccept).performClick();
        // Ten more would take the list from 11 to 21, past the limit of 20 in the message, so
        // nothing is added and the count stays 11.
        dialogShowing(activity.getString(R.string.recharges_per_list_exceeded, 20));
        assertEquals(11, activity.getRecharges().size());
    }

    @Test
    public void tapOnARowEditsItInPlace() throws Exception {
        View form = openForm();
        fill(form, "Ana", "55123456");
        form.findViewById(R.id.text_mount).performClick();
        clickItem(dialogShowing("Monto"), 3);
        form.findViewById(R.id.buttonAccept).performClick();
        Recharge queued = activity.getRecharges().get(0);
        int id = queued.getId();
        Date date = queued.getDate();

        androidx.recyclerview.widget.RecyclerView list = activity.findViewById(R.id.recycler_view);
        // Measuring and laying out the list creates its row views. Without that,
        // findViewHolderForAdapterPosition finds no holder to click.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Edit mode is recognised by the hidden count field, since an edited row stays a single
        // recharge.
        waitFor(() -> activity.fragment instanceof AddFragment && activity.fragment.getView() != null
                && activity.fragment.getView().findViewById(R.id.count_container).getVisibility() == View.GONE);
        View edit = activity.fragment.getView();
        // The amount appears in dollars with its cup value beside it.
        assertEquals("$25 (625.00 cup)", ((EditText) edit.findViewById(R.id.text_mount)).getText().toString());
        ((EditText) edit.findViewById(R.id.text_client_name)).setText("Ana Maria");
        edit.findViewById(R.id.buttonAccept).performClick();

        // Editing updates the row in place: the list still has one entry, the id and date are
        // kept, and no row with the next id was inserted.
        assertEquals(1, activity.getRecharges().size());
        Recharge stored = recharges().queryForId(id);
        assertEquals("Ana Maria", stored.getName());
        assertEquals(25, stored.getMount());
        assertEquals(date, stored.getDate());
        assertNull(recharges().queryForId(id + 1));

        // A Nauta recharge is edited in its account field
        View nauta = openForm();
        nauta.findViewById(R.id.radioButton_nauta).performClick();
        ((EditText) nauta.findViewById(R.id.text_client_name)).setText("Luis");
        ((EditText) nauta.findViewById(R.id.text_cuenta_nauta)).setText("luis.perez");
        nauta.findViewById(R.id.buttonAccept).performClick();
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        // Unlike openForm, this wait does not check the fragment's type, only the hidden count
        // field.
        waitFor(() -> activity.fragment != null && activity.fragment.getView() != null
                && activity.fragment.getView().findViewById(R.id.count_container).getVisibility() == View.GONE);
        edit = activity.fragment.getView();
        // The account field shows the account without the domain, which is added back when the
        // edit is saved.
        assertEquals("luis.perez", ((EditText) edit.findViewById(R.id.text_cuenta_nauta)).getText().toString());
        ((EditText) edit.findViewById(R.id.text_client_name)).setText("Luis Perez");
        edit.findViewById(R.id.buttonAccept).performClick();
        // The edited row keeps its position in the list and keeps the domain on its number.
        assertEquals("Luis Perez", activity.getRecharges().get(1).getName());
        assertEquals("luis.perez@nauta.com.cu", activity.getRecharges().get(1).getNumber());
    }
}
