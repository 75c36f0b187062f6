/*
 * Drives the login screen's registration form against a server started for each test, then checks
 * what ends up in the shared preferences and that the app moves on to the unlock screen. setUp
 * gives every test a fresh server and activity. fillForm types the credentials and a code, then
 * presses sign-in. After that the tests wait on a preference or a view to change rather than on a
 * fixed delay. The internet path stores the server URL first. The mail path waits for a message to
 * reach the server's mailbox before registration can finish.
 */
package com.galdarex.android.recargas.retail.Fragment.Login;

import static com.galdarex.android.recargas.retail.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.galdarex.android.recargas.retail.Activity.LoginActivity;
import com.galdarex.android.recargas.retail.Activity.UnlockActivity;
import com.galdarex.android.recargas.retail.Configuration.DefaultConfiguration;
import com.galdarex.android.recargas.retail.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import retailserver.RetailServer;
import retailserver.RetailState;

/**
 * Registering over the internet and by mail against the stand-in server, and a refused
 * code.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    private RetailServer server;
    private LoginActivity activity;

    @Before
    public void setUp() throws Exception {
        server = startServer();
        // TIME_WAITING is set before the activity is built so the activity starts with the short
        // value. It is a static field, so the change stays in place for later tests run in the
        // same JVM.
        DefaultConfiguration.TIME_WAITING = 1;
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        // Pairs with startServer in setUp, so no server outlives its test.
        server.stop();
    }

    private void fillForm(String code) {
        // Confirms the sign-in form is on display, not the wait screen, before anything is typed
        // into it.
        assertTrue(activity.findViewById(R.id.email_sign_in_button).isShown());
        type(activity, R.id.email, SELLER);
        type(activity, R.id.password, PASSWORD);
        type(activity, R.id.code, code);
        click(activity.getWindow().getDecorView(), R.id.email_sign_in_button);
    }

    @Test
    public void registersOverTheInternet() {
        // The URL is stored before internet mode is chosen so the request goes to this test's
        // server. It is read back afterwards to check that registration kept it.
        preferences().edit().putString("url_server", server.url()).commit();
        click(activity.getWindow().getDecorView(), R.id.radioButton_internet);
        // Internet mode hides the password block, while mail mode shows it, as registersByMail
        // checks.
        assertFalse(activity.findViewById(R.id.div_password).isShown());
        fillForm("123456");

        // Registration is only finished once is_register turns true, so the key, credit and rate
        // are read after that.
        waitFor(() -> preferences().getBoolean("is_register", false));
        RetailState.User seller = server.state.users.get(SELLER);
        assertEquals(seller.key, preferences().getString("encryption_key", null));
        assertEquals(server.url(), preferences().getString("url_server", null));
        // Credit and rate are stored as floats, so they are compared within 0.001.
        assertEquals(500f, preferences().getFloat("credit", 0), 0.001);
        assertEquals(19f, preferences().getFloat("rate_20", 0), 0.001);
        next(activity, UnlockActivity.class);
    }

    @Test
    public void registersByMail() throws Exception {
        click(activity.getWindow().getDecorView(), R.id.radioButton_correo);
        assertTrue(activity.findViewById(R.id.div_password).isShown());
        fillForm("123456");

        // The wait screen shows once the inscription is sent; the stand-in answers by mail
        waitFor(() -> activity.findViewById(R.id.update_sign_button) != null);
        assertEquals(SELLER, preferences().getString("email", null));
        // Registration by mail can only finish after a message for the seller's domain reaches the
        // server's mailbox, so the test waits for that before letting time pass.
        waitFor(() -> server.mail.getReceivedMessagesForDomain(SELLER).length > 0);
        passWait(2);

        waitFor(() -> preferences().getBoolean("is_register", false));
        assertEquals(server.state.users.get(SELLER).key, preferences().getString("encryption_key", null));
        next(activity, UnlockActivity.class);
    }

    @Test
    public void refusedCodeClearsTheCredentials() {
        click(activity.getWindow().getDecorView(), R.id.radioButton_correo);
        // 999999 differs from the 123456 that succeeds in the other tests, and it leads to the
        // refusal dialog checked below.
        fillForm("999999");
        waitFor(() -> activity.findViewById(R.id.update_sign_button) != null);
        waitFor(() -> server.mail.getReceivedMessagesForDomain(SELLER).length > 0);
        passWait(2);

        // By the time the refusal dialog shows, the stored email and password have already been
        // removed.
        Dialog dialog = dialogShowing("no es válido");
        assertNull(preferences().getString("email", null));
        assertNull(preferences().getString("passw", null));
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // The neutral button dismisses the refusal and returns to the sign-in form, with the wait
        // screen's button gone and no registration recorded.
        waitFor(() -> activity.findViewById(R.id.email_sign_in_button) != null);
        assertTrue(activity.findViewById(R.id.update_sign_button) == null);
        assertTrue(!preferences().getBoolean("is_register", false));
    }
}
