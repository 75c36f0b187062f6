package com.galdarex.android.recargas.retail.Fragment.Recharge;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.galdarex.android.recargas.retail.Activity.RechargeActivity;
import com.galdarex.android.recargas.retail.Adapter.Contact.Contact;
import com.galdarex.android.recargas.retail.Entity.Recharge;
import com.galdarex.android.recargas.retail.R;
import com.galdarex.android.recargas.retail.Util.ErrorUtil;
import com.galdarex.android.recargas.retail.Util.NotifyUtil;
import com.galdarex.android.recargas.retail.Util.ValidatorUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Fragmento que implementa el registro de recargas, para agregar y editar
 */
public class AddFragment extends ParentFragment implements AdapterView.OnItemClickListener {

    AutoCompleteTextView nameCompleteTextView;
    AutoCompleteTextView phoneCompleteTextView;
    AutoCompleteTextView nautaCompleteTextView; // Para Nauta

    RadioButton radioButtonTelefono; // Telefono como radioButton
    RadioButton radioButtonNauta; // Nauta

    RelativeLayout vistaTelefono; // Vista para poner el campo de texto de telefono
    RelativeLayout vistaNauta; // Vista para poner la informacion de tipo de cuenta de recarga en Nauta

    CheckBox payoutCheckBox;
    RelativeLayout countLayout;

    boolean isEditDialog = false;

