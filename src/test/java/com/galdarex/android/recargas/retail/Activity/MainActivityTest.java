/*
 * Drives MainActivity against a RetailServer from startServer to check two features: refreshing
 * the state of sent recharges, by mail or over the internet, and searching recharges by phone
 * number. Each test starts from a fresh database and a new server and registers the seller with
 * one connection type. It then seeds recharges through storeRecharge and server.state, clicks
 * through the dialogs, and checks the stored credit, rate and recharge states. The server is
 * stopped after every test, so the next one begins with empty server state.
 */
package com.galdarex.android.recargas.retail.Activity;

import static com.galdarex.android.recargas.retail.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.galdarex.android.recargas.retail.Adapter.Main.SearchResultItem;
import com.galdarex.android.recargas.retail.Configuration.DefaultConfiguration;
import com.galdarex.android.recargas.retail.Entity.Recharge;
import com.galdarex.android.recargas.retail.R;
import com.galdarex.android.recargas.retail.ServerRequest.SearchPhoneRequest;
import com.galdarex.android.recargas.retail.ServerRequest.UpdateRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import retailserver.RetailServer;

/**
 * Updating the state and searching a number from the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Created anew in setUp and stopped in tearDown. The tests write into server.state to seed
     * users, credit and recharges.
     */
    private RetailServer server;

    @Before
    public void setUp() throws Exception {
        freshDatabase();
        server = startServer();
        // Set before any activity is built, so every screen in these tests reads the value 1.
        DefaultConfiguration.TIME_WAITING = 1;
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    /** Two sent recharges; the stand-in's credit covers the first only. */
    private void twoSentRecharges() throws Exception {
        // Ids 1 and 2 with amounts 20 and 50, both "Sent". assertStatesStored later reads them
        // back by these ids.
        storeRecharge(server, 1, "55123456", 20, "Sent", new Date());
        storeRecharge(server, 2, "55654321", 50, "Sent", new Date());
        // A credit of 60 pays the 20 recharge and leaves 40, but cannot pay the 50 one. That is
        // why assertStatesStored expects credit 40, id 1 "Completed", and id 2 "Failed" with the
        // insufficient-credit message.
        server.state.users.get(SELLER).credit = 60;
    }

    private void assertStatesStored() throws Exception {
        assertEquals(40f, preferences().getFloat("credit", 0), 0.001);
        assertEquals(47.5f, preferences().getFloat("rate_50", 0), 0.001);
        assertEquals("Completed", recharges().queryForId(1).getStatus());
        Recharge failed = recharges().queryForId(2);
        assertEquals("Failed", failed.getStatus());
        assertEquals("Crédito insuficiente", failed.getMessage());
    }

    private MainActivity clickUpdate() {
        // A new MainActivity is built on each call. Which dialogs follow the update button depends
        // on the connection type the seller was registered with.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(activity.getWindow().getDecorView(), R.id.request_update_button);
        return activity;
    }

    @Test
    public void updatesByMailSendingThenReading() throws Exception {
        registerSeller(server, DefaultConfiguration.EMAIL_CONNECTION);
        twoSentRecharges();
        java.io.PrintStream stdout = System.out;
        java.io.ByteArrayOutputStream printed = new java.io.ByteArrayOutputStream();
        // System.out is swapped for an autoflushing buffer, so everything printed during the mail
        // exchange can be searched afterwards.
        System.setOut(new java.io.PrintStream(printed, true));
        try {
            clickUpdate();
            // By mail, the update first offers a choice. Item 0 sends a new request.
            clickItem(dialogShowing("Enviar petición"), 0);
            // The request counts as sent once mailsTo reports at least one mail for SELLER.
            waitFor(() -> mailsTo(server, SELLER) > 0);
        } finally {
            // Restored in finally, so a failing click or a timeout does not leave later tests
            // printing into the buffer.
            System.setOut(stdout);
        }
        // The SMTP exchange, login included, is not printed
        assertFalse(printed.toString().contains("AUTH"));
        passWait(2);
        dialogShowing("actualizada con éxito");
        assertStatesStored();
    }

    @Test
    public void updatesByMailReadingAnEarlierAnswer() throws Exception {
        registerSeller(server, DefaultConfiguration.EMAIL_CONNECTION);
        twoSentRecharges();
        // The request is mailed before the screen is opened, so an answer already exists when the
        // activity asks for it.
        mailRequest(new UpdateRequest(recharges().queryForAll()));
        waitFor(() -> mailsTo(server, SELLER) > 0);

        clickUpdate();
        // Item 1 reads that earlier answer instead of sending again, so no passWait is needed
        // before the success dialog.
        clickItem(dialogShowing("Leer respuesta anterior"), 1);
        dialogShowing("actualizada con éxito");
        assertStatesStored();
    }

    @Test
    public void updatesOverTheInternet() throws Exception {
        registerSeller(server, DefaultConfiguration.INTERNET_CONNECTION);
        twoSentRecharges();
        // Over the internet no choice dialog appears. The success message follows the button press
        // directly.
        clickUpdate();
        dialogShowing("actualizada con éxito");
        assertStatesStored();
    }

    /**
     * The "search_dialog" fragment may not be attached yet when click returns, so the lookup waits
     * for it. It then hands back the fragment's Dialog for typing and pressing buttons.
     */
    private Dialog openSearch(MainActivity activity) {
        click(activity.getWindow().getDecorView(), R.id.go_to_search_phone_button);
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("search_dialog") != null);
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("search_dialog")).getDialog();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void searchListsTheMatchesOnTheResultsScreen() throws Exception {
        registerSeller(server, DefaultConfiguration.INTERNET_CONNECTION);
        twoSentRecharges();
        // A third recharge to the same number as id 1. This gives the search two matches and
        // leaves id 2 out.
        storeRecharge(server, 3, "55123456", 10, "Sent", new Date());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        Dialog search = openSearch(activity);
        ((EditText) search.findViewById(R.id.text_phone)).setText("551234");
        // The partial entry 551234 matches 55123456 (ids 1 and 3) but not 55654321, giving two
        // results.
        press(search, DialogInterface.BUTTON_POSITIVE);

        // ResultSearchActivity is started from the server's answer, so the test waits for the
        // started intent before taking it.
        waitFor(() -> org.robolectric.Shadows.shadowOf(activity).peekNextStartedActivity() != null);
        ResultSearchActivity results = next(activity, ResultSearchActivity.class);
        ArrayList<SearchResultItem> items = (ArrayList<SearchResultItem>) results.getIntent().getSerializableExtra("results");
        // The list passed in the "results" extra and the adapter on screen must agree on two rows.
        assertEquals(2, items.size());
        assertEquals(2, ((ListView) results.findViewById(R.id.results_list)).getAdapter().getCount());
        assertEquals("55123456", items.get(0).getPhone());
    }

    @Test
    public void searchRefusesShortEntriesAndReportsNoResults() {
        registerSeller(server, DefaultConfiguration.INTERNET_CONNECTION);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog search = openSearch(activity);
        EditText phone = search.findViewById(R.id.text_phone);

        // An entry of two digits is refused on the field itself with error_invalid_search.
        phone.setText("55");
        press(search, DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.error_invalid_search), phone.getError());

        // A full number with no stored recharge passes that check and ends in the no-results
        // dialog.
        phone.setText("59999999");
        press(search, DialogInterface.BUTTON_POSITIVE);
        dialogShowing("Sin resultados");
    }

    @Test
    public void previousSearchReadsTheEarlierAnswerByMail() throws Exception {
        registerSeller(server, DefaultConfiguration.EMAIL_CONNECTION);
        twoSentRecharges();
        // A search for 55654321 from Date(0) is mailed ahead, so its answer is waiting when the
        // screen opens.
        mailRequest(new SearchPhoneRequest(new Date(0), "55654321", null));
        waitFor(() -> mailsTo(server, SELLER) > 0);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        Dialog search = openSearch(activity);
        // Ticking check_previous reads the earlier mailed answer, which is why the phone field is
        // left empty here.
        search.findViewById(R.id.check_previous).performClick();
        press(search, DialogInterface.BUTTON_POSITIVE);

        waitFor(() -> org.robolectric.Shadows.shadowOf(activity).peekNextStartedActivity() != null);
        ResultSearchActivity results = next(activity, ResultSearchActivity.class);
        assertNotNull(results);
        // Only id 2 has the number 55654321, hence one row.
        assertEquals(1, ((ListView) results.findViewById(R.id.results_list)).getAdapter().getCount());
    }
}
