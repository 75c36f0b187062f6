/*
 * Drives UserActivity, the seller's tree of users, against a RetailServer seeded with three users:
 * Hijo Uno and Hijo Dos under the seller, and Nieto under Hijo Uno. Each test registers the
 * seller, fetches the tree, opens a user's long-press menu through action, walks its dialogs, then
 * checks server.state and the list. All tests but the last run over the internet. The last repeats
 * several commands by mail, where each answer shows only after a mail reaches the seller and
 * passWait runs. Row positions shift as the tree expands, collapses or refreshes, so positionOf is
 * called afresh each time.
 */
package com.galdarex.android.recargas.retail.Activity;

import static com.galdarex.android.recargas.retail.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.galdarex.android.recargas.retail.Adapter.User.UserItem;
import com.galdarex.android.recargas.retail.Configuration.DefaultConfiguration;
import com.galdarex.android.recargas.retail.Fragment.User.AddUserFragment;
import com.galdarex.android.recargas.retail.Fragment.User.DetailUserFragment;
import com.galdarex.android.recargas.retail.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

import retailserver.RetailServer;
import retailserver.RetailState;

/**
 * The user tree and the commands on its users, over the internet and by mail.
 */
@RunWith(RobolectricTestRunner.class)
public class UserActivityTest {

    private RetailServer server;
    /**
     * Set by open; every helper below reads it.
     */
    private UserActivity activity;

    /**
     * Puts a user straight into server.state, keyed by email. responsable holds the parent's email
     * and decides where the user hangs in the tree. Cost, phone and code are the same for every
     * seeded user.
     */
    private void addUser(String email, String name, double credit, String responsable) {
        RetailState.User user = new RetailState.User();
        user.email = email;
        user.name = name;
        user.credit = credit;
        user.cost = "1.0";
        user.phone = "55000000";
        user.code = "111111";
        user.responsable = responsable;
        server.state.users.put(email, user);
    }

