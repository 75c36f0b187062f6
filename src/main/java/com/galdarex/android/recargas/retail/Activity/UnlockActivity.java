/*
 * Guards entry to MainActivity with a pin stored in the shared "MultiCuba" preferences. With no
 * stored pin it sends the user to ChangePinActivity instead. Otherwise, both the keyboard action
 * and the unlock button call attemptUnlock, which opens MainActivity on an exact match. Every exit
 * path finishes this screen.
 */
package com.galdarex.android.recargas.retail.Activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.galdarex.android.recargas.retail.R;

public class UnlockActivity extends AppCompatActivity {

    private String pin;
    /**
     * A reference to the views.
     */
    private EditText pinEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unlock);
        ActionBar actionBar = getSupportActionBar();
        actionBar.hide();

        SharedPreferences preferences = getApplicationContext().getSharedPreferences("MultiCuba", Context.MODE_PRIVATE);
        pin = preferences.getString("pin", null);

        // Finishes right away, so this screen does not stay in the back stack. The views are never
        // wired, because the activity is closing.
        if (pin == null) {
            Intent intent = new Intent(UnlockActivity.this, ChangePinActivity.class);
            startActivity(intent);
            finish();
        } else {
            // Find views
            pinEditText = findViewById(R.id.pin);
            pinEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                    // Fires for the action id matching R.id.unlock or for IME_NULL, which is sent
                    // when Enter is pressed. Returning true consumes the event.
                    if (id == R.id.unlock || id == EditorInfo.IME_NULL) {
                        attemptUnlock();
                        return true;
                    }
                    return false;
                }
            });

            Button signInButton = findViewById(R.id.unlock);
            signInButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    attemptUnlock();
                }
            });
        }
    }

    private void attemptUnlock() {
        // pin is non-null here because attemptUnlock is wired only when a pin exists. The match is
        // exact, with no trimming.
        if (pin.equals(pinEditText.getText().toString())) {
            Intent intent = new Intent(UnlockActivity.this, MainActivity.class);
            startActivity(intent);
            finish();
        } else {
            // Cleared on a mismatch so the next attempt starts from an empty field.
            pinEditText.getText().clear();
            pinEditText.setError(getString(R.string.error_invalid_pin));
        }
    }
}
