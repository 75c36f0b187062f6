/*
 * Shared helpers for the Robolectric tests, which run the app against an in-process RetailServer
 * and keep its state and the app's in step. registerSeller writes one key into both the server's
 * user and the app's preferences, and storeRecharge writes a recharge into both the app's ORMLite
 * table and the server's list. waitFor and dialogShowing pump the main looper while the app's
 * background threads run, and the dialog helpers accept androidx and framework AlertDialogs alike.
 * freshDatabase clears ORMLite's process-wide helper so that the next recharges() call opens one
 * on the current test's application.
 */
package com.galdarex.android.recargas.retail;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.galdarex.android.recargas.retail.Database.DatabaseHelper;
import com.galdarex.android.recargas.retail.Entity.Recharge;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import java.lang.reflect.Field;
import java.sql.SQLException;
import java.time.Duration;
import java.util.Date;
import java.util.function.BooleanSupplier;

import retailserver.RetailServer;
import retailserver.RetailState;

/**
 * Shared steps of the tests: the stand-in server, a registered seller, waiting for the app's
 * background tasks, and the dialogs they show.
 */
public class TestSupport {

    /**
     * registerSeller looks this address up in the server's seeded users and dereferences the
     * result, so the seed file must contain it or the call throws a NullPointerException.
     */
    public static final String SELLER = "vendedor@nauta.cu";
    public static final String PASSWORD = "clave123";

    public static RetailServer startServer() throws Exception {
        // Port 0 lets the system choose a free port; url() then reports the bound one. The seed
        // path is resolved against the working directory.
        return new RetailServer("stubs/seed.json", 0);
    }

