/*
 * Acts as the home screen: six buttons open other screens, show a phone-search dialog, or start a
 * state update whose transport depends on the connection type read from preferences. Over mail,
 * SendEmailAsyncTask sends an encrypted message, a countdown waits a fixed number of seconds, and
 * UpdateTask then looks for the reply in the mailbox. Over the internet, InternetAsyncTask sends
 * and receives in one HTTP exchange. Both receive paths decrypt the reply, then either save update
 * data through the preferences editor and the repository, or hand the reply to showSearchResult.
 * The repository is set up in onCreate, and the database helper it depends on is released in
 * onDestroy.
 */
package com.galdarex.android.recargas.retail.Activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.galdarex.android.recargas.retail.Adapter.Main.SearchResultItem;
import com.galdarex.android.recargas.retail.Configuration.DefaultConfiguration;
import com.galdarex.android.recargas.retail.Cypher.CypherNet;
import com.galdarex.android.recargas.retail.Cypher.CypherPHP;
import com.galdarex.android.recargas.retail.Cypher.CypherTool;
import com.galdarex.android.recargas.retail.Database.DatabaseHelper;
import com.galdarex.android.recargas.retail.Fragment.Main.SearchPhoneFragment;
import com.galdarex.android.recargas.retail.Network.Internet.InternetConnection;
import com.galdarex.android.recargas.retail.Network.Mail.MailReader;
import com.galdarex.android.recargas.retail.Network.Mail.MailSender;
import com.galdarex.android.recargas.retail.R;
import com.galdarex.android.recargas.retail.Repository.RechargeRepository;
import com.galdarex.android.recargas.retail.ServerRequest.SearchPhoneRequest;
import com.galdarex.android.recargas.retail.ServerRequest.ServerRequest;
import com.galdarex.android.recargas.retail.ServerRequest.UpdateRequest;
import com.galdarex.android.recargas.retail.ServerResponse.UpdateResponse;
import com.galdarex.android.recargas.retail.Util.ConfigUtil;
import com.galdarex.android.recargas.retail.Util.ErrorUtil;
import com.galdarex.android.recargas.retail.Util.NotifyUtil;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.net.HttpURLConnection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Built once in onCreate and reused by every run of their tasks. Progress adds up on the same
     * dialog, so each task's onPreExecute resets it to zero.
     */
    private ProgressDialog sendProgressDialog, updateProgressDialog;
    /**
     * Private "MultiCuba" store holding the credentials, server URL, encryption key and "imei"
     * value that the tasks read. It is also passed to ConfigUtil to get the connection type.
     */
    public SharedPreferences preferences;
    /**
     * Stays null when opening the DAO throws SQLException, because onCreate only prints the trace
     * and carries on.
     */
    public RechargeRepository repository;
    /**
     * Filled lazily by getHelper and cleared in onDestroy after release.
     */
    private DatabaseHelper databaseHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //Init repository
        try {
            // This is the first getHelper call, so the helper opened here is the one onDestroy
            // releases.
            this.repository = new RechargeRepository(getHelper().getRechargeDao());
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // Same store name UnlockActivity reads the pin from, so both screens see the same values.
        preferences = getApplicationContext().getSharedPreferences("MultiCuba", Context.MODE_PRIVATE);

        sendProgressDialog = new ProgressDialog(this);
        sendProgressDialog.setTitle("Solicitando...");
        sendProgressDialog.setMessage("Por favor espere mientras solicita su crédito.");
        sendProgressDialog.setCancelable(false);
        // Horizontal style because the tasks advance the bar by amounts sent through
        // publishProgress.
        sendProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

        updateProgressDialog = new ProgressDialog(this);
        updateProgressDialog.setTitle("Actualizando estado");
        updateProgressDialog.setMessage("Por favor espere mientras se actualiza su estado.");
        updateProgressDialog.setCancelable(false);
        updateProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

        View buttonRecharge = findViewById(R.id.go_to_recharge_button);
        View buttonDetail = findViewById(R.id.go_to_detail_report_button);
        View buttonUpdate = findViewById(R.id.request_update_button);
        View buttonUser = findViewById(R.id.go_to_users_button);
        View buttonSearchPhone = findViewById(R.id.go_to_search_phone_button);
        View buttonSettings = findViewById(R.id.go_to_settings_button);

        // All six buttons share this activity's onClick, which tells them apart by view id.
        buttonRecharge.setOnClickListener(this);
        buttonDetail.setOnClickListener(this);
        buttonUpdate.setOnClickListener(this);
        buttonUser.setOnClickListener(this);
        buttonSearchPhone.setOnClickListener(this);
        buttonSettings.setOnClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The backup screen is reachable only from this options menu.
            case R.id.action_backup:
                startActivity(new Intent(this, BackupActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    /**
     * Read again on every call instead of cached, so a change made in settings applies to the next
     * click.
     */
    public String getConnectionType() {
        return ConfigUtil.getConnection(preferences);
    }

    @Override
    public void onClick(View v) {
        // Stays null for the update and search cases, which do their own work instead of opening a
        // screen; only a non-null intent is started at the end.
        Intent intent = null;
        switch (v.getId()) {
            case R.id.go_to_recharge_button:
                intent = new Intent(this, RechargeActivity.class);
                break;
            case R.id.go_to_detail_report_button:
                intent = new Intent(this, DetailReportActivity.class);
                break;
            case R.id.request_update_button:
                // With mail transport the user picks from a list: index 0 mails the pending
                // recharges and later reads the reply, index 1 only reads the mailbox for a reply.
                if (getConnectionType().equals(DefaultConfiguration.EMAIL_CONNECTION)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Seleccione")
                            .setNeutralButton("Cancelar", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setItems(R.array.update_options, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        // Built before the branch, so a SQLException while loading
                                        // pending recharges is reported for both options, even
                                        // though UpdateTask only needs the request's type to
                                        // choose the mail subject.
                                        UpdateRequest updateRequest = new UpdateRequest(repository.getRechargesForUpdate());
                                        if (which == 0) {
                                            String mail = preferences.getString("email", null);
                                            String passw = preferences.getString("passw", null);
                                            new SendEmailAsyncTask(mail, passw, updateRequest).execute();
                                        } else if (which == 1) {
                                            String mail = preferences.getString("email", null);
                                            String passw = preferences.getString("passw", null);
                                            new UpdateTask(mail, passw, updateRequest).execute();
                                        }
                                    } catch (SQLException e) {
                                        e.printStackTrace();
                                        NotifyUtil.showAlertDialog(MainActivity.this, "Error", ErrorUtil.getMessage(e), NotifyUtil.ICON_ERROR);
                                    }
                                }
                            });
                    builder.show();
                } else {
                    // Internet transport: the same update request is sent and answered in one HTTP
                    // round trip, with no choice shown.
                    try {
                        String mail = preferences.getString("email", null);
                        String passw = preferences.getString("passw", null);
                        String surl = preferences.getString("url_server", null);
                        UpdateRequest updateRequest = new UpdateRequest(repository.getRechargesForUpdate());
                        new InternetAsyncTask(mail, passw, surl, updateRequest).execute();
                    } catch (SQLException e) {
                        e.printStackTrace();
                        NotifyUtil.showAlertDialog(this, "Error", ErrorUtil.getMessage(e), NotifyUtil.ICON_ERROR);
                    }
                }
                break;
            case R.id.go_to_users_button:
                intent = new Intent(this, UserActivity.class);
                break;
            case R.id.go_to_search_phone_button:
                SearchPhoneFragment dialogSearch = new SearchPhoneFragment();
                dialogSearch.show(getSupportFragmentManager(), "search_dialog");
                break;
            case R.id.go_to_settings_button:
                intent = new Intent(this, SettingsActivity.class);
                break;
        }
        if (intent != null) {
            startActivity(intent);
        }
    }

    /**
     * Sends a phone search by the configured transport. The fragment travels inside the request,
     * and on success request.onServerResponse runs before the results are shown. With mail, the
     * reply is read only after SendEmailAsyncTask's countdown ends.
     */
    public void searchPhone(Date dateFrom, String phone, SearchPhoneFragment fragment) {
        String mail = preferences.getString("email", null);
        String passw = preferences.getString("passw", null);
        String surl = preferences.getString("url_server", null);
        SearchPhoneRequest searchRequest = new SearchPhoneRequest(dateFrom, phone, fragment);
        if (getConnectionType().equals(DefaultConfiguration.EMAIL_CONNECTION)) {
            new SendEmailAsyncTask(mail, passw, searchRequest).execute();
        } else {
            new InternetAsyncTask(mail, passw, surl, searchRequest).execute();
        }
    }

    /**
     * Sends nothing and only reads the mailbox for an earlier search reply, always over mail
     * whatever the connection type. The request built here supplies UpdateTask with its subject
     * and phone.
     */
    public void previousSearchPhone(SearchPhoneFragment fragment) {
        String mail = preferences.getString("email", null);
        String passw = preferences.getString("passw", null);
        SearchPhoneRequest searchRequest = new SearchPhoneRequest(null, "", fragment);
        new UpdateTask(mail, passw, searchRequest).execute();
    }

    /**
     * The reply must hold a "results" array; a missing key throws JSONException, which the callers
     * catch, print and show as an error. An empty array shows a "no results" dialog instead of
     * opening the results screen.
     */
    private void showSearchResult(String phone, String response) throws JSONException, ParseException {
        JSONObject jsonResults = new JSONObject(response);
        JSONArray jsonArrayResults = jsonResults.getJSONArray("results");

        ArrayList<SearchResultItem> resultItems = new ArrayList<>();
        // Each element of the "results" array becomes one SearchResultItem, in array order.
        for (int i = 0; i < jsonArrayResults.length(); i++) {
            resultItems.add(new SearchResultItem(jsonArrayResults.getJSONObject(i)));
        }

        if (resultItems.size() == 0) {
            NotifyUtil.showAlertDialog(this, "Sin resultados", "La consulta no devolvió resultados.", NotifyUtil.ICON_WARNING);
        } else {
            Intent intent = new Intent(this, ResultSearchActivity.class);
            // The list goes through the Serializable overload of putExtra, so its items are
            // serialized along with it.
            intent.putExtra("results", resultItems);
            intent.putExtra("phone", phone);
            startActivity(intent);
        }
    }

    /**
     * Reads the server's reply from the mailbox. It succeeds only when a message matching the
     * encrypted subject is found, its body decrypts to JSON and, for searches, that JSON does not
     * report "have_errors". Update replies are saved here on the worker thread, while search
     * replies are kept in responseText for onPostExecute.
     */
    private class UpdateTask extends AsyncTask<Void, String, Boolean> {

        private String mEmail, mPassword, error, responseText;
        private ServerRequest request;

        UpdateTask(String email, String password, ServerRequest request) {
            mEmail = email;
            mPassword = password;
            this.request = request;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            CypherTool cypherTool = new CypherPHP();
            // Updates look for a fixed subject, while other requests use their own no-argument
            // getSubject, unlike the senders, which pass the imei.
            String subject = (request instanceof UpdateRequest) ? "updated_state" : request.getSubject();
            String key = preferences.getString("encryption_key", null);
            // The subject uses CypherNet while the body below is decrypted with CypherPHP, both
            // with the same stored key.
            String encryptedSubject = new CypherNet().encrypt(subject, key);
            boolean result = false;
            MailReader mailReader = null;
            try {
                mailReader = new MailReader(mEmail, mPassword);
                publishProgress("7", "Estableciendo conexión con servicio...");
                mailReader.connect(encryptedSubject.trim());
                // When no message is found, result stays false and becomes the "no response" error
                // after the disconnect below.
                if (mailReader.getMessages().length > 0) {
                    publishProgress("3", "Procesando mensajes...");
                    responseText = cypherTool.decrypt(mailReader.getBody(), key);
                    JSONObject json = new JSONObject(responseText);
                    if (request instanceof UpdateRequest) {
                        UpdateResponse updateResponse = new UpdateResponse(json);
                        SharedPreferences.Editor editor = preferences.edit();
                        // save receives both the editor and the repository. The preference edits
                        // take effect only at apply, after save returns.
                        updateResponse.save(editor, repository);
                        editor.apply();
                    } else if (request instanceof SearchPhoneRequest) {
                        // A missing "have_errors" key counts as no error.
                        boolean haveErrors = json.has("have_errors") && json.getBoolean("have_errors");
                        if (haveErrors) {
                            error = json.getString("message");
                            // Disconnects here because the early return skips the disconnect at
                            // the end.
                            mailReader.disconnect();
                            return false;
                        }
                    }
                    result = true;
                }
            } catch (Exception mex) {
                error = ErrorUtil.getMessage(mex);
                if (mailReader != null) mailReader.disconnectAfterError();
                return result;
            }
            // A separate try, so a failed disconnect replaces the error text but leaves result
            // unchanged.
            try {
                if (!result) {
                    error = "No hay respuesta de su petición";
                }
                publishProgress("20", "Desconectando..., por favor espere, la acción terminará en aproximadamente 60 Seg.");
                mailReader.disconnect();
            } catch (Exception mex) {
                error = ErrorUtil.getMessage(mex);
            }
            return result;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // Increments add up on the current value: a run that finds a message publishes 7, 3
            // and 20, so the bar reads 7, 10, then 30. The secondary bar stays 20 ahead, so after
            // the first step it is 27.
            updateProgressDialog.setProgress(updateProgressDialog.getProgress() + Integer.parseInt(values[0]));
            updateProgressDialog.setSecondaryProgress(updateProgressDialog.getProgress() + 20);
            updateProgressDialog.setMessage(values[1]);
        }

        @Override
        protected void onPreExecute() {
            updateProgressDialog.show();
            updateProgressDialog.setCancelable(false);
            updateProgressDialog.setProgress(0);
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            updateProgressDialog.dismiss();
            // A search first gets onServerResponse and then has its saved reply parsed. An update
            // only gets a confirmation, since its data was already saved in doInBackground.
            if (success) {
                if (!(request instanceof UpdateRequest)) {
                    request.onServerResponse();
                    if (request instanceof SearchPhoneRequest) {
                        try {
                            showSearchResult(((SearchPhoneRequest) request).getPhone(), responseText);
                        } catch (JSONException|ParseException e) {
                            e.printStackTrace();
                            NotifyUtil.showAlertDialog(MainActivity.this, "Error", ErrorUtil.getMessage(e), NotifyUtil.ICON_ERROR);
                        }
                    }
                } else {
                    NotifyUtil.showAlertDialog(MainActivity.this, "Correcto", "La aplicación fue actualizada con éxito", NotifyUtil.ICON_SUCCESS);
                }
            } else {
                NotifyUtil.showAlertDialog(MainActivity.this, "Error", error, NotifyUtil.ICON_ERROR);
            }
        }

        @Override
        protected void onCancelled() {
            // After a cancel, AsyncTask calls this instead of onPostExecute, so the dialog must be
            // closed here.
            updateProgressDialog.dismiss();
        }
    }

    /**
     * Encrypts the request's subject (built with the imei) and its JSON body with CypherPHP, then
     * mails them. On success it waits a fixed time and then starts an UpdateTask with the same
     * credentials and request to fetch the reply.
     */
    private class SendEmailAsyncTask extends AsyncTask<Void, String, Boolean> {

        private String mEmail, mPassword, error;
        private ServerRequest request;

        SendEmailAsyncTask(String email, String password, ServerRequest request) {
            mEmail = email;
            mPassword = password;
            this.request = request;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            publishProgress("3", "Preparando información...");
            try {
                CypherTool cypherTool = new CypherPHP();
                String imei = preferences.getString("imei", null);
                String key = preferences.getString("encryption_key", null);
                publishProgress("3", "Recolectando datos...");
                String subject = cypherTool.encrypt(request.getSubject(imei), key);
                String body = cypherTool.encrypt(request.getJsonString(), key);
                MailSender mailSender = new MailSender(mEmail, mPassword, subject, body);
                publishProgress("7", "Estableciendo conexión con servicio...");
                mailSender.connect();
                // Checked once, after connecting and before sending. A cancel that comes later
                // than this still sends.
                if (isCancelled()) {
                    error = "La acción fue cancelada por el usuario";
                    return false;
                }
                // The increments here and above add up to 3+3+7+20 = 33, and reach 63 once the
                // last step is published.
                publishProgress("20", "Enviando..., por favor espere, la acción terminará en aproximadamente 60 Seg.");
                mailSender.send();
                publishProgress("30", "Información enviada con éxito...");
                return true;
            } catch (Exception e) {
                error = ErrorUtil.getMessage(e);
                return false;
            }
        }

        @Override
        protected void onPreExecute() {
            sendProgressDialog.show();
            sendProgressDialog.setProgress(0);
        }

        @Override
        protected void onProgressUpdate(String... values) {
            sendProgressDialog.setProgress(sendProgressDialog.getProgress() + Integer.parseInt(values[0]));
            sendProgressDialog.setSecondaryProgress(sendProgressDialog.getProgress() + 20);
            sendProgressDialog.setMessage(values[1]);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            sendProgressDialog.dismiss();
            if (success) {
                NotifyUtil.showToast(MainActivity.this, "La petición fue enviada al servidor.");
                final ProgressDialog progressDialog = (ProgressDialog) createProgressDialogMailBeforeREAD();
                progressDialog.show();
                // Runs for TIME_WAITING seconds and ticks once per second. Each tick adds 1 to a
                // bar whose max is TIME_WAITING, so with 60 the timer lasts 60000 ms and the bar
                // fills near the end.
                new CountDownTimer(DefaultConfiguration.TIME_WAITING * 1000, 1000) {
                    @Override
                    public void onTick(long l) {
                        progressDialog.incrementProgressBy(1);
                    }

                    @Override
                    public void onFinish() {
                        progressDialog.dismiss();
                        // A new UpdateTask is needed because an AsyncTask instance can run only
                        // once. Passing the same request makes it look for the matching reply
                        // subject.
                        UpdateTask task = new UpdateTask(mEmail, mPassword, request);
                        task.execute();
                    }
                }.start();
            } else {
                NotifyUtil.showAlertDialog(MainActivity.this, "Error", error, NotifyUtil.ICON_ERROR);
            }
        }
    }

    /**
     * Does one HTTP POST carrying the email, key and encrypted subject and body. On status 200 it
     * decrypts the "body" field of the JSON reply, then saves update data or checks the search
     * reply the same way UpdateTask does. Any other status is turned into a string resource
     * message by ErrorUtil.
     */
    private class InternetAsyncTask extends AsyncTask<Void, String, Boolean> {

        private String mEmail, mPassword, error, url, responseData;
        private ServerRequest request;
        /**
         * Created fresh for each run in onPreExecute. Spinner style, so the numeric increments are
         * ignored and only the message changes.
         */
        private ProgressDialog internetProgressDialog;

        InternetAsyncTask(String mEmail, String mPassword, String url, ServerRequest request) {
            this.mEmail = mEmail;
            this.mPassword = mPassword;
            this.url = url;
            this.request = request;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Update process
            publishProgress("3", "Preparando información...");
            try {
                CypherTool cypherTool = new CypherPHP();
                String imei = preferences.getString("imei", null);
                String key = preferences.getString("encryption_key", null);
                publishProgress("3", "Recolectando datos...");
                String subject = cypherTool.encrypt(request.getSubject(imei), key);
                String body = cypherTool.encrypt(request.getJsonString(), key);
                publishProgress("7", getString(R.string.internet_sending_message));
                InternetConnection internetConnection = new InternetConnection(url, mEmail, key, subject, body);
                internetConnection.sendPost();
                if (internetConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    // The reply is a JSON wrapper whose "body" string holds the encrypted payload.
                    JSONObject jsonObject = new JSONObject(internetConnection.getResponseData());
                    responseData = cypherTool.decrypt(jsonObject.getString("body"), key);
                    JSONObject json = new JSONObject(responseData);
                    if (request instanceof UpdateRequest) {
                        UpdateResponse updateResponse = new UpdateResponse(json);
                        SharedPreferences.Editor editor = preferences.edit();
                        updateResponse.save(editor, repository);
                        editor.apply();
                    } else if (request instanceof SearchPhoneRequest) {
                        boolean haveErrors = json.has("have_errors") && json.getBoolean("have_errors");
                        if (haveErrors) {
                            error = json.getString("message");
                            return false;
                        }
                    }
                } else {
                    // ErrorUtil maps the HTTP status to a string resource id, which getString
                    // turns into text.
                    error = getString(ErrorUtil.getInternetError(internetConnection.getResponseCode()));
                    return false;
                }
                return true;
            } catch (Exception e) {
                error = getString(R.string.error_internet_sending);
                return false;
            }
        }

        @Override
        protected void onPreExecute() {
            internetProgressDialog = new ProgressDialog(MainActivity.this);
            internetProgressDialog.setTitle("Procesando Solicitud");
            internetProgressDialog.setMessage("Por favor espere mientras se actualiza");
            internetProgressDialog.setCancelable(false);
            internetProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            internetProgressDialog.show();
        }

        @Override
        protected void onProgressUpdate(String... values) {
            internetProgressDialog.setMessage(values[1]);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            internetProgressDialog.dismiss();
            if (success) {
                if (!(request instanceof UpdateRequest)) {
                    request.onServerResponse();
                    if (request instanceof SearchPhoneRequest) {
                        try {
                            showSearchResult(((SearchPhoneRequest) request).getPhone(), responseData);
                        } catch (JSONException|ParseException e) {
                            e.printStackTrace();
                            NotifyUtil.showAlertDialog(MainActivity.this, "Error", ErrorUtil.getMessage(e), NotifyUtil.ICON_ERROR);
                        }
                    }
                } else {
                    NotifyUtil.showAlertDialog(MainActivity.this, "Correcto", "La aplicación fue actualizada con éxito", NotifyUtil.ICON_SUCCESS);
                }
            } else {
                NotifyUtil.showAlertDialog(MainActivity.this, "Error", error, NotifyUtil.ICON_ERROR);
            }
        }
    }

    /**
     * Get the Database Helper class.
     */
    private DatabaseHelper getHelper() {
        // The first call gets the helper from OpenHelperManager; later calls return the same
        // instance.
        if (databaseHelper == null) {
            databaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
        }
        return databaseHelper;
    }

    /**
     * Release the helper when done with it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases at most once, matching the single lazy acquisition; clearing the field keeps a
        // later call from releasing again.
        if (databaseHelper != null) {
            OpenHelperManager.releaseHelper();
            databaseHelper = null;
        }
    }

    /**
     * Max equals TIME_WAITING so that one increment per countdown tick fills the bar as the wait
     * ends. Not cancelable, so back cannot close it during the wait.
     */
    private Dialog createProgressDialogMailBeforeREAD() {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setProgress(0);
        progressDialog.setMax(DefaultConfiguration.TIME_WAITING);
        progressDialog.setMessage("En espera para comprobar respuesta del servidor...");
        progressDialog.setCancelable(false);
        return progressDialog;
    }
}
