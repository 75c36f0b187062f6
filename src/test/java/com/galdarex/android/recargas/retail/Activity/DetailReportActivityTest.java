/*
 * Drives DetailReportActivity under Robolectric against a RetailServer started for each test.
 * setUp stores five recharges: today at 00:01 and 00:00, yesterday, three days ago and ten days
 * ago. The tests cover the drawer counters and date filters, the status, amount and payment
 * filters, search by number, marking paid, the detail view, and cancellation both over the
 * Internet and by mail. Each check polls with waitFor until the expected text appears, rather than
 * asserting at once.
 */
package com.galdarex.android.recargas.retail.Activity;

import static com.galdarex.android.recargas.retail.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.Menu;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.galdarex.android.recargas.retail.Configuration.DefaultConfiguration;
import com.galdarex.android.recargas.retail.Fragment.DetailReport.DetailFragment;
import com.galdarex.android.recargas.retail.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.Date;

import retailserver.RetailServer;

/**
 * The detail report over recharges of several days and states.
 */
@RunWith(RobolectricTestRunner.class)
public class DetailReportActivityTest {

    /**
     * Started in setUp and stopped in tearDown, so each test gets its own server.
     */
    private RetailServer server;

    /** At noon of that day; today at 00:01, or 00:00 for the second recharge of today. */
    private static Date daysAgo(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -days);
        // For day 0 the time is 00:01, so the recharge setUp stores 60000 ms earlier lands at
        // 00:00, still today. Other days use noon, away from any day boundary. Seconds and
        // milliseconds stay as the clock had them.
        calendar.set(Calendar.HOUR_OF_DAY, days == 0 ? 0 : 12);
        calendar.set(Calendar.MINUTE, days == 0 ? 1 : 0);
        return calendar.getTime();
    }

    @Before
    public void setUp() throws Exception {
        freshDatabase();
        server = startServer();
        // A static field, so this value also stays in place for the later tests in the same
        // process.
        DefaultConfiguration.TIME_WAITING = 1;
        // Ids 1 to 5: ids 1, 3 and 5 share the number 55111111, id 4 is the only one with an
        // amount of 50, and id 2 is marked paid below.
        storeRecharge(server, 1, "55111111", 20, "Sent", daysAgo(0));
        storeRecharge(server, 2, "55222222", 10, "Failed", new Date(daysAgo(0).getTime() - 60000));
        storeRecharge(server, 3, "55111111", 20, "Completed", daysAgo(1));
        storeRecharge(server, 4, "55333333", 50, "Canceled", daysAgo(3));
        storeRecharge(server, 5, "55111111", 20, "Completed", daysAgo(10));
        com.galdarex.android.recargas.retail.Entity.Recharge paid = recharges().queryForId(2);
        // Id 2 becomes the only paid recharge, which the Pagada filter and the not_paid action
        // rely on.
        paid.setPaid(true);
        recharges().update(paid);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    private DetailReportActivity open() {
        DetailReportActivity activity = Robolectric.buildActivity(DetailReportActivity.class).setup().get();
        // Ready once the fragment has a view and the all counter shows 5, meaning every stored
        // recharge was counted.
        waitFor(() -> activity.fragment != null && activity.fragment.getView() != null && counter(activity, R.id.nav_all).equals("5"));
        return activity;
    }

    private static String counter(DetailReportActivity activity, int id) {
        return ((TextView) activity.navigationView.getMenu().findItem(id).getActionView()).getText().toString();
    }

    private static void tap(DetailReportActivity activity, int id) {
        // Runs the drawer item as if tapped, waits for the fragment's view, then drains the main
        // looper so posted work finishes before the next check.
        activity.navigationView.getMenu().performIdentifierAction(id, 0);
        waitFor(() -> activity.fragment.getView() != null);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static String total(DetailReportActivity activity) {
        return activity.fragment.getView() == null ? ""
                : ((TextView) activity.fragment.getView().findViewById(R.id.textViewTotal)).getText().toString();
    }

    private static void assertTotal(DetailReportActivity activity, int count) {
        // Compares against the formatted string resource, so the check follows the wording of
        // R.string.total.
        waitFor(() -> total(activity).equals(activity.getString(R.string.total, count)));
    }

    private static RecyclerView list(DetailReportActivity activity) {
        waitFor(() -> activity.fragment.getView() != null);
        RecyclerView list = activity.fragment.getView().findViewById(R.id.recycler_detail_report);
        // Measuring and laying out by hand, 5000 pixels tall, lets the list create views for all
        // its rows, so findViewHolderForAdapterPosition can return them.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 5000);
        return list;
    }

    @Test
    public void browsesByDate() throws Exception {
        DetailReportActivity activity = open();
        // The default view is the last seven days, ids 1 to 4; id 5, ten days old, only counts
        // under all.
        assertEquals("4", counter(activity, R.id.nav_last_seven_days));
        assertEquals("2", counter(activity, R.id.nav_today));
        assertEquals("1", counter(activity, R.id.nav_yesterday));
        // The total counts recharges only, while the list also holds one header per day: 4 rows
        // plus 3 headers make 7.
        assertTotal(activity, 4);
        // Three days, each under its own header
        waitFor(() -> list(activity).getAdapter().getItemCount() == 7);

        tap(activity, R.id.nav_today);
        assertTotal(activity, 2);
        tap(activity, R.id.nav_yesterday);
        assertTotal(activity, 1);
        tap(activity, R.id.nav_all);
        assertTotal(activity, 5);

        tap(activity, R.id.nav_custom_range);
        Dialog picker = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("picker_dialog")).getDialog();
        // A start of yesterday and an end three days ago is a reversed range, refused with an
        // alert; swapping the two then covers ids 3 and 4.
        pickDate(picker, R.id.start_date_button, daysAgo(1));
        pickDate(picker, R.id.end_date_button, daysAgo(3));
        press(picker, DialogInterface.BUTTON_POSITIVE);
        dialogShowing("La fecha fin debe ser mayor");
        pickDate(picker, R.id.start_date_button, daysAgo(3));
        pickDate(picker, R.id.end_date_button, daysAgo(1));
        press(picker, DialogInterface.BUTTON_POSITIVE);
        assertTotal(activity, 2);

        // One day's range: only the end is picked, on the day the picker starts from
        storeRecharge(null, 6, "55444444", 20, "Sent", daysAgo(7));
        tap(activity, R.id.nav_custom_range);
        picker = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("picker_dialog")).getDialog();
        pickDate(picker, R.id.end_date_button, daysAgo(7));
        press(picker, DialogInterface.BUTTON_POSITIVE);
        // Recharge 6 is the only one seven days ago, so a total of 1 shows the range covered
        // exactly that day.
        assertTotal(activity, 1);
    }

    private static void pickDate(Dialog picker, int button, Date date) {
        picker.findViewById(button).performClick();
        // The button opens a DatePickerDialog, taken here as the latest dialog Robolectric
        // recorded.
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Calendar months are 0-based, as updateDate also expects.
        dialog.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void filtersByStatusAmountAndPayment() {
        DetailReportActivity activity = open();
        tap(activity, R.id.nav_all);
        // Status and payment items use the hash of their label as menu id, and amount items use
        // the amount itself; the wait holds until they exist.
        waitFor(() -> activity.navigationView.getMenu().findItem("Completed".hashCode()) != null);

        // Completed matches ids 3 and 5; tapping the same item again clears the filter, back to
        // all 5.
        tap(activity, "Completed".hashCode());
        assertTotal(activity, 2);
        tap(activity, "Completed".hashCode());
        assertTotal(activity, 5);
        // Only id 4 has an amount of 50; a second tap on 50 clears it before the Pagada filter,
        // which finds only id 2.
        tap(activity, 50);
        assertTotal(activity, 1);
        tap(activity, 50);
        tap(activity, "Pagada".hashCode());
        assertTotal(activity, 1);
    }

    @Test
    public void searchesByNumberWithinTheDatesShown() {
        DetailReportActivity activity = open();
        waitFor(() -> activity.searchView != null);
        SearchView search = activity.searchView;

        // Typing without submitting fills the suggestion list; one entry is expected for this
        // text.
        search.setQuery("Cliente 5511", false);
        waitFor(() -> search.getSuggestionsAdapter().getCursor() != null && search.getSuggestionsAdapter().getCount() == 1);
        search.setQuery("5511", true);
        // The last seven days hold two of the three recharges to 55111111
        assertTotal(activity, 2);

        search.findViewById(R.id.search_close_btn).performClick();
        // Closing the search drops the number filter, so the last seven days show 4 again.
        assertTotal(activity, 4);
    }

    @Test
    public void marksAllShownPaidAndTogglesOne() throws Exception {
        DetailReportActivity activity = open();
        // Marking paid touches only the rows shown, the last seven days, so id 5 stays unpaid.
        shadowOf(activity).clickMenuItem(R.id.paid);
        for (int id = 1; id <= 4; id++) assertTrue(recharges().queryForId(id).isPaid());
        assertFalse(recharges().queryForId(5).isPaid());

        // not_paid clears them again, including id 2, which setUp had marked paid.
        shadowOf(activity).clickMenuItem(R.id.not_paid);
        assertFalse(recharges().queryForId(2).isPaid());

        RecyclerView list = list(activity);
        waitFor(() -> list.getAdapter().getItemCount() == 7);
        // Position 0 is today's header and position 1 its newest row, id 1 at 00:01; after
        // not_paid it was unpaid, so the tap sets it paid.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.image_payout).performClick();
        assertTrue(recharges().queryForId(1).isPaid());
    }

    @Test
    public void showsTheDetailsOfARecharge() {
        DetailReportActivity activity = open();
        RecyclerView list = list(activity);
        waitFor(() -> list.getAdapter().getItemCount() == 7);
        // Positions: 0 is today's header, 1 id 1, 2 id 2, 3 yesterday's header and 4 id 3, the
        // Completed recharge of 20 to 55111111.
        list.findViewHolderForAdapterPosition(4).itemView.performClick();
        waitFor(() -> activity.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof DetailFragment && f.getView() != null));
        DetailFragment detail = (DetailFragment) activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof DetailFragment).findFirst().get();
        String shown = textOf(detail.getView());
        assertTrue(shown, shown.contains("Completada") && shown.contains("55111111") && shown.contains("$20 (500.00 CUP)"));
        // The status colour stays on the detail: a date header keeps its grey
        assertEquals(activity.getColor(R.color.grey_500), ((ColorDrawable) list.findViewHolderForAdapterPosition(0).itemView.getBackground()).getColor());
    }

    private void cancelRow(DetailReportActivity activity, int position) {
        RecyclerView list = list(activity);
        waitFor(() -> list.getAdapter().getItemCount() == 7);
        // A long press opens the Cancelar recarga dialog, and its item 0 starts the cancellation.
        list.findViewHolderForAdapterPosition(position).itemView.performLongClick();
        clickItem(dialogShowing("Cancelar recarga"), 0);
    }

    @Test
    public void cancelsOverTheInternetAndShowsARefusal() throws Exception {
        registerSeller(server, DefaultConfiguration.INTERNET_CONNECTION);
        DetailReportActivity activity = open();
        // Opening sent the pending states, which the stand-in answered by processing them
        waitFor(() -> "Actualizada correctamente".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        // Setting the server's copy of recharge 1 to Processing gives it a state the cancellation
        // accepts; afterwards the server's record reads Canceled as well.
        server.state.find(SELLER, 1).state = "Processing";
        cancelRow(activity, 1);
        dialogShowing("cancelada con éxito");
        assertEquals("Canceled", recharges().queryForId(1).getStatus());
        assertEquals("Canceled", server.state.find(SELLER, 1).state);

        // Position 4 is id 3, a Completed recharge, whose cancellation is refused while its local
        // status stays unchanged.
        cancelRow(activity, 4);
        dialogShowing("no puede ser cancelada");
        assertEquals("Completed", recharges().queryForId(3).getStatus());
    }

    @Test
    public void cancelsByMail() throws Exception {
        registerSeller(server, DefaultConfiguration.EMAIL_CONNECTION);
        DetailReportActivity activity = open();
        cancelRow(activity, 1);
        // Waits until a mail to the seller exists before passWait(2) and the success dialog.
        waitFor(() -> mailsTo(server, SELLER) > 0);
        passWait(2);
        dialogShowing("cancelada con éxito");
        assertEquals("Canceled", recharges().queryForId(1).getStatus());
    }

    @Test
    public void pendingStatesAreUpdatedOnOpeningOverTheInternet() throws Exception {
        registerSeller(server, DefaultConfiguration.INTERNET_CONNECTION);
        // Opening the activity is all this test does; recharge 1, still Sent, has its state
        // updated.
        Robolectric.buildActivity(DetailReportActivity.class).setup();
        waitFor(() -> {
            try {
                return recharges().queryForId(1).getStatus().equals("Completed");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // Besides the status, the update leaves a credit of 480 in the preferences.
        assertEquals(480f, preferences().getFloat("credit", 0), 0.001);
        assertEquals("Actualizada correctamente", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }
}
