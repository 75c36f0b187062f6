/*
 * Checks whether an inscription request has been accepted by reading the reply from the mailbox,
 * using the email and password stored in preferences. If the host asks for a wait, a
 * non-cancelable countdown dialog runs first and then calls attemptUpdate automatically; otherwise
 * the update button starts it. UpdateTask connects with MailReader, decrypts the first matching
 * message body and takes one of three outcomes. On success it marks the user registered and opens
 * UnlockActivity; on a server "error" it clears the credentials and offers a return to fragment 0;
 * in any other case it shows an alert.
 */
package com.galdarex.android.recargas.retail.Fragment.Login;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.galdarex.android.recargas.retail.Activity.LoginActivity;
import com.galdarex.android.recargas.retail.Activity.UnlockActivity;
import com.galdarex.android.recargas.retail.Configuration.DefaultConfiguration;
import com.galdarex.android.recargas.retail.Cypher.CypherNet;
import com.galdarex.android.recargas.retail.Cypher.CypherPHP;
import com.galdarex.android.recargas.retail.Cypher.CypherTool;
import com.galdarex.android.recargas.retail.Network.Mail.MailReader;
import com.galdarex.android.recargas.retail.R;
import com.galdarex.android.recargas.retail.ServerResponse.InscriptionResponse;
import com.galdarex.android.recargas.retail.Util.ErrorUtil;
import com.galdarex.android.recargas.retail.Util.NotifyUtil;

import org.json.JSONObject;

public class UpdateFragment extends Fragment implements View.OnClickListener {
	
	/**
	 * The same shared key decrypts the body, and CypherNet also uses it to encrypt the mailbox
	 * search tag.
	 */
	private static final String CRYPT_KEY = DefaultConfiguration.DEFAULT_ENCRYPTION_KEY;
	
	private LoginActivity activity;
	/**
	 * Horizontal dialog driven by UpdateTask's progress steps.
	 */
	private ProgressDialog progressDialog;
	
