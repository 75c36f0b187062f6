/*
 * Checks that values stored by SettingsActivity are the ones RechargeActivity uses. From a fresh
 * database the connection type starts as email. The test then sets internet, a default amount of
 * 30, the payout box and a minimum credit of 250 through the preference objects. Finally it builds
 * a RechargeActivity and opens its add form to read those values back.
 */
package com.galdarex.android.recargas.retail.Activity;

import static com.galdarex.android.recargas.retail.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.widget.CheckBox;
import android.widget.EditText;

import com.galdarex.android.recargas.retail.Configuration.DefaultConfiguration;
import com.galdarex.android.recargas.retail.Fragment.Recharge.AddFragment;
import com.galdarex.android.recargas.retail.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * What the settings screen stores is what the recharge screen then reads.
 */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class SettingsActivityTest {

    @Test
    public void settingsChangeWhatTheRechargeScreenUses() throws Exception {
        freshDatabase();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListPreference connection = (ListPreference) settings.findPreference("connection_type");
        assertEquals(DefaultConfiguration.EMAIL_CONNECTION, connection.getValue());

        // Setting values on the preference objects writes them to the shared preferences without
        // going through the views.
        connection.setValue(DefaultConfiguration.INTERNET_CONNECTION);
        ((ListPreference) settings.findPreference("default_mount")).setValue("30");
        ((CheckBoxPreference) settings.findPreference("payout")).setChecked(true);
        ((EditTextPreference) settings.findPreference("user_min_credit")).setText("250");

        // user_min_credit is checked straight from the preferences.
        assertEquals("250", preferences().getString("user_min_credit", null));
        RechargeActivity recharge = Robolectric.buildActivity(RechargeActivity.class).setup().get();
        // The new activity reads the connection type stored a moment earlier, not the email
        // default.
        assertEquals(DefaultConfiguration.INTERNET_CONNECTION, recharge.connectionType);

        // The add form is a fragment that appears after the click, so its view is used only once
        // waitFor sees an AddFragment with a view.
        click(recharge.getWindow().getDecorView(), R.id.button_add_recharge);
        waitFor(() -> recharge.fragment instanceof AddFragment && recharge.fragment.getView() != null);
        // The amount field shows the default of 30 with its converted value, and the payout box
        // comes checked from the "payout" preference.
        assertEquals("$30 (750.00 cup)", ((EditText) recharge.fragment.getView().findViewById(R.id.text_mount)).getText().toString());
        assertTrue(((CheckBox) recharge.fragment.getView().findViewById(R.id.checkBoxPayout)).isChecked());
    }
}
