package com.galdarex.android.recargas.retail.Activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.galdarex.android.recargas.retail.Configuration.PhoneParams;
import com.galdarex.android.recargas.retail.R;

/**
 * Edits, in the "MultiCuba" preferences, the settings that the other screens read.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getPreferenceManager().setSharedPreferencesName(PhoneParams.PREFERENCES_NAME);
        addPreferencesFromResource(R.xml.preferences);
    }
}
