/*
 * Lets the user type, paste or load from a file a list of phone numbers, one per line with an
 * optional "-N" suffix for N recharges, and turns it into Recharge entries for the hosting
 * RechargeActivity. Every edit of the list runs parseText to check the lines, then processResume
 * to merge repeated numbers into CopyNumber entries, check each against the repository and print a
 * summary. The text turns red when anything fails. dataFinal is rebuilt on each edit, and the
 * accept button reads it to warn about recent recharges and to build the entries. An undo stack of
 * earlier texts and a help-character field that turns a chosen separator into line breaks both
 * work by rewriting the list, so they go through the same checks.
 */
package com.galdarex.android.recargas.retail.Fragment.Recharge;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.galdarex.android.recargas.retail.Activity.RechargeActivity;
import com.galdarex.android.recargas.retail.Entity.Recharge;
import com.galdarex.android.recargas.retail.R;
import com.galdarex.android.recargas.retail.Util.ErrorUtil;
import com.galdarex.android.recargas.retail.Util.NotifyUtil;
import com.galdarex.android.recargas.retail.Util.ValidatorUtil;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TextFragment extends ParentFragment {
    private EditText nameEditText;
    private EditText listEditText;
    private EditText helpCharacterEditText;
    private TextView resumeTextView;
    /**
     * Lines from the last parse that passed the format checks, still in raw form such as
     * "58103698-4"; cleared at the start of each parse.
     */
    private ArrayList<String> dataSemiParse = new ArrayList<>();
    /**
     * Undo stack of the list text as it was before each edit, newest last.
     */
    private ArrayList<String> dataHistorial = new ArrayList<>();
    /**
     * One entry per distinct number with its summed count; replaced by a new list on every
     * processResume call.
     */
    private ArrayList<CopyNumber> dataFinal = new ArrayList<>();
    /**
     * Set by the list watcher after each edit; addRecharges refuses to build entries unless it is
     * true.
     */
    private boolean isListValid = false;
    /**
     * Set just before undo rewrites the list so the watcher does not push the restored text back
     * onto the stack.
     */
    private boolean isForUndoAction = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_text_recharge, container, false);
        activity = (RechargeActivity) getActivity();

        nameEditText = view.findViewById(R.id.text_client_name);
        mountEditText = view.findViewById(R.id.text_mount);
        listEditText = view.findViewById(R.id.text_phones_list);
        helpCharacterEditText = view.findViewById(R.id.text_help_character);
        resumeTextView = view.findViewById(R.id.text_view_resume);
        listEditText.setHint("ESCRIBIR o PEGAR sobre este texto ayuda\n-Poner números en forma de listado.\n-Un número por cada línea.\n-Para recargas múltiples adicionar signo menos y cantidad de recargas.\n-Ejemplo de listado válido:\n\t53458967\n\t58103698-4\n\t55987436-1");
        Button buttonAccept = view.findViewById(R.id.buttonAccept);
        Button buttonCancel = view.findViewById(R.id.buttonCancel);
        ImageButton undoButton = view.findViewById(R.id.button_undo);
        ImageButton chooseFileButton = view.findViewById(R.id.button_choose_file);

        initValues();
        mountEditText.setText(mountLabels[selectedMount]);

        helpCharacterEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only the first character of the help field counts, and each occurrence of it in
                // the list becomes a line break, so with "," the text "53458967,58103698-4"
                // becomes two lines. Writing the result back fires the list watcher, which saves
                // the old text for undo and parses again.
                String ayudaStr = helpCharacterEditText.getText().toString();
                if (!ayudaStr.isEmpty()) {
                    char ayudaChar = ayudaStr.charAt(0);
                    String textList = listEditText.getText().toString();
                    textList = textList.replace(ayudaChar, '\n');
                    listEditText.setText(textList);
                }
            }
        });

        listEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // The text about to be replaced is saved for undo, except when the change is the
                // undo itself; the flag is cleared either way, so only one change is skipped.
                if (!isForUndoAction) {
                    dataHistorial.add(listEditText.getText().toString());
                }
                isForUndoAction = false;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every change: the format check first, then the summary, which shows a
                // parse error instead when the format check failed.
                boolean isCorrect = parseText();
                try {
                    processResume(isCorrect);
                } catch (SQLException e) {
                    NotifyUtil.showToast(activity, e.getLocalizedMessage());
                    // A list whose numbers could not all be checked is not valid.
                    isCorrect = false;
                }
                // The list is valid only if every line parsed, no merged number reported errors
                // and the count stays within the limit checked in notHaveErrors.
                if (notHaveErrors() && isCorrect) {
                    isListValid = true;
                    listEditText.setTextColor(Color.BLACK);
                } else {
                    isListValid = false;
                    listEditText.setTextColor(Color.RED);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mountEditText.setOnClickListener(this);
        buttonAccept.setOnClickListener(this);
        buttonCancel.setOnClickListener(this);
        undoButton.setOnClickListener(this);
        chooseFileButton.setOnClickListener(this);

        return view;
    }

    /**
     * Fails on the first CopyNumber that reports errors; otherwise the summed counts plus the
     * recharges the activity already holds must not exceed 20. With 15 already held, a list of
     * "53458967-4" and "58103698-2" adds 6, giving 21, so it fails.
     */
    private boolean notHaveErrors() {
        int count = 0;
        for (CopyNumber copyNumber : dataFinal) {
            if (copyNumber.isHaveErrors())
                return false;
            count += copyNumber.getCount();
        }

        return count + activity.getRecharges().size() <= 20;
    }

    private boolean parseText() {
        dataSemiParse.clear();
        // The whole text is trimmed before splitting, so blank trailing lines are dropped; an
        // empty text still yields one empty line, which fails the length check, so an empty list
        // is never correct.
        String[] list = listEditText.getText().toString().trim().split("\n");
        for (String number: list) {
            number = number.trim();
            // Any bad line stops the parse at once, leaving dataSemiParse with only the lines
            // before it; the caller then ignores it.
            if (number.length() > 11 || number.length() < 8) return false;
            // Exactly 8 characters means a plain number; longer lines must be a number, one '-',
            // and a digits-only count, as in "58103698-4".
            if (number.length() == 8) {
                if (!ValidatorUtil.isPhone(number)) return false;
            } else {
                String[] nc = number.split("-");
                // Rejects a missing or doubled dash; a trailing dash such as "58103698-" also
                // fails here because split drops the empty last part.
                if (nc.length != 2) return false;
                if (!ValidatorUtil.isPhone(nc[0])) return false;
                if (!TextUtils.isDigitsOnly(nc[1])) return false;
            }
            dataSemiParse.add(number);
        }
        return  true;
    }


    /**
     * Builds dataFinal and the summary text from dataSemiParse; the argument says whether the last
     * parse passed, and if not, only the parse-error message is shown and dataFinal stays empty.
     */
    private void processResume(boolean estaCorrecto) throws SQLException {
        dataFinal = new ArrayList<>();
        StringBuilder strResume;
        int mount = mounts[selectedMount];

        if (estaCorrecto) {
            int totalRecharges = 0;
            int count;
            for (String line: dataSemiParse) {
                boolean numExists = false;
                count = 1;
                // parseText already accepted this line, so anything longer than 8 characters has
                // the number-dash-count form.
                if (line.length() > 8) { // Multiple recharges
                    String str[] = line.split("-");
                    count = Integer.parseInt(str[1]);
                    line = str[0];
                }

                // Repeated numbers are merged: "53458967-2" followed by "53458967" gives one entry
                // with count 3, and its errors are checked again for the new total.
                for (CopyNumber copyNumber : dataFinal) {
                    if (copyNumber.getNumber().equals(line)) {
                        copyNumber.setCount(copyNumber.getCount() + count);
                        copyNumber.findErrors(getRepository());
                        numExists = true;
                        break;
                    }
                }
                // Counts how many recharges the activity already holds for this number, compared
                // as text; a new CopyNumber gets this value along with its count and amount.
                int totalPerDay = 0;
                for (Recharge rech : activity.getRecharges()) {
                    if (("" + rech.getNumber()).equals(line)) {
                        totalPerDay++;
                    }
                }

                // Merged lines are counted too, so the total equals the sum of all counts in
                // dataFinal.
                totalRecharges += count;

                if (!numExists) {
                    CopyNumber copyNumber = new CopyNumber(line, count, mount, totalPerDay);
                    copyNumber.findErrors(getRepository());
                    dataFinal.add(copyNumber);
                }
            }
            strResume = new StringBuilder();
            resumeTextView.setText(strResume.toString());
            // Exceeding 20 only adds a warning line at the top of the summary; notHaveErrors makes
            // the same check to mark the list invalid.
            if (totalRecharges + activity.getRecharges().size() > 20) {
                String str = getString(R.string.recharges_per_list_exceeded, 20);
                strResume.append(str).append("\n");
            }
            for (CopyNumber copyNumber : dataFinal) {
                strResume.append(copyNumber.toString()).append("\n");
            }
        } else {
            strResume = new StringBuilder(getString(R.string.error_incorrect_parser));
        }

        resumeTextView.setText(strResume.toString());
    }

    /**
     * Expands each CopyNumber into count separate Recharge objects, each with the client name, the
     * selected amount and its index, status "Created", the activity's default paid option and the
     * current time. They go to the activity in one call and the fragment closes; an invalid list
     * only shows an alert.
     */
    private void addRecharges() throws SQLException {
        if (isListValid) {
            List<Recharge> recharges = new ArrayList<>();
            for (CopyNumber copyNumber : dataFinal) {
                for (int i = 0; i < copyNumber.getCount(); i++) {
                    Recharge recharge = new Recharge();
                    recharge.setName(nameEditText.getText().toString());
                    recharge.setNumber(copyNumber.getNumber());
                    recharge.setMount(mounts[selectedMount]);
                    recharge.setStatus("Created");
                    recharge.setPaid(activity.defaultPaidOption);
                    recharge.setMountIndex(selectedMount);
                    recharge.setDate(new Date());
                    recharges.add(recharge);
                }
            }
            activity.addRecharges(recharges);
            dismiss();
        } else {
            NotifyUtil.showAlertDialog(activity, getString(R.string.check_errors));
        }
    }

    /**
     * Checks that the client name and the list are not empty; both are checked, so each empty
     * field shows its error at once.
     */
    private boolean validateFields() {
        String nameStr = nameEditText.getText().toString();
        String listStr = listEditText.getText().toString();

        boolean cancel = false;

        if (TextUtils.isEmpty(nameStr)) {
            nameEditText.setError(getString(R.string.error_field_required));
            cancel = true;
        }

        if (TextUtils.isEmpty(listStr)) {
            listEditText.setError(getString(R.string.error_field_required));
            cancel = true;
        }

        return !cancel;
    }

    /**
     * Shows a yes/no warning naming the numbers recharged in the last five days, joined with ", "
     * when there are several; only "Sí" goes on to addRecharges. phones must not be empty, since
     * its first item is read in the single case.
     */
    public void createConfirmDialog(List<String> phones) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        int msg = phones.size() > 1 ? R.string.warning_five_days_multiple : R.string.warning_five_days_single;
        String phonesStrs = phones.size() > 1 ? TextUtils.join(", ", phones.toArray()) : phones.get(0);
        // Set up the dialog box
        alertDialogBuilder.setTitle("Advertencia")
                .setMessage(getString(msg, phonesStrs))
                .setPositiveButton("Sí", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            addRecharges();
                        } catch (SQLException e) {
                            NotifyUtil.showAlertDialog(activity, e.getLocalizedMessage());
                        }
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Nothing
                    }
                });
        alertDialogBuilder.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Numbers that CopyNumber reports as recharged in the last five days need the user's
            // confirmation first; when there are none, the entries are added directly.
            case R.id.buttonAccept:
                if (validateFields()) {
                    try {
                        List<String> phonesWithWarning = new ArrayList<>();
                        for (CopyNumber copyNumber : dataFinal) {
                            if (copyNumber.isRechargedInLastFiveDays())
                                phonesWithWarning.add(copyNumber.getNumber());
                        }
                        if (phonesWithWarning.size() > 0) {
                            createConfirmDialog(phonesWithWarning);
                        } else {
                            addRecharges();
                        }
                    } catch (SQLException e) {
                        Toast.makeText(activity, ErrorUtil.getMessage(e), Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.button_undo:
                // Restores the newest saved text: the flag is set before setText so the watcher
                // skips saving, and the entry is removed afterwards; the watcher still parses the
                // restored text.
                if (dataHistorial.size() > 0) {
                    isForUndoAction = true;
                    listEditText.setText(dataHistorial.get(dataHistorial.size() - 1));
                    dataHistorial.remove(dataHistorial.size() - 1);
                }
                break;
            case R.id.button_choose_file:
                activity.chooseFile();
                break;
        }
        // Every click, including cancel and the amount field, which this switch does not handle,
        // is passed on to the parent class.
        super.onClick(v);
    }

    /**
     * Reads the file at the given path line by line into the list, one list line per file line;
     * setting the text runs the same parsing and undo saving as typing. On a read error the stack
     * trace is printed and the list is unchanged.
     */
    public void fillEditTextList(String filePath) {
        try (BufferedReader reader = new BufferedReader(new FileReader(filePath))) {
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line);
                stringBuilder.append("\n");
            }
            listEditText.setText(stringBuilder.toString());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
