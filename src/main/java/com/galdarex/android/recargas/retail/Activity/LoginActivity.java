package com.galdarex.android.recargas.retail.Activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.galdarex.android.recargas.retail.Configuration.PhoneParams;
import com.galdarex.android.recargas.retail.Database.DatabaseHelper;
import com.galdarex.android.recargas.retail.Fragment.Login.RegisterFragment;
import com.galdarex.android.recargas.retail.Fragment.Login.UpdateFragment;
import com.galdarex.android.recargas.retail.R;
import com.galdarex.android.recargas.retail.Util.ConfigUtil;
import com.galdarex.android.recargas.retail.Util.PhoneUtil;
import com.galdarex.android.recargas.retail.Util.ValidatorUtil;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher. A registered user goes to the unlock screen; otherwise the register form shows,
 * or the wait screen while an inscription sent by mail waits for its answer.
 */
public class LoginActivity extends AppCompatActivity {

    private DatabaseHelper databaseHelper;
    private boolean showWaitDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences preferences = getPreferences();
        // The device id sent with every request is made once and kept.
        if (preferences.getString(PhoneParams.IMEI, null) == null) {
            preferences.edit().putString(PhoneParams.IMEI, PhoneUtil.getEmeiCode()).apply();
        }

        if (preferences.getBoolean(PhoneParams.IS_REGISTER, false)) {
            startActivity(new Intent(this, UnlockActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.activity_login);
        if (savedInstanceState == null) {
            setFragment(preferences.getString(PhoneParams.EMAIL, null) == null ? 0 : 1);
        }
    }

    public SharedPreferences getPreferences() {
        return ConfigUtil.getPreferences(this);
    }

    /**
     * 0 shows the register form, 1 the screen that reads the inscription's answer by mail.
     */
    public void setFragment(int index) {
        Fragment fragment = index == 1 ? new UpdateFragment() : new RegisterFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.login_container, fragment).commit();
    }

    /**
     * The next wait screen counts down before reading the answer.
     */
    public void setShowWaitDialog() {
        showWaitDialog = true;
    }

    public boolean isShowWaitDialog() {
        return showWaitDialog;
    }

    /**
     * The device's accounts that are e-mail addresses, for the register form.
     */
    public ArrayAdapter<String> getEmailsAdapter() {
        List<String> emails = new ArrayList<>();
        for (Account account : AccountManager.get(this).getAccounts()) {
            if (ValidatorUtil.isEmailValid(account.name) && !emails.contains(account.name)) {
                emails.add(account.name);
            }
        }
        return new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, emails);
    }

    public DatabaseHelper getHelper() {
        if (databaseHelper == null) {
            databaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
        }
        return databaseHelper;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (databaseHelper != null) {
            OpenHelperManager.releaseHelper();
            databaseHelper = null;
        }
    }
}