    @Before
    public void setUp() throws Exception {
        freshDatabase();
        server = startServer();
        DefaultConfiguration.TIME_WAITING = 1;
        // Credits of 50, 200 and 300 mean only Hijo Uno is under 100, which the tree update
        // reports as 1 user.
        addUser("hijo1@nauta.cu", "Hijo Uno", 50, SELLER);
        addUser("nieto@nauta.cu", "Nieto", 200, "hijo1@nauta.cu");
        addUser("hijo2@nauta.cu", "Hijo Dos", 300, SELLER);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    private void open(String connectionType) {
        // Registration comes first so the connection type is already stored when the activity is
        // built.
        registerSeller(server, connectionType);
        activity = Robolectric.buildActivity(UserActivity.class).setup().get();
    }

    private ListView list() {
        return activity.findViewById(R.id.user_listview);
    }

    /**
     * Searches the adapter's current rows by name and returns -1 when no visible row has that
     * name.
     */
    private int positionOf(String name) {
        for (int i = 0; i < list().getAdapter().getCount(); i++) {
            if (((UserItem) list().getAdapter().getItem(i)).getUser().getName().equals(name)) return i;
        }
        return -1;
    }

    private void updateTree(String answer) {
        shadowOf(activity).clickMenuItem(R.id.update_tree);
        // Refreshing the tree asks for confirmation first; the text of the answer is checked
        // afterwards.
        press(dialogShowing("¿Desea actualizar"), DialogInterface.BUTTON_POSITIVE);
        dialogShowing(answer);
    }

    /** A long press on the user and the chosen entry of its menu. */
    private void action(String name, int action) {
        int position = positionOf(name);
        // Calls the long-click listener directly with a null view, passing the row position as
        // both position and id.
        list().getOnItemLongClickListener().onItemLongClick(list(), null, position, position);
        // The user menu is recognised by its "Crear usuario" entry. The entry is picked by index,
        // using the UserActivity.ACTION_ constants.
        clickItem(dialogShowing("Crear usuario"), action);
    }

    private void confirm(String answer) {
        press(dialogShowing("¿Está seguro"), DialogInterface.BUTTON_POSITIVE);
        dialogShowing(answer);
    }

    private static void typeIn(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    @Test
    public void updatesTheTreeAndExpandsAndCollapsesIt() {
        open(DefaultConfiguration.INTERNET_CONNECTION);
        updateTree("tiene 1 usuario(s) con menos de $100");
        // The seller plus three users gives four rows with everything expanded.
        assertEquals(4, list().getAdapter().getCount());

        int hijo = positionOf("Hijo Uno");
        // Clicking Hijo Uno hides Nieto (3 rows); clicking again shows Nieto again (4 rows).
        list().performItemClick(null, hijo, hijo);
        assertEquals(3, list().getAdapter().getCount());
        list().performItemClick(null, hijo, hijo);
        assertEquals(4, list().getAdapter().getCount());

        shadowOf(activity).clickMenuItem(R.id.collapse_all);
        // Collapsing everything leaves a single row.
        assertEquals(1, list().getAdapter().getCount());
        shadowOf(activity).clickMenuItem(R.id.expand_all);
        assertEquals(4, list().getAdapter().getCount());
    }

    @Test
    public void searchHighlightsMatchesUntilBack() {
        open(DefaultConfiguration.INTERNET_CONNECTION);
        updateTree("actualizado satisfactoriamente");
        activity.findViewById(R.id.search_user).performClick();
        Dialog search = dialogShowing("Buscar usuario");
        // "niet" matches Nieto only. The match is selected, and its parent is expanded so that the
        // row is visible.
        typeIn(search, R.id.text_search, "niet");
        press(search, DialogInterface.BUTTON_POSITIVE);

        UserItem nieto = (UserItem) list().getAdapter().getItem(positionOf("Nieto"));
        assertTrue(nieto.isSelected());
        assertTrue(nieto.getParent().isExpand());
        assertFalse(((UserItem) list().getAdapter().getItem(positionOf("Hijo Dos"))).isSelected());

        // The first back press clears the highlight rather than finishing the activity.
        activity.onBackPressed();
        assertFalse(nieto.isSelected());
        assertFalse(activity.isFinishing());
    }

    private View formOf(Class<? extends Fragment> type) {
        // The form fragment appears after the menu click, so the lookup waits for an instance of
        // the type with a view and then takes the first one.
        waitFor(() -> activity.getSupportFragmentManager().getFragments().stream().anyMatch(f -> type.isInstance(f) && f.getView() != null));
        return activity.getSupportFragmentManager().getFragments().stream().filter(type::isInstance).findFirst().get().getView();
    }

    @Test
    public void createsAndEditsUsers() {
        open(DefaultConfiguration.INTERNET_CONNECTION);
        updateTree("actualizado satisfactoriamente");

        // Creating from Hijo Dos's menu makes the new user its child, which is checked through
        // responsable below.
        action("Hijo Dos", UserActivity.ACTION_CREATE_USER);
        View form = formOf(AddUserFragment.class);
        ((EditText) form.findViewById(R.id.text_name)).setText("Nuevo");
        ((EditText) form.findViewById(R.id.text_email)).setText("nuevo@nauta.cu");
        ((EditText) form.findViewById(R.id.text_phone)).setText("55999999");
        ((EditText) form.findViewById(R.id.text_cost)).setText("1.5");
        ((EditText) form.findViewById(R.id.text_credit)).setText("40");
        ((EditText) form.findViewById(R.id.text_code)).setText("12a");
        // A code containing a letter is refused with error_invalid_format_code, and no
        // confirmation dialog appears yet.
        form.findViewById(R.id.buttonAccept).performClick();
        assertEquals(activity.getString(R.string.error_invalid_format_code), ((EditText) form.findViewById(R.id.text_code)).getError());

        // The generator fills in an accepted code, which is read back so it can be compared with
        // what the server stores.
        form.findViewById(R.id.code_generator_button).performClick();
        String code = ((EditText) form.findViewById(R.id.text_code)).getText().toString();
        form.findViewById(R.id.buttonAccept).performClick();
        confirm("fue creado");
        RetailState.User created = server.state.users.get("nuevo@nauta.cu");
        assertEquals("hijo2@nauta.cu", created.responsable);
        assertEquals(code, created.code);
        assertEquals(40, created.credit, 0.001);

        action("Hijo Dos", UserActivity.ACTION_EDIT_USER);
        View edit = formOf(AddUserFragment.class);
        // The edit form is filled from the user's data after it appears, so the test waits for the
        // email before changing the name.
        waitFor(() -> "hijo2@nauta.cu".equals(((EditText) edit.findViewById(R.id.text_email)).getText().toString()));
        ((EditText) edit.findViewById(R.id.text_name)).setText("Hijo Segundo");
        edit.findViewById(R.id.buttonAccept).performClick();
        confirm("fue editado");
        assertEquals("Hijo Segundo", server.state.users.get("hijo2@nauta.cu").name);
        updateTree("actualizado");
        assertTrue(positionOf("Hijo Segundo") >= 0);
        // After the refresh, the new child is listed below its parent.
        assertTrue(positionOf("Nuevo") > positionOf("Hijo Segundo"));
    }

    /**
     * Enters a wrong code first and expects a field error in the still-open dialog, then the right
     * one. After confirming, the dialog must be closed.
     */
    private void securityCode(String name, int action, String wrong, String right, String answer) {
        action(name, action);
        Dialog dialog = dialogShowing(name);
        typeIn(dialog, R.id.text_code, wrong);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertNotNull(((TextView) dialog.findViewById(R.id.text_code)).getError());
        typeIn(dialog, R.id.text_code, right);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        confirm(answer);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void restartsAndUpdatesTheSecurityCode() {
        open(DefaultConfiguration.INTERNET_CONNECTION);
        updateTree("actualizado");
        // Marking Nieto as registered lets the test see the restart turn the flag back to false.
        server.state.users.get("nieto@nauta.cu").registered = true;

        // 123 and, below, 12345a are refused; the six-digit codes are accepted and stored on the
        // server.
        securityCode("Nieto", UserActivity.ACTION_RESTART_USER, "123", "654321", "fue reiniciado");
        assertEquals("654321", server.state.users.get("nieto@nauta.cu").code);
        assertFalse(server.state.users.get("nieto@nauta.cu").registered);

        securityCode("Hijo Dos", UserActivity.ACTION_UPDATE_CODE, "12345a", "777777", "fue actualizado");
        assertEquals("777777", server.state.users.get("hijo2@nauta.cu").code);
    }

    @Test
    public void enablesDisablesAndForbidsRecharging() {
        open(DefaultConfiguration.INTERNET_CONNECTION);
        updateTree("actualizado");

        action("Nieto", UserActivity.ACTION_ACTIVATE_USER);
        // Item 1 in this dialog, and in the allow dialog below, is the disabling or forbidding
        // choice.
        clickItem(dialogShowing("Habilitar/Deshabilitar Nieto"), 1);
        confirm("fue deshabilitado");
        assertFalse(server.state.users.get("nieto@nauta.cu").enabled);

        action("Nieto", UserActivity.ACTION_ACTIVATE_CREDIT);
        clickItem(dialogShowing("Autorizar/Prohibir"), 1);
        confirm("no puede recargar");
        assertFalse(server.state.users.get("nieto@nauta.cu").allowed);

        action("Nieto", UserActivity.ACTION_RESEND_INSCRIPTION);
        // The answer names Nieto's email.
        confirm("reenviada a nieto@nauta.cu");

        updateTree("actualizado");
        // After the refresh, the user object in the list carries the disabled flag from the
        // server.
        assertFalse(((UserItem) list().getAdapter().getItem(positionOf("Nieto"))).getUser().isEnabled());
    }

    /**
     * A null answer means the amount is expected to be refused: the field must show the number
     * error, and the neutral button then dismisses the dialog.
     */
    private void creditDialog(String name, int action, String amount, int button, String answer) {
        action(name, action);
        Dialog dialog = dialogShowing(name);
        typeIn(dialog, R.id.text_credit, amount);
        press(dialog, button);
        if (answer == null) {
            assertEquals("Debe ingresar un número", ((TextView) dialog.findViewById(R.id.text_credit)).getError());
            press(dialog, DialogInterface.BUTTON_NEUTRAL);
        } else {
            confirm(answer);
        }
    }

    @Test
    public void assignsRemovesZeroesAndSpreadsCredit() {
        open(DefaultConfiguration.INTERNET_CONNECTION);
        updateTree("actualizado");

        creditDialog("Hijo Dos", UserActivity.ACTION_ASSIGN_CREDIT, "abc", DialogInterface.BUTTON_POSITIVE, null);
        // The positive button adds, 300 + 25 = 325; the negative one subtracts, 325 - 10 = 315.
        creditDialog("Hijo Dos", UserActivity.ACTION_ASSIGN_CREDIT, "25", DialogInterface.BUTTON_POSITIVE, "es ahora 325.00");
        creditDialog("Hijo Dos", UserActivity.ACTION_ASSIGN_CREDIT, "10", DialogInterface.BUTTON_NEGATIVE, "es ahora 315.00");

        action("Hijo Dos", UserActivity.ACTION_CREDIT_ZERO);
        confirm("es ahora 0");
        assertEquals(0, server.state.users.get("hijo2@nauta.cu").credit, 0.001);

        // Spreading 5 over Hijo Uno's subtree reaches two users: Hijo Uno, 50 + 5 = 55, and Nieto,
        // 200 + 5 = 205.
        creditDialog("Hijo Uno", UserActivity.ACTION_CREDIT_TREE, "5", DialogInterface.BUTTON_POSITIVE, "a 2 usuario(s)");
        assertEquals(55, server.state.users.get("hijo1@nauta.cu").credit, 0.001);
        assertEquals(205, server.state.users.get("nieto@nauta.cu").credit, 0.001);
    }

    @Test
    public void summaryForARangeIsShownAndKeptInTheDetails() throws Exception {
        open(DefaultConfiguration.INTERNET_CONNECTION);
        updateTree("actualizado");
        // One "Completed" recharge of 20 by Nieto. Hijo Uno's summary must include it, since Nieto
        // is below Hijo Uno.
        RetailState.Recharge done = new RetailState.Recharge();
        done.id = 1;
        done.seller = "nieto@nauta.cu";
        done.client = "Cliente";
        done.number = "55111111";
        done.amount = 20;
        done.state = "Completed";
        done.solicited = new Date();
        server.state.recharges.add(done);

        action("Hijo Uno", UserActivity.ACTION_RESUME_RECHARGES);
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("picker_dialog") != null);
        Dialog picker = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("picker_dialog")).getDialog();
        // Even over the internet, the range picker shows the check_previous box.
        assertEquals(View.VISIBLE, picker.findViewById(R.id.check_previous).getVisibility());
        press(picker, DialogInterface.BUTTON_POSITIVE);
        // The summary shows Nieto's line and a title naming Hijo Uno.
        dialogShowing("Nieto: 1 recargas, $20");
        dialogShowing("Resumen de recargas de Hijo Uno");

        action("Nieto", UserActivity.ACTION_USER_DETAILS);
        // The details form keeps the summary line shown earlier, along with the email and the
        // credit of 200.
        String details = textOf(formOf(DetailUserFragment.class));
        assertTrue(details, details.contains("nieto@nauta.cu") && details.contains("200.0") && details.contains("Nieto: 1 recargas, $20"));
    }

    @Test
    public void byMailTheAnswerIsReadAfterTheWaitAndARefusalIsAnError() throws Exception {
        open(DefaultConfiguration.EMAIL_CONNECTION);
        // By mail, each command below waits for a mail to the seller and then passWait before its
        // answer dialog is expected.
        shadowOf(activity).clickMenuItem(R.id.update_tree);
        press(dialogShowing("¿Desea actualizar"), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> mailsTo(server, SELLER) > 0);
        passWait(2);
        dialogShowing("actualizado satisfactoriamente");
        assertEquals(4, list().getAdapter().getCount());

        action("Hijo Dos", UserActivity.ACTION_CREDIT_ZERO);
        press(dialogShowing("¿Está seguro"), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> mailsTo(server, SELLER) > 0);
        passWait(2);
        dialogShowing("es ahora 0");

        // Zeroing the seller itself is refused as outside its own tree, and its credit of 500
        // stays untouched.
        action("Vendedor", UserActivity.ACTION_CREDIT_ZERO);
        press(dialogShowing("¿Está seguro"), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> mailsTo(server, SELLER) > 0);
        passWait(2);
        dialogShowing("no pertenece a su árbol");
        assertEquals(500, server.state.users.get(SELLER).credit, 0.001);

        // A summary asked earlier is read with "previous"
        com.galdarex.android.recargas.retail.Entity.User hijo = ((UserItem) list().getAdapter().getItem(positionOf("Hijo Uno"))).getUser();
        // A summary for Hijo Uno covering today is mailed ahead. Ticking check_previous then reads
        // that answer, which holds no recharges.
        mailRequest(new com.galdarex.android.recargas.retail.ServerRequest.ResumeRechargesRequest(hijo, new Date(), new Date(), null));
        waitFor(() -> mailsTo(server, SELLER) > 0);
        action("Hijo Uno", UserActivity.ACTION_RESUME_RECHARGES);
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("picker_dialog") != null);
        Dialog picker = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("picker_dialog")).getDialog();
        picker.findViewById(R.id.check_previous).performClick();
        press(picker, DialogInterface.BUTTON_POSITIVE);
        dialogShowing("Hijo Uno: 0 recargas, $0");
    }
}
