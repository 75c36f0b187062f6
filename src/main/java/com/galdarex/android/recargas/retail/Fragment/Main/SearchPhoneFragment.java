/*
 * Shows a search dialog that takes a phone number or account plus a start date and hands them to
 * the hosting MainActivity. The start date begins seven days back at midnight and can be changed
 * through a date picker, with the shown range refreshed after each change. A "previous" checkbox,
 * hidden for internet connections, disables the other inputs and sends the search to a separate
 * activity call. The Buscar button's listener is attached once the dialog is shown, so a failed
 * validation keeps the dialog open.
 */
package com.galdarex.android.recargas.retail.Fragment.Main;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.galdarex.android.recargas.retail.Activity.MainActivity;
import com.galdarex.android.recargas.retail.Configuration.DefaultConfiguration;
import com.galdarex.android.recargas.retail.R;
import com.galdarex.android.recargas.retail.Util.DateUtil;
import com.galdarex.android.recargas.retail.Util.ValidatorUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Fragmento de busqueda de telefono
 */
public class SearchPhoneFragment extends DialogFragment implements View.OnClickListener {

	/**
	 * Set in onCreateDialog; every later callback relies on the host being a MainActivity.
	 */
	private MainActivity activity;
	private TextView resultTextView;
	private EditText phoneEditText;
	private CheckBox previousCheckBox;
	private Button startDateButton;
	/**
	 * Parses the day/month/year string built by the date listener, so both must keep the same
	 * field order.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);

	/**
	 * Start of the search range: the lower bound for searchPhone and the date the picker opens on.
	 */
	private Date startDate;

	private DatePickerDialog.OnDateSetListener datePickerListenerStart = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {

			// DatePicker months start at zero, hence the +1: day 5 with month index 2 becomes
			// "5/3/<year>", which the dd/MM/yyyy pattern also accepts without leading zeros.
			String dateString = selectedDay + "/" + (selectedMonth + 1) + "/" + selectedYear;

			try {
				startDate = dateFormat.parse(dateString);
				updateTextViewResult();
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		activity = (MainActivity) getActivity();

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle("Buscar número/cuenta").setPositiveButton("Buscar", null).setNeutralButton("Cancelar", null);

		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View view = inflater.inflate(R.layout.fragment_search_phone, null);

		resultTextView = view.findViewById(R.id.result_text_view);

		phoneEditText = view.findViewById(R.id.text_phone);

		previousCheckBox = view.findViewById(R.id.check_previous);

		// With an internet connection the checkbox is hidden, and the Buscar handler then skips
		// the previous search.
		if (activity.getConnectionType().equals(DefaultConfiguration.INTERNET_CONNECTION)) {
			previousCheckBox.setVisibility(View.GONE);
		}

		previousCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				changeEnabled(isChecked);
			}
		});

		startDateButton = view.findViewById(R.id.start_date_button);

		startDateButton.setOnClickListener(this);

		initRange();

		builder.setView(view);

		final AlertDialog alertDialog = builder.create();

		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialog) {
				// getButton only returns the button after the dialog is shown, and replacing its
				// click listener here stops the automatic dismiss that the builder's null listener
				// would cause.
				Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
				button.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						// A checked box counts only while it is visible, so a box hidden for
						// internet connections never chooses the previous search.
						if (previousCheckBox.getVisibility() == View.VISIBLE && previousCheckBox.isChecked()) {
							activity.previousSearchPhone(SearchPhoneFragment.this);
						} else {
							String phone = phoneEditText.getText().toString();

							// An invalid entry only puts an error on the field, and the dialog
							// stays open for a correction.
							if (ValidatorUtil.isFieldValidSearchPhone(phone) != true) {
								phoneEditText.setError(getString(R.string.error_invalid_search));
							} else {
								activity.searchPhone(startDate, phone, SearchPhoneFragment.this);
							}
						}
					}
				});
			}
		});

		return alertDialog;
	}

	/**
	 * A checked "previous" box greys out the date, phone and range views, since that search does
	 * not use them.
	 */
	private void changeEnabled(boolean isChecked) {
		startDateButton.setEnabled(!isChecked);
		phoneEditText.setEnabled(!isChecked);
		resultTextView.setEnabled(!isChecked);
	}

	private void initRange() {
		Calendar calendar = Calendar.getInstance();
		// Goes back seven days and then zeroes hour, minute and second, so the range starts at the
		// beginning of that day.
		calendar.add(Calendar.DAY_OF_MONTH, -7);

		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		startDate = calendar.getTime();

		updateTextViewResult();
	}

	private void updateTextViewResult() {
		resultTextView.setText(DateUtil.formatRange(startDate));
	}

	@Override
	public void onClick(View view) {
		int viewId = view.getId();

		switch (viewId) {
		case R.id.start_date_button:
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(startDate);
			// Calendar.DATE is the day of the month, so the picker opens on the current startDate.
			DatePickerDialog dpd = new DatePickerDialog(this.getContext(), datePickerListenerStart, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
			dpd.show();
			break;
		default:
			break;
		}
	}
}