    int position; // Posicion del item

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_recharge, container, false);

        activity = (RechargeActivity) getActivity();

        mountEditText = view.findViewById(R.id.text_mount);
        countEditText = view.findViewById(R.id.text_count);
        nameCompleteTextView = view.findViewById(R.id.text_client_name);
        phoneCompleteTextView = view.findViewById(R.id.text_phone_number);
        nautaCompleteTextView = view.findViewById(R.id.text_cuenta_nauta);

        payoutCheckBox = view.findViewById(R.id.checkBoxPayout);

        countLayout = view.findViewById(R.id.count_container);

        Button acceptButton = view.findViewById(R.id.buttonAccept);
        Button cancelButton = view.findViewById(R.id.buttonCancel);

        nameCompleteTextView.setAdapter(activity.getContactsAdapter());
        phoneCompleteTextView.setAdapter(activity.getContactsAdapter());
        nameCompleteTextView.setOnItemClickListener(this);
        phoneCompleteTextView.setOnItemClickListener(this);

        ImageView imageView = view.findViewById(R.id.pick_contact);

        // This must run before the labels and selected indices are read below.
        initValues();

        // -1 means insertion. Any other value is an index into activity.getRecharges() and turns
        // the dialog into an edit.
        int position = -1;

        if (getArguments() != null) {
            position = getArguments().getInt("position", -1);
        }

        this.position = position;

        if (position != -1) { // Es una edicion
            isEditDialog = true;

            Recharge recharge = activity.getRecharges().get(position);

            nameCompleteTextView.setText(recharge.getName());
            if (recharge.getNumber().endsWith("@nauta.com.cu")) { // Nauta, shown without the suffix
                ((RadioButton) view.findViewById(R.id.radioButton_nauta)).setChecked(true);
                nautaCompleteTextView.setText(recharge.getNumber().replace("@nauta.com.cu", ""));
            } else {
                phoneCompleteTextView.setText(String.valueOf(recharge.getNumber()));
            }

            // The stored mountIndex indexes mountLabels, so it must lie within the mounts loaded
            // by initValues.
            mountEditText.setText(mountLabels[recharge.getMountIndex()]);
            selectedMount = recharge.getMountIndex();

            payoutCheckBox.setChecked(recharge.isPaid());
            // An edit replaces one entry, so the count selector is hidden.
            countLayout.setVisibility(View.GONE);
        } else { // Es una insercion
            mountEditText.setText(mountLabels[selectedMount]);
            countEditText.setText(countLabels[selectedCount]);
            payoutCheckBox.setChecked(activity.defaultPaidOption);
        }

        /** Nauta */

        radioButtonTelefono = view.findViewById(R.id.radioButton_telefono); // Telefono
        radioButtonNauta = view.findViewById(R.id.radioButton_nauta); // Nauta

        vistaTelefono = view.findViewById(R.id.view_zona_telefono); // Vista para poner el campo de texto de telefono
        vistaNauta = view.findViewById(R.id.view_zona_nauta); // Vista para poner el campo de texto de nauta

        // Only one of the phone and Nauta zones is visible, chosen by whichever radio button is
        // checked: the layout's first, or Nauta when a Nauta recharge is edited.
        if (radioButtonTelefono.isChecked()) {
            view.findViewById(R.id.view_zona_nauta).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.view_zona_telefono).setVisibility(View.GONE);
        }

        /** Fin Nauta */

        mountEditText.setOnClickListener(this);
        countEditText.setOnClickListener(this);
        imageView.setOnClickListener(this);
        acceptButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // Radio clicks go through onClick to cambiarTipoCuenta, which swaps the visible zone.
        radioButtonTelefono.setOnClickListener(this); // Setear el clickeo al radio button para que se actualice el cambio
        radioButtonNauta.setOnClickListener(this); // Setear el clickeo al radio button para que se actualice el cambio

        return view;
    }

    /**
     * Funcion que adiciona o inserta una recarga
     *
     * @throws SQLException
     */
    private void addOrInsertRecharge() throws SQLException {
        // An insertion adds `count` identical recharges. An edit replaces the single recharge at
        // position.
        if (isEditDialog == false) {
            // Validar si se excede 20 o más recargas
            String number;

            if (radioButtonTelefono.isChecked()) {
                number = phoneCompleteTextView.getText().toString();
            } else {
                // Nauta accounts are stored with the "@nauta.com.cu" suffix. Lookups append the
                // same suffix, so the two must stay identical.
                number = nautaCompleteTextView.getText().toString() + "@nauta.com.cu";
            }

            int count = counts[selectedCount];

            // The whole list is capped at 20. For example, 15 queued plus x6 gives 21 and is
            // refused before anything is added.
            int size = activity.getRecharges().size();

            // Validar list de 20 de default
            if ((size + count) > 20) {
                activity.showExceededMessage();
                return;
            }

            // Validar si para este número las 10 más la actual sobrepasan
            else if (activity.getCountPhone(number) + count > 10) {
                // Each number is capped at 10. For example, 8 already listed plus x3 is refused.
                activity.showExceededPhoneMessage();
                return;
            } else {
                List<Recharge> recharges = new ArrayList<Recharge>();

                Recharge recharge;

                for (int index = 0; index < count; index++) {
                    recharge = new Recharge();

                    recharge.setName(nameCompleteTextView.getText().toString());
                    recharge.setNumber(number);
                    recharge.setMount(mounts[selectedMount]);
                    recharge.setStatus("Created");
                    recharge.setPaid(payoutCheckBox.isChecked());
                    recharge.setDate(new Date());
                    recharge.setMountIndex(selectedMount);

                    recharges.add(recharge);
                }

                // Adiciona una lista de recargas a la lista
                activity.addRecharges(recharges);
            }
        } else {
            // The queued row itself is changed, so it keeps its id and date
            Recharge recharge = activity.getRecharges().get(position);
            recharge.setName(nameCompleteTextView.getText().toString());

            // Telefono
            if (radioButtonTelefono.isChecked()) {
                recharge.setNumber(phoneCompleteTextView.getText().toString());
            } else { // Nauta
                recharge.setNumber(nautaCompleteTextView.getText().toString() + "@nauta.com.cu"); // Se le adiciona el @nauta.com.cu como cadena para poder identificar
            }

            recharge.setMount(mounts[selectedMount]);
            recharge.setStatus("Created");
            recharge.setPaid(payoutCheckBox.isChecked());
            recharge.setMountIndex(selectedMount);

            // Insertar
            activity.insertRecharge(position, recharge);
        }

        // Cierra el fragmento
        dismiss();
    }

    /**
     * @param v Buttons clicked lister for dialog
     */
    @Override
    public void onClick(View v) {
        // Ids not handled here still reach ParentFragment.onClick below, which opens the amount
        // and count pickers and handles cancel. Accept runs in order: field checks, the one-hour
        // block, the recent-recharge warning, then the add.
        switch (v.getId()) {
            case R.id.buttonAccept:
                // Validate fields
                if (validateFields()) {
                    try {
                        // Validate phone
                        if (validateNumber() == false) {
                            // error
                        } else {
                            // Save in default
                            Recharge recharge = null;

                            // Telefono
                            if (radioButtonTelefono.isChecked()) {
                                int phone = Integer.parseInt(phoneCompleteTextView.getText().toString());
                                recharge = getRepository().rechargeInLastFiveDays(phone); // Validar el número de telefono
                            } else { // Nauta
                                String nauta = nautaCompleteTextView.getText().toString();
                                recharge = getRepository().rechargeNautaInLastFiveDays(nauta + "@nauta.com.cu"); // Validar el número de nauta
                            }

                            // Exist
                            if (recharge != null) {
                                // A recent recharge does not block the add; it asks first. On "Sí"
                                // the add runs later, outside the try below, so it catches its own
                                // SQLException.
                                AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                                dialog.setCancelable(true);
                                dialog.setTitle("Advertencia");
                                dialog.setMessage("El elemento ha sido recargado en los últimos 6 días. ¿Desea continuar?");

                                dialog.setPositiveButton("Sí", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            addOrInsertRecharge();
                                        } catch (SQLException e) {
                                            Toast.makeText(activity, ErrorUtil.getMessage(e), Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });

                                // "No" only closes the warning and leaves the form as it is.
                                dialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });

                                dialog.create().show();
                            } else {
                                addOrInsertRecharge();
                            }
                        }
                    } catch (SQLException e) {
                        Toast.makeText(activity, ErrorUtil.getMessage(e), Toast.LENGTH_LONG).show();
                    }
                }

                break;
            case R.id.pick_contact:
                activity.pickContact();
                break;

            case R.id.radioButton_nauta: // Nauta
                cambiarTipoCuenta();
                break;
            case R.id.radioButton_telefono: // Telefono
                cambiarTipoCuenta();
                break;
        }

        // Padre
        super.onClick(v);
    }

    /**
     * Cambiar el tipo de cuenta Nauta o Telefono
     */
    private void cambiarTipoCuenta() {
        // Telefono
        if (radioButtonTelefono.isChecked()) {
            vistaTelefono.setVisibility(View.VISIBLE);
            vistaNauta.setVisibility(View.GONE);

        } else { // Nauta
            vistaTelefono.setVisibility(View.GONE);
            vistaNauta.setVisibility(View.VISIBLE);
        }

        // Both fields are cleared so text typed for one account type is never submitted as the
        // other.
        nautaCompleteTextView.setText("");
        phoneCompleteTextView.setText("");
    }

    /**
     * Validate phone number for to edit or insert
     *
     * @return boolean: return es valido
     * @throws SQLException
     */
    private boolean validateNumber() throws SQLException {
        // Returns false after showing an alert when this phone or account already has a recharge
        // within the last hour. Otherwise it returns true.
        Recharge lastRecharge;
        long diffInMillies;

        // Nauta
        if (radioButtonNauta.isChecked()) {
            String nauta = nautaCompleteTextView.getText().toString();
            lastRecharge = getRepository().rechargeNautaInLastOneHour(nauta + "@nauta.com.cu");

            if (lastRecharge != null) {
                Date now = new Date();
                Date lastDate = lastRecharge.getDate();

                diffInMillies = now.getTime() - lastDate.getTime();

                // Calcular minutos
                long minutes = 65 - TimeUnit.MILLISECONDS.toMinutes(diffInMillies);
                // Minutes left are 65 minus the whole minutes elapsed, truncated. A recharge 20
                // minutes ago gives 45.
                String message = String.format(getString(R.string.error_one_hour_phone), minutes);
                NotifyUtil.showAlertDialog(activity, message);
            } else {
                return true;
            }
        } else { // Telefono
            int phone = Integer.parseInt(phoneCompleteTextView.getText().toString());
            lastRecharge = getRepository().rechargeInLastOneHour(phone); // Validar el número de telefono

            if (lastRecharge != null) {
                Date now = new Date();
                Date lastDate = lastRecharge.getDate();

                diffInMillies = now.getTime() - lastDate.getTime();

                // Calcular minutos
                long minutes = 65 - TimeUnit.MILLISECONDS.toMinutes(diffInMillies);
                String message = String.format(getString(R.string.error_one_hour_phone), minutes);
                NotifyUtil.showAlertDialog(activity, message);
            } else {
                return true;
            }
        }

        // Reached only after an alert has been shown.
        return false;
    }

    /**
     * Validate fields
     *
     * @return boolean: return true is validate
     */
    private boolean validateFields() {
        // Missing name and number errors accumulate in cancel, so both fields get marked. A format
        // failure returns at once.
        String name = nameCompleteTextView.getText().toString();
        String number;

        // Telefono
        if (radioButtonTelefono.isChecked()) {
            number = phoneCompleteTextView.getText().toString();
        } else { // Nauta
            number = nautaCompleteTextView.getText().toString();
        }

        boolean cancel = false;

        // Validate name
        if (TextUtils.isEmpty(name)) {
            nameCompleteTextView.setError(getString(R.string.error_field_required));
            cancel = true;
        }

        // Validate number
        if (TextUtils.isEmpty(number)) {
            // Telefono
            if (radioButtonTelefono.isChecked()) {
                phoneCompleteTextView.setError(getString(R.string.error_field_required));
            } else { // Nauta
                nautaCompleteTextView.setError(getString(R.string.error_field_required));
            }

            cancel = true;
        }

        if (radioButtonTelefono.isChecked()) {
            // Valida el telefono
            if (!ValidatorUtil.isPhoneNumberValid(number)) {
                phoneCompleteTextView.setError(getString(R.string.error_invalid_phone));
                return false;
            }
        } else { // Nauta
            // Validar el Email
            if (!ValidatorUtil.isEmailValid(number + "@nauta.com.cu")) {
                // The Nauta username is validated as a full address with the suffix appended.
                nautaCompleteTextView.setError(getString(R.string.error_invalid_nauta));
                return false;
            }
        }

        return !cancel;
    }

    /**
     * @param parent Listener for selection a contact of the list, for add a recharge
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Items in the contacts adapter are Contact objects.
        Contact contact = (Contact) parent.getItemAtPosition(position);
        fillTextViews(contact.getName(), contact.getPhone());
    }

    /**
     * Fill the texts views from the text in the contact picker
     *
     * @param name
     * @param phone
     */
    public void fillTextViews(String name, String phone) {
        // Clears errors left on these fields by an earlier validation.
        nameCompleteTextView.setError(null);
        phoneCompleteTextView.setError(null);

        nameCompleteTextView.setText(name);
        phoneCompleteTextView.setText(ValidatorUtil.transformPhoneNumber(phone));
    }
}
