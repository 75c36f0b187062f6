/*
 * Exercises RechargeActivity, the screen that holds a queue of recharges before they are sent,
 * against a RetailServer from startServer. Tests fill the queue with two recharges of 20 and 30.
 * They then tap and swipe rows, send the queue over the internet or by mail, change the connection
 * type from the menu and recreate the screen. Results are read from three places: the activity's
 * list, the local recharges table and server.state. The database and server are rebuilt before
 * each test, and the server is stopped after it.
 */
package com.galdarex.android.recargas.retail.Activity;

import static com.galdarex.android.recargas.retail.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.galdarex.android.recargas.retail.Configuration.DefaultConfiguration;
import com.galdarex.android.recargas.retail.Entity.Recharge;
import com.galdarex.android.recargas.retail.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Date;

import retailserver.RetailServer;
import retailserver.RetailState;

/**
 * The queue's rows, sending it, the connection type and the credit on opening.
 */
@RunWith(RobolectricTestRunner.class)
public class RechargeActivityTest {

    private RetailServer server;

    @Before
    public void setUp() throws Exception {
        freshDatabase();
        server = startServer();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    /**
     * Builds an entry with status "Created" and no id. The id is assigned once addRecharges stores
     * it, which is why the tests call getId() afterwards.
     */
    private static Recharge queued(String number, int mount) {
        Recharge recharge = new Recharge();
        recharge.setName("Cliente");
        recharge.setNumber(number);
        recharge.setMount(mount);
        recharge.setStatus("Created");
        recharge.setDate(new Date());
        return recharge;
    }

    private RechargeActivity openWithQueue() throws Exception {
        RechargeActivity activity = Robolectric.buildActivity(RechargeActivity.class).setup().get();
        // Added through the activity, so the entries are both listed on screen and written to the
        // table, where countOf later finds them.
        activity.addRecharges(Arrays.asList(queued("55123456", 20), queued("55654321", 30)));
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // Without a layout pass, findViewHolderForAdapterPosition has no holders to return.
        // Measuring and laying out to 1000 by 1000 creates holders for both rows.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        return activity;
    }

    private void send(RechargeActivity activity) {
        // Sending starts from the send_recharge menu entry and goes through only after the
        // confirmation dialog's positive button is pressed.
        shadowOf(activity).clickMenuItem(R.id.send_recharge);
        press(dialogShowing("¿Está seguro"), DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void swipeLeftRemovesAndPaidMarkToggles() throws Exception {
        RechargeActivity activity = openWithQueue();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // The tests rely on the two entries getting consecutive ids, so first + 1 is the 30
        // recharge at position 1.
        int first = activity.getRecharges().get(0).getId();

        // Tapping image_payout on row 1 marks that entry paid in the table at once, without
        // sending anything.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.image_payout).performClick();
        assertTrue(recharges().queryForId(first + 1).isPaid());

        // The ItemTouchHelper is the list's first item decoration. Its private mCallback field is
        // read by reflection so that onSwiped can be called directly rather than simulating a
        // drag.
        ItemTouchHelper helper = (ItemTouchHelper) list.getItemDecorationAt(0);
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        ((ItemTouchHelper.Callback) callback.get(helper)).onSwiped(list.findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT);
        // Swiping row 0 to the left removes it from the list and deletes it from the table, and
        // the total text drops to 1.
        assertEquals(1, activity.getRecharges().size());
        assertEquals(null, recharges().queryForId(first));
        assertEquals(activity.getString(R.string.total, 1), ((TextView) activity.findViewById(R.id.textViewTotal)).getText().toString());
    }

    @Test
    public void sendsOverTheInternet() throws Exception {
        registerSeller(server, DefaultConfiguration.INTERNET_CONNECTION);
        RechargeActivity activity = openWithQueue();
        int first = activity.getRecharges().get(0).getId();
        send(activity);

        dialogShowing("solicitadas satisfactoriamente");
        // After an internet send the queue is empty and the stored entries are marked "Sent".
        assertTrue(activity.getRecharges().isEmpty());
        assertEquals("Sent", recharges().queryForId(first).getStatus());
        // The stored credit drops by the 20 + 30 sent; 450 matches a starting balance of 500.
        assertEquals(450f, preferences().getFloat("credit", 0), 0.001);
        // The server keeps the second entry, under the same id as in the app, as "Processing" with
        // amount 30.
        RetailState.Recharge recorded = server.state.find(SELLER, first + 1);
        assertEquals("Processing", recorded.state);
        assertEquals(30, recorded.amount);
    }

    @Test
    public void refusedSendLeavesTheRechargesUnsent() throws Exception {
        registerSeller(server, DefaultConfiguration.INTERNET_CONNECTION);
        // Overwriting encryption_key after registration makes the send get refused, and the app
        // shows error_406.
        preferences().edit().putString("encryption_key", "NotTheSellersKey").commit();
        RechargeActivity activity = openWithQueue();
        int first = activity.getRecharges().get(0).getId();
        send(activity);

        dialogShowing(activity.getString(R.string.error_406));
        // A refused send marks the entries "Unsent" but keeps them queued, and server.state
        // records no recharge.
        assertEquals("Unsent", recharges().queryForId(first).getStatus());
        assertEquals(2, activity.getRecharges().size());
        assertTrue(server.state.recharges.isEmpty());
    }

    @Test
    public void sendsByMailAndReadsTheStatesInTheBackground() throws Exception {
        registerSeller(server, DefaultConfiguration.EMAIL_CONNECTION);
        RechargeActivity activity = openWithQueue();
        int first = activity.getRecharges().get(0).getId();
        send(activity);

        // By mail, this confirmation appears once the request is sent. The recharge states are
        // only read later.
        dialogShowing("enviadas al servidor satisfactoriamente");
        assertEquals("Sent", recharges().queryForId(first).getStatus());
        assertEquals(450f, preferences().getFloat("credit", 0), 0.001);
        // Both recharges already reach server.state while their local status is still "Sent".
        assertEquals(2, server.state.recharges.size());

        // The background reader waits 45 s before it reads the stand-in's answer
        waitFor(() -> {
            try {
                return recharges().queryForId(first + 1).getStatus().equals("Completed");
            } catch (Exception e) {
                // queryForId throws checked exceptions, which the lambda cannot throw, so they are
                // wrapped.
                throw new RuntimeException(e);
            }
        });
        assertEquals("Recarga completada", recharges().queryForId(first + 1).getMessage());
        // The first entry is also "Completed" by the time the second one is.
        assertEquals("Completed", recharges().queryForId(first).getStatus());
    }

    @Test
    public void queueSurvivesTheScreenBeingRecreated() throws Exception {
        org.robolectric.android.controller.ActivityController<RechargeActivity> controller =
                Robolectric.buildActivity(RechargeActivity.class).setup();
        controller.get().addRecharges(Arrays.asList(queued("55123456", 20), queued("55654321", 30)));

        // The rebuilt instance must still list both entries. The table still holds two rows, and
        // the total text shows 2.
        RechargeActivity activity = controller.recreate().get();
        assertEquals(2, activity.getRecharges().size());
        assertEquals(2, recharges().countOf());
        assertEquals(activity.getString(R.string.total, 2), ((TextView) activity.findViewById(R.id.textViewTotal)).getText().toString());
    }

    @Test
    public void connectionTypeChangesFromTheMenu() {
        RechargeActivity activity = Robolectric.buildActivity(RechargeActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.change_connection_type);
        // Item 1 of the connection dialog is the internet choice. It is kept both in the
        // activity's connectionType field and in the "connection_type" preference.
        clickItem(dialogShowing(activity.getString(R.string.pref_title_connection)), 1);

        assertEquals(DefaultConfiguration.INTERNET_CONNECTION, activity.connectionType);
        assertEquals(DefaultConfiguration.INTERNET_CONNECTION, preferences().getString("connection_type", null));
    }

    @Test
    public void creditAndPreRechargePeriodAreRefreshedOnOpening() {
        registerSeller(server, DefaultConfiguration.EMAIL_CONNECTION);
        // Credit and period are set on the server before the screen is built, so they can only
        // reach the screen through the refresh done on opening.
        server.state.users.get(SELLER).credit = 321.5;
        server.state.periodo = "Pre-recarga del 20 al 25";
        RechargeActivity activity = Robolectric.buildActivity(RechargeActivity.class).setup().get();

        TextView credit = activity.findViewById(R.id.textViewCredit);
        // The credit text is filled after setup returns, so the test waits until it shows 321.5
        // formatted with R.string.credit.
        waitFor(() -> credit.getText().toString().equals(activity.getString(R.string.credit, 321.5f)));
        assertEquals(321.5f, preferences().getFloat("credit", 0), 0.001);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.list_header_periodo).getVisibility());
        assertEquals("Pre-recarga del 20 al 25", ((TextView) activity.findViewById(R.id.textViewPeriodo)).getText().toString());
        // Showing the period leaves the server's value in place.
        assertFalse(server.state.periodo.isEmpty());
    }
}