	//Other
	private UpdateTask updateTask = null;
	private SharedPreferences preferences;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (LoginActivity)getActivity();
		preferences = activity.getPreferences();
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_update,container,false);
		
		progressDialog = new ProgressDialog(activity);
		progressDialog.setTitle("Actualizar subscripción");
		progressDialog.setMessage("Por favor espere mientras se actualiza su subscripción.");
		progressDialog.setCancelable(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		
		// Only when the host requests it, a timed wait runs before the automatic check.
		if(activity.isShowWaitDialog()) {
			final ProgressDialog waitProgressDialog = (ProgressDialog) createProgressDialogMailBeforeREAD();
			waitProgressDialog.show();
			// The timer lasts TIME_WAITING seconds and ticks each second, adding 1 per tick
			// against a maximum of TIME_WAITING. For example, a value of 30 runs 30000 ms and
			// fills the bar in about 30 steps.
			new CountDownTimer(DefaultConfiguration.TIME_WAITING * 1000,1000) {
				@Override
				public void onTick(long millisUntilFinished) {
					waitProgressDialog.incrementProgressBy(1);
				}

				@Override
				public void onFinish() {
					waitProgressDialog.dismiss();
					// The check starts when the wait ends, with no user action; the guard in
					// attemptUpdate blocks a second start.
					attemptUpdate();
				}
			}.start();
		}
		
		view.findViewById(R.id.update_sign_button).setOnClickListener(this);
		
		return view;
	}


	@Override
	public void onClick(View view) {
		if(view.getId() == R.id.update_sign_button) {
			attemptUpdate();
		}
	}

	private void attemptUpdate() {
		// Prevents two mailbox reads from running at once.
		if (updateTask != null) {
			return;
		}
		// Either value is null if it was never saved, and it is passed to the task as it is.
		String email = preferences.getString("email",null);
		String pass = preferences.getString("passw",null);
		
		updateTask = new UpdateTask(email, pass);
		updateTask.execute((Void) null);
	}
	
	private Dialog createProgressDialogMailBeforeREAD() {
		ProgressDialog progreso = new ProgressDialog(activity);
		progreso.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progreso.setProgress(0);
		progreso.setMax(DefaultConfiguration.TIME_WAITING);
		progreso.setMessage("En espera para comprobar su subscripción...");
		progreso.setCancelable(false);
		
		return progreso;
	}
	
	/**
	 * Asynchronous task that reads the inscription response from the mailbox.
	 */
	private class UpdateTask extends AsyncTask<Void, String, Boolean> {
		
		private final String mEmail;
		private final String mPassword;
		private String error;
		/**
		 * Set when the decrypted body has an "error" key. onPostExecute then clears the
		 * credentials instead of showing a plain error.
		 */
		private boolean reinit;
		
		UpdateTask(String email, String password) {
			mEmail = email;
			mPassword = password;
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			CypherTool cypher = new CypherPHP();
			// The search tag is encrypted with CypherNet, while the body is decrypted with
			// CypherPHP. The tag is trimmed before it is passed to connect.
			String readTag = new CypherNet().encrypt("updated_inscription",CRYPT_KEY);

			boolean res = false;
			MailReader reader = null;
			try {
				reader = new MailReader(mEmail, mPassword);
				
				publishProgress("7", "Estableciendo conexión con servicio...");
				reader.connect(readTag.trim());
				
				// With no matching messages or a null body, both res and reinit stay false, which
				// leads to the not-validated message below.
				if(reader.getMessages().length > 0) {
					publishProgress("3", "Procesando mensajes...");
				
					String bodyCode = reader.getBody();
				
					if(bodyCode != null) {
						String decryptBody = cypher.decrypt(bodyCode,CRYPT_KEY);
						JSONObject object = new JSONObject(decryptBody);
					
						if(!object.has("error")) {
							InscriptionResponse inscriptionResponse = new InscriptionResponse(object);
							SharedPreferences.Editor editor = preferences.edit();
							inscriptionResponse.save(editor);
							activity.getHelper().updateSequence(inscriptionResponse.getCountRecharge());
							
							res = true;
						} else {
							reinit = true;
							error = object.getString("error");
						}
					}
				}
				
				// Covers the case where the reply has not arrived yet, as distinct from a
				// rejection.
				if(!res && !reinit) {
					error = "Usted no ha sido validado aún por favor espere a ser notificado.";
				}
				
				// The normal path disconnects even when no reply was found.
				publishProgress("20", "Desconectando..., por favor espere, la acción terminará en aproximadamente 60 Seg.");
				reader.disconnect();
			} catch (Exception e) {
				error = ErrorUtil.getMessage(e);
				// reader is null if the MailReader constructor threw, so the error disconnect is
				// skipped then.
				if (reader != null) reader.disconnectAfterError();
			}
			
			return res;
		}
		
		@Override
		protected void onPreExecute() {
			progressDialog.show();
		}
		
		@Override
		protected void onProgressUpdate(String... values) {
			// The steps 7, 3 and 20 move a bar starting at 0 to 7, 10 and 30, with the secondary
			// bar 20 ahead each time.
			progressDialog.setProgress(progressDialog.getProgress() + Integer.parseInt(values[0]));
			progressDialog.setSecondaryProgress(progressDialog.getProgress() + 20);
			progressDialog.setMessage(values[1]);
		}
		
		@Override
		protected void onPostExecute(final Boolean success) {
			updateTask = null;
			progressDialog.dismiss();
			
			if (success) {
				//save update
				SharedPreferences.Editor edit = preferences.edit();
				// Sets only the registered flag; this path does not write connection_type.
				edit.putBoolean("is_register",true);

				edit.apply();
				
				Toast.makeText(activity,"Su subscripción ha sido satisfactoria.",Toast.LENGTH_LONG).show();
				
				Intent unlockAct = new Intent(activity,UnlockActivity.class);
				startActivity(unlockAct);
				activity.finish();
			} else if(reinit) {
				//Clear data user
				SharedPreferences.Editor edit = preferences.edit();
				edit.remove("email");
				edit.remove("passw");
				edit.apply();
				
				final AlertDialog alertDialog = NotifyUtil.getAlertDialog(activity, "Error", error, NotifyUtil.ICON_ERROR);
				alertDialog.setCancelable(false);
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
				
				// Neutral button handling matches the registration screen: the handler switches to
				// fragment 0 and then dismisses the dialog.
				alertDialog.show();
			} else {
				NotifyUtil.showAlertDialog(activity, "Error", error, NotifyUtil.ICON_ERROR);
			}
		}
		
		@Override
		protected void onCancelled() {
			// Cancellation releases the guard and the dialog, the same as completion.
			updateTask = null;
			progressDialog.dismiss();
		}
	}
	
}
