/*
 * Two Robolectric tests of how LoginActivity reacts to the boolean "is_register" in the
 * "MultiCuba" shared preferences. With nothing stored, the activity stays on screen, shows the
 * register form and has an "imei" preference written. With the flag set, it starts UnlockActivity
 * instead. Each test builds the activity through setup(), so the choice is made before the
 * assertions run.
 */
package com.galdarex.android.recargas.retail.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.galdarex.android.recargas.retail.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The launcher opens the register form, or the unlock screen once registered.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void newUserSeesTheRegisterForm() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        View internetRadio = activity.findViewById(R.id.radioButton_internet);
        assertNotNull(internetRadio);
        assertEquals(View.VISIBLE, internetRadio.getVisibility());
        // A non-null "imei" here shows that the value is written while the activity is set up,
        // before any user input.
        assertNotNull(activity.getPreferences().getString("imei", null));
    }

    @Test
    public void registeredUserGoesToUnlock() {
        // The flag has to be committed before buildActivity, because the redirect is decided
        // during setup().
        RuntimeEnvironment.getApplication().getSharedPreferences("MultiCuba", 0).edit()
                .putBoolean("is_register", true).commit();

        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(UnlockActivity.class.getName(), next.getComponent().getClassName());
    }
}
