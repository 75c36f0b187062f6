/*
 * Collects an email, a validation code and, for the mail route, a password, then sends an
 * inscription request by one of two routes chosen with a radio button. attemptLogin validates the
 * form and starts either RegisterTask, which mails an encrypted subject and body through
 * MailSender, or InternetAsyncTask, which posts them to a server URL from preferences and decrypts
 * the JSON reply. Both tasks encrypt with one shared key and the stored imei, and on success write
 * the email and password to preferences under "email" and "passw". The mail route then switches
 * the host activity to fragment index 1, while the internet route opens UnlockActivity and
 * finishes the login activity.
 */
package com.galdarex.android.recargas.retail.Fragment.Login;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.galdarex.android.recargas.retail.Activity.LoginActivity;
import com.galdarex.android.recargas.retail.Activity.UnlockActivity;
import com.galdarex.android.recargas.retail.Configuration.DefaultConfiguration;
import com.galdarex.android.recargas.retail.Cypher.CypherPHP;
import com.galdarex.android.recargas.retail.Cypher.CypherTool;
import com.galdarex.android.recargas.retail.Network.Internet.InternetConnection;
import com.galdarex.android.recargas.retail.Network.Mail.MailSender;
import com.galdarex.android.recargas.retail.R;
import com.galdarex.android.recargas.retail.ServerResponse.InscriptionResponse;
import com.galdarex.android.recargas.retail.Util.ErrorUtil;
import com.galdarex.android.recargas.retail.Util.NotifyUtil;
import com.galdarex.android.recargas.retail.Util.StringUtil;
import com.galdarex.android.recargas.retail.Util.ValidatorUtil;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONObject;

import java.net.HttpURLConnection;

public class RegisterFragment extends Fragment {
	
	/**
	 * Shared key for every encrypt and decrypt call in both tasks.
	 */
	private static final String CRYPT_KEY = DefaultConfiguration.DEFAULT_ENCRYPTION_KEY;
	
	private LoginActivity activity;
	/**
	 * Horizontal dialog built once in onCreateView and reused by each RegisterTask run; only
	 * RegisterTask drives it.
	 */
	private ProgressDialog progressDialog;

	//UI
	private AutoCompleteTextView mEmailView;
	private EditText mPasswordView;
	private EditText mCodeView;
	private Button mEmailSignInButton;
	private RadioButton radioButtonInternet;
	private TextInputLayout divCodigo;
	private TextInputLayout divPassword;
	private TextInputLayout divCorreo;
	
