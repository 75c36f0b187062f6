/*
 * Follows the PIN flow through three screens. A registered user with no PIN goes from
 * LoginActivity to UnlockActivity and on to ChangePinActivity. There, two different entries are
 * refused, and a matching pair stores the "pin" preference and opens MainActivity. With a PIN
 * already stored, UnlockActivity refuses a wrong one, clears the field and stays, while the right
 * one opens MainActivity.
 */
package com.galdarex.android.recargas.retail.Activity;

import static com.galdarex.android.recargas.retail.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.galdarex.android.recargas.retail.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The first PIN, then unlocking with it.
 */
@RunWith(RobolectricTestRunner.class)
public class UnlockActivityTest {

    @Test
    public void firstUnlockSetsThePin() {
        preferences().edit().putBoolean("is_register", true).commit();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        UnlockActivity unlock = next(login, UnlockActivity.class);
        // With no "pin" stored, UnlockActivity sends the user on to ChangePinActivity.
        ChangePinActivity change = next(unlock, ChangePinActivity.class);

        type(change, R.id.pin, "4321");
        type(change, R.id.pin_confirm, "4322");
        click(change.getWindow().getDecorView(), R.id.save_pin);
        // 4321 against 4322 fails the match, so the error sits on the confirm field and no PIN is
        // stored.
        assertEquals(change.getString(R.string.error_pin_mismatch), ((EditText) change.findViewById(R.id.pin_confirm)).getError());
        assertNull(preferences().getString("pin", null));

        type(change, R.id.pin_confirm, "4321");
        click(change.getWindow().getDecorView(), R.id.save_pin);
        // Retyping only the confirm field is enough, since the first entry is still in the pin
        // field.
        assertEquals("4321", preferences().getString("pin", null));
        next(change, MainActivity.class);
    }

    @Test
    public void unlocksWithThePinOnly() {
        preferences().edit().putBoolean("is_register", true).putString("pin", "1234").commit();
        UnlockActivity unlock = Robolectric.buildActivity(UnlockActivity.class).setup().get();

        type(unlock, R.id.pin, "9999");
        click(unlock.getWindow().getDecorView(), R.id.unlock);
        EditText pin = unlock.findViewById(R.id.pin);
        assertEquals(unlock.getString(R.string.error_invalid_pin), pin.getError());
        // A wrong PIN empties the field and starts no other activity.
        assertEquals("", pin.getText().toString());
        assertNull(shadowOf(unlock).getNextStartedActivity());

        type(unlock, R.id.pin, "1234");
        click(unlock.getWindow().getDecorView(), R.id.unlock);
        next(unlock, MainActivity.class);
    }
}
