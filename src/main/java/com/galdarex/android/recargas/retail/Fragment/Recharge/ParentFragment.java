/*
 * Base dialog for the recharge screens: builds a titleless themed window, the amount and count
 * choices with their labels, and the pickers that fill the amount and count fields. Subclasses
 * must set activity and the two edit texts before calling initValues or opening a picker. They
 * handle their own clicks first and then call this onClick, which opens the pickers or closes the
 * dialog. The repository is created on first use and then reused.
 */
package com.galdarex.android.recargas.retail.Fragment.Recharge;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.galdarex.android.recargas.retail.Activity.RechargeActivity;
import com.galdarex.android.recargas.retail.Configuration.DefaultConfiguration;
import com.galdarex.android.recargas.retail.R;
import com.galdarex.android.recargas.retail.Repository.RechargeRepository;

import java.sql.SQLException;

/**
 * Fragmento base de los diálogos de recarga
 */
public class ParentFragment extends DialogFragment implements View.OnClickListener {

	/**
	 * Indexes into mounts and counts, not the values themselves.
	 */
	int selectedMount, selectedCount;
	/**
	 * Holds the current picker so its item listener can dismiss it; each picker replaces it.
	 */
	AlertDialog alertDialog;

	int[] mounts;
	int[] counts;

	CharSequence[] mountLabels;
	CharSequence[] countLabels;

	EditText mountEditText;
	EditText countEditText;

	RechargeActivity activity;

	RechargeRepository repository;

	// Initialize the mount and count arrays from the preferences
	protected void initValues() {

		// Mounts
		mounts = DefaultConfiguration.MOUNTS;
		
		// Throws NumberFormatException if the stored preference is not numeric.
		int defaultMount = Integer.parseInt(activity.preferences.getString("default_mount", DefaultConfiguration.DEFAULT_MOUNT));
		// Counts
		counts = new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 };

		mountLabels = new CharSequence[mounts.length];
		countLabels = new CharSequence[counts.length];

		// If no amount equals the default preference, the first one stays selected.
		selectedMount = selectedCount = 0;

		// Labels pair each amount with 25 times its value: 20 gives "$20 (500.00 cup)".
		for (int index = 0; index < mounts.length; index++) {
			// Labels
			mountLabels[index] = "$" + mounts[index] + " (" + (mounts[index] * 25) + ".00 cup)";
			// Default selected item

			if (defaultMount == mounts[index]) {
				selectedMount = index;
			}
		}

		for (int index = 0; index < counts.length; index++) {
			// Labels
			countLabels[index] = "x " + counts[index];
		}
	}

	// Shows a single choice dialog and writes the chosen label into the edit text
	protected void createDialogForEditText(final EditText editText, final CharSequence[] labels, int titleId, int checkedItem) {

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(titleId);

		builder.setSingleChoiceItems(labels, checkedItem, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				editText.setText(labels[item]);

				// The edit text's id decides which index is updated; any field other than the
				// amount counts as the count field.
				if (editText.getId() == R.id.text_mount) {
					selectedMount = item;
				} else {
					selectedCount = item;
				}

				alertDialog.dismiss();
			}
		});

		alertDialog = builder.create();
		alertDialog.show();
	}

	public RechargeRepository getRepository() throws SQLException {
		// Built once from the activity's DAO and cached for later calls on this fragment.
		if (repository == null) {
			repository = new RechargeRepository(activity.rechargeDao());
		}

		return repository;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// Set the default style
		Dialog dialog = new Dialog(getActivity(), R.style.FragmentDialogTheme);

		// Remove the title
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		Window window = dialog.getWindow();
		// Resize the window when the keyboard shows
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		window.setWindowAnimations(R.style.DialogAnimation);

		return dialog;
	}

	/**
	 * @param view Buttons clicked lister for dialog
	 */
	@Override
	public void onClick(View view) {

		// Subclasses call this after their own cases, so the amount, count and cancel views work
		// in every recharge dialog.
		switch (view.getId()) {
		case R.id.text_mount:
			createDialogForEditText(mountEditText, mountLabels, R.string.pick_mount, selectedMount);

			break;
		case R.id.text_count:
			createDialogForEditText(countEditText, countLabels, R.string.pick_count, selectedCount);
			break;
		case R.id.buttonCancel:
			dismiss();
			break;
		}
	}
}