	//Other
	private RegisterTask registerTask = null;
	/**
	 * Private "MultiCuba" file: supplies url_server and imei, and receives the credentials saved
	 * after a successful request.
	 */
	SharedPreferences preferences;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast throws ClassCastException under any other host, and getEmailsAdapter,
		// setFragment and getHelper all come from LoginActivity.
		activity = (LoginActivity)getActivity();
		preferences = activity.getApplicationContext().getSharedPreferences
				("MultiCuba", Context.MODE_PRIVATE);
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_register,container,false);
		
		// Init UI components
		mEmailView = view.findViewById(R.id.email);
		mEmailView.setAdapter(activity.getEmailsAdapter());
		
		mPasswordView = view.findViewById(R.id.password);
		
		mCodeView = view.findViewById(R.id.code);
		mCodeView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
				// The action id R.id.login or IME_NULL (sent for a hardware Enter) submits the
				// form; any other action returns false so the default editor handling still runs.
				if (id == R.id.login || id == EditorInfo.IME_NULL) {
					attemptLogin();
					return true;
				}
				return false;
			}
		});
		
		progressDialog = new ProgressDialog(activity);
		progressDialog.setTitle("Solicitando inscripción");
		progressDialog.setMessage("Por favor espere mientras se solicita la inscripción.");
		progressDialog.setCancelable(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		
		mEmailSignInButton = view.findViewById(R.id.email_sign_in_button);
		mEmailSignInButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				attemptLogin();
			}
		});

		divPassword = view.findViewById(R.id.div_password);
        divCorreo = view.findViewById(R.id.div_correo);
        divCodigo = view.findViewById(R.id.div_codigo);
        radioButtonInternet = view.findViewById(R.id.radioButton_internet);

        // Every input and the submit button start hidden and appear only after a route is picked.
        divCorreo.setVisibility(View.GONE);
        divCodigo.setVisibility(View.GONE);
        mEmailSignInButton.setVisibility(View.GONE);
        divPassword.setVisibility(View.GONE);
		
		// One listener serves both radio buttons and fires on check and uncheck alike, so email,
		// code and button show after the first choice. The password is shown only for the mail
		// route, because only MailSender receives it; InternetConnection is built without it.
		CompoundButton.OnCheckedChangeListener showFields = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				//Show views
				divCorreo.setVisibility(View.VISIBLE);
        		divCodigo.setVisibility(View.VISIBLE);
        		mEmailSignInButton.setVisibility(View.VISIBLE);
        		
				if(radioButtonInternet.isChecked()) {
					divPassword.setVisibility(View.GONE);
				} else {
					divPassword.setVisibility(View.VISIBLE);
				}
			}
		};
		radioButtonInternet.setOnCheckedChangeListener(showFields);
		((RadioButton) view.findViewById(R.id.radioButton_correo)).setOnCheckedChangeListener(showFields);
		
		return view;
	}
	
	/**
	 * Attempts to register the account specified by the form.
	 * If there are form errors (invalid email, invalid code, etc.), the
	 * errors are presented and no actual attempt is made.
	 */
	private void attemptLogin() {
		// Re-entry guard: it blocks only while a RegisterTask is held in registerTask.
		if (registerTask != null) {
			return;
		}
		
        //Resets errors.
		mEmailView.setError(null);
		mPasswordView.setError(null);
		mCodeView.setError(null);

        //Store values at the time of the login attempt.
        String email = mEmailView.getText().toString();
		String password = mPasswordView.getText().toString();
		String validationCode = mCodeView.getText().toString();
		
		// The code is checked before the email and each failure overwrites focusView, so when both
		// are invalid both show errors but focus lands on the email field. The password is never
		// validated.
		boolean cancel = false;
		View focusView = null;

        //Check for a valid validation code.
        if (!ValidatorUtil.isCodeLengthValid(validationCode)) {
        	mCodeView.setError(getString(R.string.error_invalid_length_code));
			focusView = mCodeView;
			cancel = true;
        } else if (!ValidatorUtil.isCodeFormatValid(validationCode)) {
        	mCodeView.setError(getString(R.string.error_invalid_format_code));
			focusView = mCodeView;
			cancel = true;
        }
        
        
        //Check for a valid email address.
        if (TextUtils.isEmpty(email)) {
        	mEmailView.setError(getString(R.string.error_field_required));
        	focusView = mEmailView;
        	cancel = true;
        } else if (!ValidatorUtil.isEmailValid(email)) {
        	mEmailView.setError(getString(R.string.error_invalid_email));
        	focusView = mEmailView;
        	cancel = true;
        }
		
		if (cancel) {
            //If there was an error don't attempt login and focus the first form field with an error.
			focusView.requestFocus();
		} else {
            //Kick off a background task to perform the inscription request.
			if(radioButtonInternet.isChecked()) {
				// Falls back to the default base URL when no url_server was saved.
				String url = preferences.getString("url_server",DefaultConfiguration.DEFAULT_URL_BASE);
				new InternetAsyncTask(email, password, validationCode, url).execute((Void) null);
			} else {
				registerTask = new RegisterTask(email, password, validationCode);
				registerTask.execute((Void) null);
			}
		}
		
	}
	
	/**
	 * Asynchronous task that sends the inscription request by mail.
	 */
	private class RegisterTask extends AsyncTask<Void, String, Boolean> {
		
		private final String mEmail;
		private final String mPassword;
		private final String mCode;
		/**
		 * Set on every failure path and shown by onPostExecute in the error alert.
		 */
		private String error;
		
		RegisterTask(String email, String password, String code) {
			mEmail = email;
			mPassword = password;
			mCode = code;
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			CypherTool cypher = new CypherPHP();
			// Built outside the try, so an exception while encrypting the subject is not turned
			// into an error message by the catch below.
			String subject = cypher.encrypt(StringUtil.getSubjectInscription(preferences.getString("imei",null)),
					CRYPT_KEY);
			
			try {
				String body = cypher.encrypt(StringUtil.getBodyInscription(mCode),CRYPT_KEY);
				MailSender sender = new MailSender(mEmail, mPassword, subject, body);
				
				// Progress steps of 7 and then 20 feed onProgressUpdate, which adds them to the
				// bar.
				publishProgress("7", "Estableciendo conexión con servicio...");
				sender.connect();
				
				//Posible interrupción
				if (isCancelled()) {
					error = "La acción fue cancelada por el usuario";
					return false;
				}
				
				publishProgress("20", "Enviando..., por favor espere, la acción terminará en aproximadamente 60 Seg.");
				sender.send();
			} catch (Exception e) {
				// Any failure in encrypting, connecting or sending becomes a readable message, and
				// the task reports false.
				error = ErrorUtil.getMessage(e);
				return false;
			}
			
			return true;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.show();
		}
		
		@Override
		protected void onProgressUpdate(String... values) {
			// Progress adds the step, and the secondary bar runs 20 ahead. On a dialog starting at
			// 0, steps "7" and "20" give progress 7 then 27, and secondary 27 then 47.
			progressDialog.setProgress(progressDialog.getProgress() + Integer.parseInt(values[0]));
			progressDialog.setSecondaryProgress(progressDialog.getProgress() + 20);
			progressDialog.setMessage(values[1]);
		}
		
		@Override
		protected void onPostExecute(final Boolean success) {
			// Clearing the reference lets the next attemptLogin start a new mail request.
			registerTask = null;
			progressDialog.dismiss();
			
			if (success) {
				//save user and pass for login and send data inscription
				SharedPreferences.Editor edit = preferences.edit();
				edit.putString("email", mEmail);
				edit.putString("passw", mPassword);

				edit.apply();
				hideSoftKeyboard();
				// The host is flagged to show its wait dialog before it switches to fragment index
				// 1.
				activity.setShowWaitDialog();
				activity.setFragment(1);
				NotifyUtil.showToast(activity,getString(R.string.inscription_correct_msj));
			} else {
				// On failure the credentials are not saved and the form stays open for another
				// attempt.
				NotifyUtil.showAlertDialog(activity,"Error",error, NotifyUtil.ICON_ERROR);
			}
		}
		
		@Override
		protected void onCancelled() {
			// Cancellation gets the same cleanup as completion, so the guard and the dialog are
			// released.
			registerTask = null;
			progressDialog.dismiss();
		}
	}

	/**
	 * Asynchronous task that sends the inscription request over the internet.
	 */
	private class InternetAsyncTask extends AsyncTask<Void, String, Boolean> {

		private String error;
		/**
		 * Raw outer JSON text from the server, kept for parsing in doInBackground.
		 */
		private String responseData;
		private ProgressDialog problemProgressDialog;
		/**
		 * True when the decrypted reply has an "error" key. onPostExecute then clears the stored
		 * credentials and offers a return to fragment 0 instead of showing a plain error.
		 */
		private boolean reinit;
		private final String mEmail;
		private final String mPassword;
		private final String mCode;
		private String url;

		InternetAsyncTask(String email, String password, String code, String url) {
			mEmail = email;
			mPassword = password;
			mCode = code;
			this.url = url;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Stays false unless the whole success path completes, so any exception or non-200
			// status reports failure.
			boolean res = false;

			// This task's onProgressUpdate reads only values[1], so the numeric first element does
			// not affect anything.
			publishProgress("3","Preparando información...");

			CypherTool cypher = new CypherPHP();
			String subject = cypher.encrypt(StringUtil.getSubjectInscription(preferences.getString("imei",null)),
					CRYPT_KEY);

			try {
				String body = cypher.encrypt(StringUtil.getBodyInscription(mCode),CRYPT_KEY);

				publishProgress("7", getString(R.string.internet_sending_message));

				// The request carries the email, key, encrypted subject and body, but not the
				// password.
				InternetConnection connection = new InternetConnection(url, mEmail, CRYPT_KEY, subject, body);
				connection.sendPost();

				int i = connection.getResponseCode();
				// A status other than HTTP 200 is mapped by ErrorUtil.getInternetError to a string
				// resource id for the message.
				if(i == HttpURLConnection.HTTP_OK) {
					publishProgress("30", "Procesando respuesta recibida...");

					responseData = connection.getResponseData();
					// The reply has two layers. The outer JSON is plain and its "body" field is
					// encrypted, so it is decrypted and parsed again. A missing field or bad JSON
					// throws, and the catch turns that into the error message.
					JSONObject jsonObjectTemp = new JSONObject(responseData);
					String bodyResponse = jsonObjectTemp.getString("body");

					String bodyDecrypted = cypher.decrypt(bodyResponse, CRYPT_KEY);

					JSONObject jsonObject = new JSONObject(bodyDecrypted);

					//Has error response (reinicio)
					if (jsonObject.has("error")) {
						reinit = true;
						error = jsonObject.getString("error");
					} else {
						// The parsed inscription is written through a preferences editor, and its
						// recharge count is passed to the helper's updateSequence.
						InscriptionResponse inscriptionResponse = new InscriptionResponse(jsonObject);
						SharedPreferences.Editor editor = preferences.edit();
						inscriptionResponse.save(editor);
						activity.getHelper().updateSequence(inscriptionResponse.getCountRecharge());

						res = true;
					}
				} else {
					this.error = activity.getString(ErrorUtil.getInternetError(i));
				}

			} catch (Exception e) {
				error = ErrorUtil.getMessage(e);
			}

			return res;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// A new spinner dialog is made for each run, separate from the horizontal dialog that
			// RegisterTask uses.
			problemProgressDialog = new ProgressDialog(activity);
			problemProgressDialog.setTitle("Solicitando inscripción");
			problemProgressDialog.setMessage("Por favor espere mientras se solicita la inscripción.");
			problemProgressDialog.setCancelable(false);
			problemProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			problemProgressDialog.show();

		}

		@Override
		protected void onProgressUpdate(String... values) {
			problemProgressDialog.setMessage(values[1]);
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			registerTask = null;
			problemProgressDialog.dismiss();

			if (success) {
				//save user and pass for login and send data inscription
				SharedPreferences.Editor edit = preferences.edit();
				edit.putString("email", mEmail);
				edit.putString("passw", mPassword);
				// Records the internet route and the registered flag along with the credentials.
				edit.putString("connection_type", DefaultConfiguration.INTERNET_CONNECTION);
				edit.putBoolean("is_register",true);

				edit.apply();
				hideSoftKeyboard();
				Toast.makeText(activity,"Su subscripción ha sido satisfactoria.",Toast.LENGTH_LONG).show();

				Intent unlockAct = new Intent(activity,UnlockActivity.class);
				startActivity(unlockAct);
				// Finishing LoginActivity after starting UnlockActivity means Back does not return
				// to the login screens.
				activity.finish();
			} else if (reinit) {
				//Clear data user
				SharedPreferences.Editor edit = preferences.edit();
				// A server-side "error" drops the saved credentials, so they are not reused.
				edit.remove("email");
				edit.remove("passw");
				edit.apply();

				final AlertDialog alertDialog = NotifyUtil.getAlertDialog(activity, "Error", error, NotifyUtil.ICON_ERROR);
				alertDialog.setCancelable(false);
				// AlertDialog buttons exist only once the dialog is shown, so the neutral listener
				// is attached in onShow. Setting it on the button itself replaces the automatic
				// dismiss, so the handler switches to fragment index 0 and then dismisses
				// explicitly.
				alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
					@Override
					public void onShow(final DialogInterface dialog) {
						alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL)
								.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View view) {
										activity.setFragment(0);
										dialog.dismiss();
									}
								});
					}
				});

				alertDialog.show();
			} else {
				NotifyUtil.showAlertDialog(activity, "Error", error, NotifyUtil.ICON_ERROR);
			}
		}
	}

	private void hideSoftKeyboard() {
	    // Without a focused view there is no window token to hide the keyboard from, so it returns
	    // early.
	    if(activity.getCurrentFocus() == null) {
			return;
	    }
	    InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
	    inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
	}
	
}
