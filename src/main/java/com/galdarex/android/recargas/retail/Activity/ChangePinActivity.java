/*
 * Saves the PIN, typed twice, under PhoneParams.PIN and then replaces itself with the main screen.
 */
package com.galdarex.android.recargas.retail.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.galdarex.android.recargas.retail.Configuration.PhoneParams;
import com.galdarex.android.recargas.retail.R;
import com.galdarex.android.recargas.retail.Util.ConfigUtil;

/**
 * Sets the PIN, typed twice, that UnlockActivity asks for; then opens the main screen.
 */
public class ChangePinActivity extends AppCompatActivity {

    private EditText pinEditText;
    private EditText confirmEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_pin);

        pinEditText = findViewById(R.id.pin);
        confirmEditText = findViewById(R.id.pin_confirm);
        findViewById(R.id.save_pin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                savePin();
            }
        });
    }

    private void savePin() {
        String pin = pinEditText.getText().toString();

        // An empty PIN is refused before any comparison; only the first field is checked for
        // emptiness, and a mismatch puts its error on the confirmation field.
        if (TextUtils.isEmpty(pin)) {
            pinEditText.setError(getString(R.string.error_field_required));
        } else if (!pin.equals(confirmEditText.getText().toString())) {
            confirmEditText.setError(getString(R.string.error_pin_mismatch));
        } else {
            ConfigUtil.getPreferences(this).edit().putString(PhoneParams.PIN, pin).apply();
            // finish removes this screen, so Back from the main screen does not return to the PIN
            // form.
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }
}
