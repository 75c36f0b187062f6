/*
 * Lets the user pick a date range in a dialog, which starts at seven days ago at midnight and runs
 * through the end of today. The two buttons open date pickers whose listeners overwrite startDate
 * or endDate and refresh the summary text. What Accept does depends on the host. A
 * DetailReportActivity gets the range through updateFromRange and the dialog closes. A
 * UserActivity gets a ResumeRechargesRequest for the range through initProcess, or, with the
 * previous box checked, a request with no dates through previousResumeRecharges. An inverted range
 * shows an error and leaves the dialog open.
 */
package com.galdarex.android.recargas.retail.Fragment.DetailReport;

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
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.galdarex.android.recargas.retail.Activity.DetailReportActivity;
import com.galdarex.android.recargas.retail.Activity.UserActivity;
import com.galdarex.android.recargas.retail.R;
import com.galdarex.android.recargas.retail.ServerRequest.ResumeRechargesRequest;
import com.galdarex.android.recargas.retail.Util.DateUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class RangePickerFragment extends DialogFragment implements View.OnClickListener {

    Button startDateButton;
    Button endDateButton;
    private TextView resultTextView;
    private CheckBox previousCheckBox;
    /**
     * Parses the strings built by the date listeners, which write day and month without zero
     * padding. A two-letter pattern field still accepts a single digit.
     */
    private SimpleDateFormat dateFormat;
    /**
     * Neither date is null once initRange has run. startDate falls at midnight, and endDate covers
     * the rest of its day.
     */
    private Date startDate;
    private Date endDate;

    public RangePickerFragment() {
        this.dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The neutral Cancelar button has no listener and simply closes the dialog.
        builder.setTitle("Seleccione el rango").setPositiveButton("Aceptar", null).setNeutralButton("Cancelar", null);
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_range_picker, null);

        resultTextView = view.findViewById(R.id.result_text_view);
        // The check box is shown and wired only for a UserActivity host. For any other host
        // previousCheckBox stays null, which is why the accept handler tests the host before
        // reading it.
        if (getActivity() instanceof UserActivity) {
            previousCheckBox = view.findViewById(R.id.check_previous);
            previousCheckBox.setVisibility(View.VISIBLE);
            previousCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // Checking the box disables the range controls, since the request it leads to
                    // is built with null dates.
                    changeEnabled(b);
                }
            });
        }
        startDateButton = view.findViewById(R.id.start_date_button);
        endDateButton = view.findViewById(R.id.end_date_button);
        startDateButton.setOnClickListener(this);
        endDateButton.setOnClickListener(this);
        // Must come after resultTextView is bound, because initRange writes the summary text.
        initRange();

        builder.setView(view);
        AlertDialog dialog = builder.create();
        // Set the positive button listener after showing so the dialog stays open on validation errors
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (getActivity() instanceof UserActivity && previousCheckBox.isChecked()) {
                            // Passing null dates marks the previous-period request, and no dismiss
                            // happens on this path.
                            ResumeRechargesRequest resumeRechargesRequest = new ResumeRechargesRequest(((UserActivity) getActivity()).getCurrentUser(), null, null, RangePickerFragment.this);
                            ((UserActivity) getActivity()).previousResumeRecharges(resumeRechargesRequest);
                        } else {
                            // compareTo above 0 means the start is after the end. Picking the same
                            // day for both passes, because the start is midnight and the end is
                            // late that same day.
                            if (startDate.compareTo(endDate) > 0) {
                                final FragmentActivity activity = getActivity();
                                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                builder.setTitle("Error").setMessage("La fecha fin debe ser mayor o igual que la fecha de inicio")
                                        .setNeutralButton("Cerrar", null);
                                // The error opens as a separate dialog, so the range picker stays
                                // up for correction.
                                builder.show();
                            } else {
                                FragmentActivity activity = getActivity();
                                // Only this branch dismisses; after initProcess the dialog stays
                                // open for a UserActivity host.
                                if (activity instanceof DetailReportActivity) {
                                    ((DetailReportActivity) activity).updateFromRange(startDate, endDate);
                                    dismiss();
                                }
                                if (activity instanceof UserActivity) {
                                    UserActivity userActivity = (UserActivity) activity;
                                    ResumeRechargesRequest resumeRechargesRequest = new ResumeRechargesRequest(userActivity.getCurrentUser(), startDate, endDate, RangePickerFragment.this);
                                    userActivity.initProcess(resumeRechargesRequest);
                                }
                            }
                        }
                    }
                });
            }
        });
        return dialog;
    }

    /**
     * Enables or disables the start button, end button and summary together, always the inverse of
     * the check state.
     */
    private void changeEnabled(boolean checked) {
        startDateButton.setEnabled(!checked);
        endDateButton.setEnabled(!checked);
        resultTextView.setEnabled(!checked);
    }

    private void initRange() {
        Calendar calendar = Calendar.getInstance();
        // Going back seven days and zeroing the time, then ending today at 23:59:59, spans eight
        // calendar days. For example, on the 10th the range runs from the 3rd at midnight through
        // the end of the 10th.
        calendar.add(Calendar.DATE, -7);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        startDate = calendar.getTime();

        calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        endDate = calendar.getTime();

        updateTextViewResult();
    }

    private void updateTextViewResult() {
        resultTextView.setText(DateUtil.formatRange(startDate, endDate));
    }

    @Override
    public void onClick(View view) {
        Calendar calendar;
        switch (view.getId()) {
            case R.id.start_date_button:
                calendar = Calendar.getInstance();
                calendar.setTime(startDate);
                // The picker opens on the current start date and reads the month 0-based, as
                // DatePickerDialog expects.
                DatePickerDialog picker = new DatePickerDialog(getContext(), datePickerListenerStart, calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                picker.show();
                break;
            case R.id.end_date_button:
                calendar = Calendar.getInstance();
                calendar.setTime(endDate);
                // Opens on the current end date, the same way as the start picker.
                new DatePickerDialog(getContext(), datePickerListenerEnd, calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
                break;
        }
    }

    private DatePickerDialog.OnDateSetListener datePickerListenerStart = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker datePicker, int year, int month, int day) {
            // DatePicker months are 0-based, so one is added. For example, day 5 of month 0 builds
            // "5/1/" followed by the year.
            String chosenDate = day + "/" + (month + 1) + "/" + year;
            try {
                // Parsing gives midnight of the chosen day in the default time zone, replacing the
                // old start.
                startDate = dateFormat.parse(chosenDate);
                updateTextViewResult();
            } catch (ParseException e) {
                // On a parse failure only the stack trace prints, and the previous start date
                // stays.
                e.printStackTrace();
            }
        }
    };

    private DatePickerDialog.OnDateSetListener datePickerListenerEnd = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker datePicker, int year, int month, int day) {
            String chosenDate = day + "/" + (month + 1) + "/" + year;
            try {
                // The end date takes in the whole of its day, as in initRange.
                endDate = DateUtil.endDate(dateFormat.parse(chosenDate));
                updateTextViewResult();
            } catch (ParseException e) {
                // On a parse failure the previous end date stays.
                e.printStackTrace();
            }
        }
    };
}
