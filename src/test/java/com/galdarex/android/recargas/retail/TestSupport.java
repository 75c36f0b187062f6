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

import java.time.Duration;
import java.util.function.BooleanSupplier;

import retailserver.RetailServer;
import retailserver.RetailState;

/**
 * Shared steps of the job tests: the stand-in server, a registered seller, waiting for the app's
 * background tasks, and the dialogs they show.
 */
public class TestSupport {

    public static final String SELLER = "vendedor@nauta.cu";
    public static final String PASSWORD = "clave123";

    public static RetailServer startServer() throws Exception {
        return new RetailServer("stubs/seed.json", 0);
    }

    public static SharedPreferences preferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MultiCuba", 0);
    }

    /** The seller as registered by the inscription: the same key on both sides. */
    public static void registerSeller(RetailServer server, String connectionType) {
        RetailState.User user = server.state.users.get(SELLER);
        user.key = "K3yOfTheSeller16";
        user.registered = true;
        preferences().edit().putBoolean("is_register", true).putString("email", SELLER).putString("passw", PASSWORD)
                .putString("imei", "0123456789abcdef").putString("encryption_key", user.key)
                .putString("url_server", server.url()).putString("connection_type", connectionType)
                .putFloat("credit", (float) user.credit).putString("pin", "1234").commit();
    }

    /** Runs the main looper until the condition holds; background tasks run on real threads. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Lets the mail wait (DefaultConfiguration.TIME_WAITING seconds) run out on Robolectric's clock. */
    public static void passWait(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    public static Dialog dialogShowing(String text) {
        waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && textOf(dialog.getWindow().getDecorView()).contains(text);
        });
        return ShadowDialog.getLatestDialog();
    }

    /** All the text a view tree shows. */
    public static String textOf(View view) {
        StringBuilder text = new StringBuilder();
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
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("expected " + type.getSimpleName() + " but got " + intent,
                intent != null && intent.getComponent().getClassName().equals(type.getName()));
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
