/*
 * Dialog form that either creates a user or edits the current user of the hosting UserActivity,
 * chosen by the mode argument read in onCreate. The mode decides which fields are shown, which are
 * prefilled, which are validated and how getUserFromFields builds the User. On accept the fields
 * are validated, then a confirmation message and a create or edit request are handed to the
 * activity, with the fragment passed into the request.
 */
package com.galdarex.android.recargas.retail.Fragment.User;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.galdarex.android.recargas.retail.Activity.UserActivity;
import com.galdarex.android.recargas.retail.Entity.User;
import com.galdarex.android.recargas.retail.R;
import com.galdarex.android.recargas.retail.ServerRequest.CreateUserRequest;
import com.galdarex.android.recargas.retail.ServerRequest.EditUserRequest;
import com.galdarex.android.recargas.retail.Util.StringUtil;
import com.galdarex.android.recargas.retail.Util.ValidatorUtil;

import java.sql.SQLException;

public class AddUserFragment extends DialogFragment implements View.OnClickListener  {
    /**
     * Argument key for the mode; the value must be MODE_ADD or MODE_EDT, otherwise no fields are
     * hidden or prefilled and accepting sends no request.
     */
    public static final String MODE_ARG = "mode";
    public static final int MODE_ADD = 1;
    public static final int MODE_EDT = 2;
    private UserActivity activity;
    private EditText nameEditText;
    private EditText emailEditText;
    private EditText passwEditText;
    private EditText creditEditText;
    private EditText costEditText;
    private EditText phoneEditText;
    private EditText codeEditText;
    private int mode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (UserActivity) getActivity();
        // The caller must have set the arguments; the mode is read once here and used for the
        // fragment's whole life.
        mode = getArguments().getInt(MODE_ARG);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_user, container, false);

        nameEditText = view.findViewById(R.id.text_name);
        emailEditText = view.findViewById(R.id.text_email);
        passwEditText = view.findViewById(R.id.text_passw);
        creditEditText = view.findViewById(R.id.text_credit);
        costEditText = view.findViewById(R.id.text_cost);
        phoneEditText = view.findViewById(R.id.text_phone);
        codeEditText = view.findViewById(R.id.text_code);

        switch (mode) {
            // Adding hides the password field, while the credit and inscription code fields stay
            // visible and are required by validateFields.
            case MODE_ADD:
                view.findViewById(R.id.password_container).setVisibility(View.GONE);
                break;
            // Editing fills name, email, phone and cost from the current user and hides the
            // credit, code and password fields.
            case MODE_EDT:
                emailEditText.setText(activity.getCurrentUser().getEmail());
                nameEditText.setText(activity.getCurrentUser().getName());
                phoneEditText.setText(activity.getCurrentUser().getPhone());
                costEditText.setText(activity.getCurrentUser().getCost());
                view.findViewById(R.id.credit_container).setVisibility(View.GONE);
                view.findViewById(R.id.code_container).setVisibility(View.GONE);
                view.findViewById(R.id.password_container).setVisibility(View.GONE);

                break;
        }

        Button generatorButton = view.findViewById(R.id.code_generator_button);
        Button buttonAccept = view.findViewById(R.id.buttonAccept);
        Button buttonCancel = view.findViewById(R.id.buttonCancel);

        generatorButton.setOnClickListener(this);
        buttonAccept.setOnClickListener(this);
        buttonCancel.setOnClickListener(this);

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // the content
        Dialog dialog = new Dialog(getActivity(), R.style.FragmentDialogTheme);

        // hide to default title for Dialog
        dialog.requestWindowFeature(STYLE_NO_TITLE);

        // set the animation
        Window window = dialog.getWindow();
        // Resizing on soft input keeps the form's fields reachable when the keyboard opens.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        window.setWindowAnimations(R.style.DialogAnimation);

        return dialog;
    }

    /**
     * Both branches show a confirmation through the activity with a request built from the fields;
     * editing passes the current user's email as the key of the user to edit, even if the email
     * field was changed.
     */
    private void attemptInsert() {
        switch (mode) {
            case MODE_ADD:
                String msg = "¿Está seguro que desea crear el  usuario con responsable " + activity.getCurrentUser().getName() +"?";
                activity.showConfirmDialog(msg, new CreateUserRequest(getUserFromFields(), this));
                break;
            case MODE_EDT:
                msg = "¿Está seguro que desea editar el  usuario " + activity.getCurrentUser().getName() +"?";
                activity.showConfirmDialog(msg, new EditUserRequest(activity.getCurrentUser().getEmail(), getUserFromFields(), this));
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.code_generator_button:
                // Fills the code field with a generated code, passing 6; the user can still edit
                // it before validation.
                String inscriptionCode = StringUtil.generateInscriptionCode(6);
                codeEditText.setText(inscriptionCode);
                break;
            case R.id.buttonAccept:
                if (validateFields()) {
                    attemptInsert();
                }
                break;
            case R.id.buttonCancel:
                dismiss();
                break;
        }
    }

    /**
     * In add mode starts from a new User; in edit mode loads the stored user by the current user's
     * email, so stored values not on the form are kept, then overwrites name, cost, phone and
     * email from the form. Password, credit, inscription code and responsible email are set only
     * when adding, the responsible being the current user.
     */
    private User getUserFromFields() {
        User user = null;
        try {
            if (mode == MODE_ADD) user = new User();
            else user = activity.getHelper().getUserDao().queryForId(activity.getCurrentUser().getEmail());
        } catch (SQLException e) {
            e.printStackTrace();
        }

        user.setName(nameEditText.getText().toString());
        user.setCost(costEditText.getText().toString());
        user.setPhone(phoneEditText.getText().toString());
        user.setEmail(emailEditText.getText().toString());

        if (mode == MODE_ADD) {
            user.setPassw(passwEditText.getText().toString());
            // validateFields has checked credit is not empty; here it is parsed as a float.
            user.setCredit(Float.valueOf(creditEditText.getText().toString()));
            user.setInscriptionCode(codeEditText.getText().toString());
            user.setResponsable(activity.getCurrentUser().getEmail());
        }

        // In edit mode a non-empty password replaces the stored one and marks it for update; an
        // empty one leaves the stored password alone.
        String passwStr = passwEditText.getText().toString();
        if (mode == MODE_EDT && !TextUtils.isEmpty(passwStr)) {
            user.setPassw(passwStr);
            user.setUpdatePassw(true);
        }
        return user;
    }

    /**
     * @return true if all fields are valid
     */
    private boolean validateFields() {
        // Every check runs even after a failure, so all errors show at once; for the code, a
        // format error set after a length error replaces its message on the same field.
        boolean cancel = false;

        // nameStr
        if (TextUtils.isEmpty(nameEditText.getText().toString())) {
            nameEditText.setError(getString(R.string.error_field_required));
            cancel = true;
        }

        String emailStr = emailEditText.getText().toString();
        // email
        if (!ValidatorUtil.isEmailValid(emailStr)) {
            emailEditText.setError(getString(R.string.error_invalid_email));
            cancel = true;
        }

        // cost
        if (TextUtils.isEmpty(costEditText.getText().toString())) {
            costEditText.setError(getString(R.string.error_field_required));
            cancel = true;
        }

        if (mode == MODE_ADD) {
            if (TextUtils.isEmpty(creditEditText.getText().toString())) {
                creditEditText.setError(getString(R.string.error_field_required));
                cancel = true;
            }

            String code = codeEditText.getText().toString();
            if (!ValidatorUtil.isCodeLengthValid(code)) {
                codeEditText.setError(getString(R.string.error_invalid_length_code));
                cancel = true;
            }

            if (!ValidatorUtil.isCodeFormatValid(code)) {
                codeEditText.setError(getString(R.string.error_invalid_format_code));
                cancel = true;
            }
        }

        return !cancel;
    }
}