    public static SharedPreferences preferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MultiCuba", 0);
    }

    /** The seller as registered by the inscription: the same key on both sides. */
    public static void registerSeller(RetailServer server, String connectionType) {
        // The key is set here directly rather than through an inscription request, so the server's
        // signature check accepts HMACs made with the key stored in the preferences below.
        RetailState.User user = server.state.users.get(SELLER);
        user.key = "K3yOfTheSeller16";
        user.registered = true;
        // commit() writes synchronously, so an activity built right after this call reads these
        // values. Credit is stored with putFloat because SharedPreferences has no double setter.
        preferences().edit().putBoolean("is_register", true).putString("email", SELLER).putString("passw", PASSWORD)
                .putString("imei", "0123456789abcdef").putString("encryption_key", user.key)
                .putString("url_server", server.url()).putString("connection_type", connectionType)
                .putFloat("credit", (float) user.credit).putString("pin", "1234").commit();
    }

    /** Runs the main looper until the condition holds; background tasks run on real threads. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 70000;
        // The deadline is checked on every round before idling. On timeout, the assertion message
        // carries the text of the latest dialog, which shows where the app stopped.
        while (!condition.getAsBoolean()) {
            Dialog last = ShadowDialog.getLatestDialog();
            assertTrue("timed out; last dialog: " + (last == null ? null : textOf(last.getWindow().getDecorView())),
                    System.currentTimeMillis() < end);
            // Runs the work that background threads have posted to the main thread. The 30 ms
            // sleep then gives those real threads time to progress between rounds.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                // Wrapped so that lambda callers need not declare the checked exception; the
                // thread's interrupt flag is not restored.
                throw new RuntimeException(e);
            }
        }
    }

    /** Lets the mail wait (DefaultConfiguration.TIME_WAITING seconds) run out on Robolectric's clock. */
    public static void passWait(int seconds) {
        // Advances only the paused main looper's clock and runs the posts due within that time; no
        // real time passes for the background threads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    public static Dialog dialogShowing(String text) {
        waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Requires isShowing as well as the text, so a dismissed dialog with the same message
            // does not satisfy the wait.
            return dialog != null && dialog.isShowing() && textOf(dialog.getWindow().getDecorView()).contains(text);
        });
        return ShadowDialog.getLatestDialog();
    }

    /** All the text a view tree shows. */
    public static String textOf(View view) {
        StringBuilder text = new StringBuilder();
        // Walks the tree depth-first and ends each TextView's text with a newline; buttons are
        // TextViews, so their labels are included. A group holding "Error" and a button "OK" gives
        // "Error\nOK\n".
        if (view instanceof TextView) text.append(((TextView) view).getText()).append('\n');
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) text.append(textOf(group.getChildAt(i)));
        }
        return text.toString();
    }

    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    public static void click(View root, int id) {
        root.findViewById(id).performClick();
    }

    /** Starts the activity that the given one started last, as Android would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        // getNextStartedActivity removes the intent from the shadow's queue, so each call consumes
        // one started activity.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("expected " + type.getSimpleName() + " but got " + intent,
                intent != null && intent.getComponent().getClassName().equals(type.getName()));
        // setup() drives the new activity through create, start, resume and visible.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** ORMLite keeps one helper per process, while each test has a new application and files. */
    public static void freshDatabase() throws Exception {
        // Reads OpenHelperManager's private static fields by reflection. It closes the old helper
        // when it is a DatabaseHelper, then sets the helper to null and the count to 0, so
        // getHelper builds a new one.
        for (String name : new String[]{"helper", "instanceCount"}) {
            Field field = OpenHelperManager.class.getDeclaredField(name);
            field.setAccessible(true);
            if (field.get(null) instanceof DatabaseHelper) ((DatabaseHelper) field.get(null)).close();
            field.set(null, name.equals("helper") ? null : 0);
        }
    }

    public static Dao<Recharge, Integer> recharges() throws SQLException {
        // getHelper increments OpenHelperManager's instance count and nothing here releases it;
        // freshDatabase resets that count between tests.
        return OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class).getRechargeDao();
    }

    /** A recharge stored by the app and, unless its status is Unsent, recorded by the stand-in. */
    public static Recharge storeRecharge(RetailServer server, int id, String number, int mount, String status, Date date)
            throws SQLException {
        Recharge recharge = new Recharge();
        recharge.setId(id);
        recharge.setName("Cliente " + number);
        recharge.setNumber(number);
        recharge.setMount(mount);
        recharge.setStatus(status);
        recharge.setDate(date);
        recharges().create(recharge);
        // "Unsent" recharges exist only in the app. A null server stores the recharge locally
        // only.
        if (server != null && !status.equals("Unsent")) {
            RetailState.Recharge sent = new RetailState.Recharge();
            sent.id = id;
            sent.seller = SELLER;
            sent.client = recharge.getName();
            sent.number = number;
            sent.amount = mount;
            // The app's "Sent" becomes the server's "Processing", so the server's next update
            // charges the seller for it. Other statuses are copied as they are: a "Completed"
            // recharge stays "Completed" and is not charged again.
            sent.state = status.equals("Sent") ? "Processing" : status;
            sent.message = "En proceso";
            sent.solicited = date;
            server.state.recharges.add(sent);
        }
        return recharge;
    }

    /** Chooses an item of the list that a dialog shows. */
    public static void clickItem(Dialog dialog, int position) {
        android.widget.ListView list = dialog instanceof androidx.appcompat.app.AlertDialog
                ? ((androidx.appcompat.app.AlertDialog) dialog).getListView() : ((android.app.AlertDialog) dialog).getListView();
        // A fresh row view is built for the click, and the position is also passed as the item id.
        // Idling afterwards runs whatever the click posted.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses a dialog's button, androidx or framework alike. */
    public static void press(Dialog dialog, int which) {
        // which is a DialogInterface button constant such as BUTTON_POSITIVE. A dialog of neither
        // AlertDialog type gives a ClassCastException.
        View button = dialog instanceof androidx.appcompat.app.AlertDialog
                ? ((androidx.appcompat.app.AlertDialog) dialog).getButton(which) : ((android.app.AlertDialog) dialog).getButton(which);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** How many mails wait in a mailbox of the stand-in. */
    public static int mailsTo(RetailServer server, String email) {
        int count = 0;
        // Counts every mail the GreenMail server received, requests to the server and replies
        // alike, comparing only the first TO address exactly.
        for (javax.mail.internet.MimeMessage message : server.mail.getReceivedMessages()) {
            try {
                if (message.getRecipients(javax.mail.Message.RecipientType.TO)[0].toString().equals(email)) count++;
            } catch (javax.mail.MessagingException e) {
                throw new RuntimeException(e);
            }
        }
        return count;
    }

    /** A request mailed by the seller through the app's own classes, as an earlier session of the app did. */
    public static void mailRequest(com.galdarex.android.recargas.retail.ServerRequest.ServerRequest request) throws Exception {
        com.galdarex.android.recargas.retail.Cypher.CypherPHP cypher = new com.galdarex.android.recargas.retail.Cypher.CypherPHP();
        // The key comes from the preferences, so registerSeller or an inscription must have stored
        // it first. The subject is built with the stored imei and encrypted with that same key, as
        // is the body.
        String key = preferences().getString("encryption_key", null);
        com.galdarex.android.recargas.retail.Network.Mail.MailSender sender = new com.galdarex.android.recargas.retail.Network.Mail.MailSender(
                SELLER, PASSWORD, cypher.encrypt(request.getSubject(preferences().getString("imei", null)), key),
                cypher.encrypt(request.getJsonString(), key));
        // The sender must connect before it sends.
        sender.connect();
        sender.send();
    }
}
