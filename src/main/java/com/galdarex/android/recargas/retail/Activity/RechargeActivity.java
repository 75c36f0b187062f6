/*
 * Builds a list of phone recharges and sends them either by encrypted email or by an encrypted
 * HTTP post. onCreate reads the cached credit, the connection type and the payout flag from shared
 * preferences, opens an ORMLite DAO and repository, and loads the phone contacts. It then wires a
 * RecyclerView to a RechargeAdapter, restores the saved recharge ids and starts a background query
 * for the server credit and period. Entries added through the AddFragment and TextFragment dialogs
 * are written through the DAO and shown by the adapter, whose list is what both send tasks read. A
 * successful send marks the rows Sent, clears the list and subtracts the summed amounts from the
 * credit, and the email path may then chain a delayed task that reads a state update from the
 * mailbox.
 */
package com.galdarex.android.recargas.retail.Activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galdarex.android.recargas.retail.Adapter.Contact.Contact;
import com.galdarex.android.recargas.retail.Adapter.Contact.ContactArrayAdapter;
import com.galdarex.android.recargas.retail.Adapter.Recharge.ItemDecoration;
import com.galdarex.android.recargas.retail.Adapter.Recharge.RechargeAdapter;
import com.galdarex.android.recargas.retail.Adapter.Recharge.SimpleItemTouchCallback;
import com.galdarex.android.recargas.retail.Configuration.DefaultConfiguration;
import com.galdarex.android.recargas.retail.Cypher.CypherNet;
import com.galdarex.android.recargas.retail.Cypher.CypherPHP;
import com.galdarex.android.recargas.retail.Cypher.CypherTool;
import com.galdarex.android.recargas.retail.Database.DatabaseHelper;
import com.galdarex.android.recargas.retail.Entity.Recharge;
import com.galdarex.android.recargas.retail.Fragment.Recharge.AddFragment;
import com.galdarex.android.recargas.retail.Fragment.Recharge.TextFragment;
import com.galdarex.android.recargas.retail.Network.Internet.InternetConnection;
import com.galdarex.android.recargas.retail.Network.Mail.MailReader;
import com.galdarex.android.recargas.retail.Network.Mail.MailSender;
import com.galdarex.android.recargas.retail.R;
import com.galdarex.android.recargas.retail.Repository.RechargeRepository;
import com.galdarex.android.recargas.retail.ServerRequest.RechargeRequest;
import com.galdarex.android.recargas.retail.ServerRequest.UpdateRequest;
import com.galdarex.android.recargas.retail.ServerResponse.UpdateResponse;
import com.galdarex.android.recargas.retail.Util.ConfigUtil;
import com.galdarex.android.recargas.retail.Util.ErrorUtil;
import com.galdarex.android.recargas.retail.Util.NotifyUtil;
import com.galdarex.android.recargas.retail.Util.StringUtil;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RechargeActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Selection argument matched against the Phone.TYPE column in populateContactList, so only
     * contact rows whose type equals this value are loaded.
     */
    private static final String TYPE_MOBILE = "2";
    TextView creditTextView;
    TextView totalTextView;
    RecyclerView recyclerView;
    /**
     * Shared by the activity and its async tasks; holds keys such as credit, email, passw,
     * url_server, imei, encryption_key and the user's sending options.
     */
    public SharedPreferences preferences;
    /**
     * Set once in onCreate; sendRequest compares it with DefaultConfiguration.EMAIL_CONNECTION,
     * and any other value takes the HTTP path.
     */
    public String connectionType;
    /**
     * The dialog most recently opened from onClick; onActivityResult hands a picked contact or
     * file to it only when its type matches the request.
     */
    public DialogFragment fragment;
    /**
     * Read in onCreate from the "payout" preference, with DefaultConfiguration.DEFAULT_PAID_OPTION
     * when the key is absent.
     */
    public boolean defaultPaidOption;
    /**
     * Local copy of the balance: the send tasks compare the summed amounts against it,
     * updateCredit rewrites it, and InternetGetOtherAsyncTask overwrites it from its background
     * thread.
     */
    private float credit;
    /**
     * Horizontal progress bar used only by SendRechargesAsyncTask; the HTTP task builds its own
     * spinner dialog.
     */
    private ProgressDialog progressDialog;
    private ContactArrayAdapter contactsAdapter;
    /**
     * Rebuilt by populateContactList and passed to ContactArrayAdapter; it stays an empty list
     * when contact permission is missing.
     */
    private ArrayList<Contact> contacts;
    /**
     * Obtained lazily by getHelper and released in onDestroy, so each acquisition is paired with
     * one release.
     */
    private DatabaseHelper databaseHelper;
    /**
     * Stays null when the DAO cannot be created in onCreate, and the later calls that use it then
     * throw.
     */
    public RechargeRepository repository;
    /**
     * Header row holding the period text; hidden until the server returns a non-empty period.
     */
    LinearLayout periodoLayout;

    /**
     * Constantes
     */
    private static final int PICK_CONTACT_REQUEST = 35500;
    /**
     * Request codes that let onActivityResult tell the contact pick apart from the file choice.
     */
    private static final int CHOOSE_FILE_REQUEST = 12252;
    /**
     * Bundle key under which onSaveInstanceState stores the recharge ids and reloadRecharges reads
     * them back.
     */
    private static final String ARG_ARRAY_IDS = "array_ids";
    /**
     * Column names of the phone data table, used for the projection, for the type filter and to
     * read each cursor row.
     */
    private static final String DISPLAY_NAME = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME;
    private static final String NUMBER = ContactsContract.CommonDataKinds.Phone.NUMBER;
    private static final String TYPE = ContactsContract.CommonDataKinds.Phone.TYPE;
    TextView periodoTextView;
    /**
     * Starts empty in onCreate; a non-empty value from the server makes onPostExecute show the
     * period header.
     */
    private String periodo;

    /**
     * Actividad onCreate para ejecutarse al iniciar programa
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be inflated before any findViewById below, or those lookups return null.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recharge);

        // Permits every operation on the calling thread, so StrictMode neither reports nor rejects
        // disk or network work done on the main thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);


        // Crear barra de acción
        ActionBar actionBar = getSupportActionBar();
        // Assumes the theme supplies an action bar; getSupportActionBar returns null otherwise and
        // this line would throw.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("Recargar");
        //actualiza el credito del telefono
        preferences = ConfigUtil.getPreferences(RechargeActivity.this);
        // Falls back to 0 when no credit has been stored yet; the server query started at the end
        // of onCreate may replace it.
        credit = preferences.getFloat("credit", 0);

        periodo = "";

        //actualiza el tipo de conexion del telefono

        connectionType = ConfigUtil.getConnection(preferences);

        //actualiza el estado de la opcion pag
        defaultPaidOption = preferences.getBoolean("payout", DefaultConfiguration.DEFAULT_PAID_OPTION);

        try {
            // If the DAO throws, a toast shows the error and repository stays null.
            repository = new RechargeRepository(rechargeDao());
        } catch (SQLException e) {
            NotifyUtil.showToast(this, ErrorUtil.getMessage(e));
        }


        // Must run before the adapter is built, because ContactArrayAdapter is given the list this
        // call creates.
        populateContactList();

        contactsAdapter = new ContactArrayAdapter(this, contacts);

        // Has to be found before setUpRecyclerView, which attaches the adapter, the swipe helper
        // and the decoration to it.
        recyclerView = findViewById(R.id.recycler_view);


        // The adapter must be set before reloadRecharges, because it fills the adapter through
        // recyclerView.getAdapter().
        setUpRecyclerView();

        /**
         * Estados guardados
         */
        try {
            // On a fresh start the bundle is null and nothing is loaded; exceptions are only
            // printed, so a failed restore leaves the list empty.
            reloadRecharges(savedInstanceState);
        } catch (Exception e) {
            e.printStackTrace();
        }


        creditTextView = findViewById(R.id.textViewCredit);
        // The credit is formatted through the R.string.credit resource; updateCredit uses the same
        // format later.
        creditTextView.setText(getString(R.string.credit, credit));

        totalTextView = findViewById(R.id.textViewTotal);
        // The total starts at 0 and is changed only through setTotal.
        totalTextView.setText(getString(R.string.total, 0));

        periodoTextView = findViewById(R.id.textViewPeriodo);
        // The period text and its header start cleared and hidden; InternetGetOtherAsyncTask shows
        // them once it gets a period.
        periodoTextView.setText("");
        periodoLayout = findViewById(R.id.list_header_periodo);
        periodoLayout.setVisibility(View.GONE);

        // Built once here and reused by each email send; it cannot be dismissed by the user while
        // a send runs.
        progressDialog = new ProgressDialog(RechargeActivity.this);
        progressDialog.setTitle("Procesando Solicitud");
        progressDialog.setMessage("Por favor espere mientras se recarga");

        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

        //accion para añadir la recarga
        Button buttonAddRecharge = findViewById(R.id.button_add_recharge);
        Button buttonTextRecharge = findViewById(R.id.button_text_recharge);
        buttonAddRecharge.setOnClickListener(this);
        buttonTextRecharge.setOnClickListener(this);
        // Either value may be null if it was never configured; the background credit query
        // receives it as is.
        String mEmail = preferences.getString("email", null);
        String url = preferences.getString("url_server", null);
        //consulta el credito y el periodo en el servidor
        new InternetGetOtherAsyncTask(mEmail, url).execute();
    }

    /**
     * Guardar los ids de las recargas
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the ids are kept; the rows are read back from the database on restore. Example:
        // recharges with ids 4, 7 and 9 are saved as the array [4, 7, 9].
        super.onSaveInstanceState(outState);
        final int[] idArray = new int[getRecharges().size()];
        int index = 0;
        for (Recharge recharge : getRecharges()) {
            idArray[index] = recharge.getId();
            index++;
        }
        outState.putIntArray(ARG_ARRAY_IDS, idArray);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // reloadRecharges is also called from onCreate with the same bundle; because it clears the
        // list before adding, running it twice replaces the items instead of duplicating them.
        super.onRestoreInstanceState(savedInstanceState);
        try {
            reloadRecharges(savedInstanceState);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The mount index is not stored with the ids, so it is recomputed from each recharge's mount.
     * It is -1 when the mount is not in DefaultConfiguration.MOUNTS. Nothing happens when the
     * bundle is null or has no ids key. The rows are already stored, so they replace the list's
     * items and are not created again.
     */
    private void reloadRecharges(final Bundle savedInstanceState) throws Exception {
        if (savedInstanceState != null && savedInstanceState.containsKey(ARG_ARRAY_IDS)) {
            // The list shown after a restore is what the repository returns for these ids, so any
            // change not written through the DAO is not restored.
            List<Recharge> rechargeList = repository.getRechargesForIds(savedInstanceState.getIntArray(ARG_ARRAY_IDS));
            int rechargesIndex;
            for (Recharge recharge : rechargeList) {
                rechargesIndex = getIndexForMount(recharge.getMount());
                // Example: if a recharge's mount equals DefaultConfiguration.MOUNTS[2], its mount
                // index becomes 2.
                recharge.setMountIndex(rechargesIndex);
            }
            // Clearing first keeps a second restore pass from adding the same rows again.
            clearRechargesList();
            ((RechargeAdapter) recyclerView.getAdapter()).addItems(rechargeList);
        }
    }

    /**
     * Linear scan of DefaultConfiguration.MOUNTS; when the value appears more than once, the first
     * position wins.
     */
    private int getIndexForMount(final int mount) {
        for (int i = 0; i < DefaultConfiguration.MOUNTS.length; i++) {
            if (DefaultConfiguration.MOUNTS[i] == mount) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Abrir lista de contactos del telefono
     */
    public void pickContact() {
        // Picking from the Phone content URI returns a phone data row, so the result carries a
        // number column and not just a contact.
        Intent pickContactIntent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        startActivityForResult(pickContactIntent, PICK_CONTACT_REQUEST);
    }

    /**
     * Abrir explorador de archivos mediante el selector de archivos
     */
    public void chooseFile() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // Limits the picker to text MIME types; TextFragment receives the path of the chosen file.
        intent.setType("text/*");
        // Wrapping the intent in a chooser lets the user pick which app supplies the file.
        intent = Intent.createChooser(intent, "Seleccione un archivo");
        startActivityForResult(intent, CHOOSE_FILE_REQUEST);
    }

    /**
     * Procesar el resultado de las actividades iniciadas
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored; for RESULT_OK, data is assumed to be non-null
        // and to carry a URI.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case PICK_CONTACT_REQUEST:
                    // A result is dropped when the open dialog is not an AddFragment, for example
                    // after it was replaced or the screen was recreated.
                    if (fragment != null && fragment instanceof AddFragment) {
                        // Queries the single picked row for its display name and number only.
                        final Cursor cursor = getContentResolver().query(data.getData(), new String[]{DISPLAY_NAME, NUMBER}, null, null, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            // getColumnIndex returns -1 when a column is missing, and getString
                            // would then fail; both columns are requested in the projection above.
                            final String name = cursor.getString(cursor.getColumnIndex(DISPLAY_NAME));
                            final String number = cursor.getString(cursor.getColumnIndex(NUMBER));
                            ((AddFragment) fragment).fillTextViews(name, number);
                        }
                        // The cursor is closed whether or not a row was read.
                        if (cursor != null) cursor.close();
                    }
                    break;
                case CHOOSE_FILE_REQUEST:
                    if (fragment != null && fragment instanceof TextFragment) {
                        final Uri uri = data.getData();
                        // A content URI is resolved to a file path through the MediaStore DATA
                        // column, because TextFragment expects a path and not a stream.
                        if ("content".equalsIgnoreCase(uri.getScheme())) {
                            Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.Files.FileColumns.DATA}, null, null, null);
                            if (cursor != null && cursor.moveToFirst()) {
                                // getColumnIndexOrThrow throws IllegalArgumentException when the
                                // provider has no DATA column.
                                String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA));
                                ((TextFragment) fragment).fillEditTextList(path);
                            }
                            if (cursor != null) cursor.close();
                        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
                            String filePath = uri.getPath();
                            ((TextFragment) fragment).fillEditTextList(filePath);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Acciones del menu
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.send_recharge:
                // Same send flow as the send_recharge case in onClick.
                sendRecharge();
                return true;
            case R.id.change_connection_type:
                // mostrar cuadro de dialogo para elegir la forma de conexion de envio de la recarga
                ConfigUtil.changeConnectionType(RechargeActivity.this);
                return true;
            case android.R.id.home:
                // Home in the action bar behaves like the system back button.
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflar el menú; esto agrega elementos a la barra de acción si está presente.
        getMenuInflater().inflate(R.menu.recharge, menu);
        // Returning true makes the inflated recharge menu visible.
        return true;
    }

    /**
     * More than 20 entries shows the limit message, an empty list does nothing, and any other
     * count is sent with or without a confirmation.
     */
    private void sendRecharge() {
        if (getRecharges().size() > 20) {
            showExceededMessage();
        } else if (getRecharges().size() > 0) {
            final String mEmail = preferences.getString("email", null);
            final String mPassword = preferences.getString("passw", null);
            // When confirmation is on, nothing is sent unless the user taps "Sí"; "No" has no
            // listener and only closes the dialog.
            boolean confirm_send = preferences.getBoolean("confirm_send", DefaultConfiguration.DEFAULT_CONFIRM_SEND);
            if (confirm_send) {
                AlertDialog.Builder question = new AlertDialog.Builder(this);
                question.setTitle("Confirmación");
                question.setMessage("¿Está seguro que desea recargar el(los) número(s)?")
                        .setNegativeButton("No", null).setPositiveButton("Sí", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                sendRequest(mEmail, mPassword);
                            }
                        });
                question.show();
            } else {
                sendRequest(mEmail, mPassword);
            }
        }
    }

    /**
     * Only the exact email constant selects the mail task; every other connection type goes over
     * HTTP.
     */
    private void sendRequest(String mEmail, String mPassword) {
        if (connectionType.equals(DefaultConfiguration.EMAIL_CONNECTION)) {
            new SendRechargesAsyncTask(mEmail, mPassword).execute();
        } else {
            try {
                sendViaInternet(mEmail, mPassword);
            } catch (Exception e) {
                // sendViaInternet only creates and starts the task, so this catches failures in
                // starting it, not network errors, which the task reports itself.
                NotifyUtil.showAlertDialog(this, "Error", getString(R.string.error_internet_sending), NotifyUtil.ICON_ERROR);
            }
        }
    }

    private void sendViaInternet(String mEmail, String mPassword) throws IOException, JSONException, NoSuchAlgorithmException, InvalidKeyException {
        // The server URL may be null if it was never configured; InternetConnection receives it
        // unchanged.
        String url = preferences.getString("url_server", null);
        new InternetAsyncTask(mEmail, mPassword, url).execute();
    }

    /**
     * Seccion de metodos para el recycler view
     */
    private void setUpRecyclerView() {
        recyclerView.setLayoutManager(new LinearLayoutManager(RechargeActivity.this));
        RechargeAdapter rechargeAdapter = new RechargeAdapter(this);
        final View emptyView = findViewById(R.id.empty_element);
        // The observer runs change() after every kind of adapter notification, so the empty
        // placeholder and the list are never shown together.
        rechargeAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {

            @Override
            public void onChanged() {
                super.onChanged();
                change();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                super.onItemRangeChanged(positionStart, itemCount);
                change();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
                super.onItemRangeChanged(positionStart, itemCount, payload);
                change();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);
                change();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                super.onItemRangeRemoved(positionStart, itemCount);
                change();
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                super.onItemRangeMoved(fromPosition, toPosition, itemCount);
                change();
            }

            // Exactly one of the two views is visible: the placeholder when the adapter holds no
            // recharges, the list otherwise.
            void change() {
                emptyView.setVisibility(rechargeAdapter.getRecharges().isEmpty() ? View.VISIBLE : View.GONE);
                recyclerView.setVisibility(rechargeAdapter.getRecharges().isEmpty() ? View.GONE : View.VISIBLE);
            }
        });
        // The observer is registered before the adapter is attached, so the first notification
        // already updates visibility.
        recyclerView.setAdapter(rechargeAdapter);
        // Declares that the RecyclerView's own size does not depend on its contents, so it can
        // skip layout work on item changes.
        recyclerView.setHasFixedSize(true);
        //se llaman a los metodos que controlan la animacion del recycler
        setUpItemTouchHelper();
        setUpAnimationDecoratorHelper();
    }

    private void setUpAnimationDecoratorHelper() {
        recyclerView.addItemDecoration(new ItemDecoration());
    }

    private void setUpItemTouchHelper() {
        ItemTouchHelper.Callback callback =
                new SimpleItemTouchCallback(this, recyclerView, 0, ItemTouchHelper.LEFT);
        ItemTouchHelper mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(recyclerView);
    }

    /**
     * Counts entries whose number is exactly equal to phone, using string equality; "5512" and "55
     * 12" are counted separately.
     */
    public int getCountPhone(String phone) {
        int count = 0;
        for (Recharge recharge : getRecharges()) {
            if (recharge.getNumber().equals(phone)) {
                ++count;
            }
        }
        return count;
    }

    /**
     * The slide animations are set on the transaction that shows the dialog; it is added without a
     * tag.
     */
    public void showDialog(DialogFragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_up, R.anim.slide_down, R.anim.slide_up, R.anim.slide_down);
        fragment.show(transaction, null);
    }

    public ContactArrayAdapter getContactsAdapter() {
        return this.contactsAdapter;
    }

    /**
     * Reads the list held by the adapter, which is what the save, restore and send code all use.
     */
    public ArrayList<Recharge> getRecharges() {
        return ((RechargeAdapter) recyclerView.getAdapter()).getRecharges();
    }

    /**
     * The rows are created in the database first, so when create throws the adapter is left
     * unchanged.
     */
    public void addRecharges(List<Recharge> recharges) throws SQLException {
        rechargeDao().create(recharges);
        ((RechargeAdapter) recyclerView.getAdapter()).addItems(recharges);
    }

    /**
     * Updates the existing row, then replaces the adapter item at index; the adapter is not
     * touched if the update throws.
     */
    public void insertRecharge(final int index, final Recharge recharge) throws SQLException {
        rechargeDao().update(recharge);
        ((RechargeAdapter) recyclerView.getAdapter()).changeItem(index, recharge);
    }

    public void clearRechargesList() {
        ((RechargeAdapter) recyclerView.getAdapter()).removeAllItems();
    }

    public void setTotal(int total) {
        totalTextView.setText(getString(R.string.total, total));
    }

    /**
     * Stores the value with apply, which writes asynchronously, and updates the label and the
     * field. Example: credit 100 after a send of 30 becomes 70.
     */
    public void updateCredit(float credit) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putFloat("credit", credit);
        editor.apply();
        creditTextView.setText(getString(R.string.credit, credit));
        this.credit = credit;
    }

    /**
     * The list is recreated before the permission check, so without permission the adapter
     * receives an empty list; this method does not request the permission.
     */
    public void populateContactList() {
        contacts = new ArrayList<>();
        if (!mayRequestContacts()) {
            return;
        }
        final String[] projection = {DISPLAY_NAME, NUMBER};
        // Parameterised filter on the phone type column; the value is bound through selectionArgs,
        // not placed in the SQL text.
        final String whereClause = TYPE + " = ?";
        final String[] selectionArgs = new String[]{TYPE_MOBILE};
        final Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, whereClause, selectionArgs, null);

        if (cursor != null) {
            // Every matching phone row becomes a Contact, so a contact with two matching numbers
            // appears twice.
            while (cursor.moveToNext()) {
                String name = cursor.getString(cursor.getColumnIndex(DISPLAY_NAME));
                String number = cursor.getString(cursor.getColumnIndex(NUMBER));
                Contact contact = new Contact(name, number);
                contacts.add(contact);
            }
            cursor.close();
        }
    }

    /**
     * Builds contacts from the distinct recharge names with an empty number; SQL errors are
     * printed and whatever was collected is returned.
     */
    private List<Contact> getContatcsFromDatabase() {
        List<Contact> list = new ArrayList<>();
        try {
            QueryBuilder<Recharge, Integer> qb = rechargeDao().queryBuilder();
            // Only the name column is selected, so the other fields of the returned Recharge
            // objects are not filled.
            qb.distinct().selectColumns("name");
            List<Recharge> resultList = qb.query();
            for (Recharge recharge : resultList) {
                Contact contact = new Contact(recharge.getName(), "");
                list.add(contact);
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Comprobar el permiso de lectura de contactos
     */
    private boolean mayRequestContacts() {
        // Below API 23 permissions are granted at install, so only newer versions need the runtime
        // check.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Lazily takes the ORMLite helper from OpenHelperManager; onDestroy releases it once.
     */
    private DatabaseHelper getHelper() {
        if (databaseHelper == null) {
            databaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
        }
        return databaseHelper;
    }

    /**
     * Every call goes through getHelper, so the helper is opened on first use.
     */
    public Dao<Recharge, Integer> rechargeDao() throws SQLException {
        return getHelper().getRechargeDao();
    }

    @Override
    protected void onDestroy() {
        // Releases the helper only if it was acquired, and clears the field so it is not released
        // twice.
        super.onDestroy();
        if (databaseHelper != null) {
            OpenHelperManager.releaseHelper();
            databaseHelper = null;
        }
    }

    @Override
    public void onClick(View view) {
        // Also handles a view with the send_recharge id, using the same flow as the menu item.
        switch (view.getId()) {
            case R.id.send_recharge:
                sendRecharge();
                break;
            case R.id.button_add_recharge:
                // The Add dialog stays closed when the list already holds 20 entries.
                if (getRecharges().size() == 20) {
                    showExceededMessage();
                } else {
                    // Kept in the field so onActivityResult can deliver a picked contact to this
                    // dialog.
                    fragment = new AddFragment();
                    showDialog(fragment);
                }
                break;
            case R.id.button_text_recharge:
                // The text dialog is opened without a count check.
                fragment = new TextFragment();
                showDialog(fragment);
                break;
        }
    }

    public void showExceededMessage() {
        // The limit 20 is passed into the format string of the message.
        String message = getString(R.string.recharges_per_list_exceeded, 20);
        NotifyUtil.showAlertDialog(this, message);
    }

    public void showExceededPhoneMessage() {
        // Formats the per-number limit message with 10.
        String message = getString(R.string.recharges_phone_per_list_exceeded, 10);
        NotifyUtil.showAlertDialog(this, message);
    }

    /**
     * Mostrar mensaje personalizado, este metodo puede ser llamado dentro de los hilos.
     */
    private final Handler handler = new Handler() {
        // The handler is created while the activity is constructed on the main thread, so toasts
        // posted from background tasks are shown on that thread.
        @Override
        public void handleMessage(Message msg) {
            // The message text travels in msg.obj; the toast is shown with LENGTH_LONG.
            final String message = (String) msg.obj;
            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Safe to call from doInBackground, because the toast is posted to the main-thread handler
     * instead of being shown directly.
     */
    private void showCustomToastMessage(final String message, final int duration) {
        final Message msg = handler.obtainMessage();
        msg.obj = message;
        msg.arg1 = duration;
        handler.sendMessage(msg);
    }


    /**
     * Proceso de mensaje de activacion de estado de recarga, mediante correo
     */
    private void initBackgroundTask(final String mEmail, final String mPassword) {
        // Runs only when the update_in_background preference is on; an SQL error while collecting
        // rows is printed and no task starts.
        final boolean update_in_background = preferences.getBoolean("update_in_background", DefaultConfiguration.DEFAULT_UPDATE_IN_BACKGROUND);
        if (update_in_background) {
            try {
                final UpdateRequest updateRequest = new UpdateRequest(repository.getRechargesForUpdate());
                new SendEmailAsyncTask(mEmail, mPassword, updateRequest).execute();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * doInBackground only returns true, so onPostExecute starts UpdateTask each time this task
     * completes.
     */
    private class SendEmailAsyncTask extends AsyncTask<Void, String, Boolean> {
        private String mEmail;
        private String mPassword;
        private UpdateRequest request;

        SendEmailAsyncTask(String mEmail, String mPassword, UpdateRequest request) {
            this.mEmail = mEmail;
            this.mPassword = mPassword;
            this.request = request;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (success) {
                new UpdateTask(mEmail, mPassword).execute();
            }
        }
    }

    /**
     * Waits 45 seconds, then reads the mailbox for a message with the encrypted update subject
     * and, if one is there, applies the decrypted JSON response. It has no onPostExecute, so its
     * result is not shown to the user.
     */
    private class UpdateTask extends AsyncTask<Void, String, Boolean> {
        private String mEmail;
        private String mPassword;
        private String responseText;

        UpdateTask(String mEmail, String mPassword) {
            this.mEmail = mEmail;
            this.mPassword = mPassword;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                // The wait gives the server time to answer by mail; an interrupt ends the task
                // with false before reading.
                Thread.sleep(45 * 1000);
            } catch (InterruptedException e) {
                return false;
            }
            boolean isSuccess = false;
            CypherTool cypherTool = new CypherPHP();
            String encryptionKey = preferences.getString("encryption_key", null);
            // The subject is encrypted with CypherNet while the body is decrypted with CypherPHP,
            // both using the stored encryption key.
            String subject = new CypherNet().encrypt("updated_state", encryptionKey);
            MailReader reader = null;
            try {
                reader = new MailReader(mEmail, mPassword);
                // Trimming strips surrounding whitespace from the encrypted subject before it is
                // passed to reader.connect.
                reader.connect(subject.trim());
                // With no matching message, the task disconnects and returns false without
                // changing anything.
                if (reader.getMessages().length > 0) {
                    responseText = cypherTool.decrypt(reader.getBody(), encryptionKey);
                    JSONObject jsonObject = new JSONObject(responseText);
                    UpdateResponse response = new UpdateResponse(jsonObject);
                    SharedPreferences.Editor editor = preferences.edit();
                    // UpdateResponse writes into both the preference editor and the repository;
                    // the editor is applied only after save returns.
                    response.save(editor, repository);
                    editor.apply();
                    isSuccess = true;
                }
                reader.disconnect();
            } catch (Exception e) {
                // Any failure, including decryption or JSON parsing, drops the connection through
                // disconnectAfterError and returns false.
                if (reader != null) reader.disconnectAfterError();
                return isSuccess;
            }
            return isSuccess;
        }
    }

    /**
     * Envio de recargas por correo
     */
    private class SendRechargesAsyncTask extends AsyncTask<Void, String, Boolean> {
        /**
         * Sends the recharge list as one encrypted mail. The first progress argument is added to
         * the bar: 3 + 3 + 3 + 7 + 20 + 30 = 66 by the end of a successful run.
         */
        private final String mEmail;
        private final String mPassword;
        private String error;
        private float consumedCredit;

        SendRechargesAsyncTask(String mEmail, String mPassword) {
            this.mEmail = mEmail;
            this.mPassword = mPassword;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            publishProgress("3", "Preparando información...");
            try {
                publishProgress("3", "Procesando recargas...");
                consumedCredit = 0;
                // Sums the amounts of all listed entries. Example: mounts 20 and 50 give 70.
                for (Recharge recharge : getRecharges()) {
                    consumedCredit = consumedCredit + recharge.getMount();
                }
                // Insufficient credit only shows a toast through the handler; sending still
                // continues.
                if (consumedCredit > credit) {
                    showCustomToastMessage(getString(R.string.credito_insuficiente), Toast.LENGTH_LONG);
                }
                // Rows are marked Unsent before sending, so a failure leaves them Unsent and only
                // onPostExecute sets Sent.
                repository.changeStatesTo("Unsent", getRecharges());
                CypherTool cypherTool = new CypherPHP();
                final String imei = preferences.getString("imei", null);
                final String encryptionKey = preferences.getString("encryption_key", null);
                publishProgress("3", "Recolectando datos...");
                final boolean update_in_background = preferences.getBoolean("update_in_background", DefaultConfiguration.DEFAULT_UPDATE_IN_BACKGROUND);
                final RechargeRequest request;
                // With background updates on, the request also includes the rows returned by
                // repository.getRechargesForUpdate(-15).
                if (update_in_background) {
                    request = new RechargeRequest(StringUtil.getUser(mEmail), getRecharges(), repository.getRechargesForUpdate(-15));
                } else {
                    request = new RechargeRequest(StringUtil.getUser(mEmail), getRecharges());
                }
                // Subject and body are encrypted with the same CypherPHP instance and key.
                final String subject = cypherTool.encrypt(StringUtil.getSubjectRecharge(imei), encryptionKey);
                final String body = cypherTool.encrypt(request.getJsonString(), encryptionKey);
                MailSender mailMessage = new MailSender(mEmail, mPassword, subject, body);
                publishProgress("7", "Estableciendo conexión con servicio...");
                mailMessage.connect();
                // Cancellation is checked only here, after connecting and before the mail is sent.
                if (isCancelled()) {
                    error = "La acción fue cancelada por el usuario";
                    return false;
                }
                publishProgress("20", "Enviando..., por favor espere, la acción terminará en aproximadamente 60 Seg.");
                mailMessage.send();
                publishProgress("30", "Información enviada con éxito...");
                return true;
            } catch (Exception e) {
                // Any exception becomes the error text shown by onPostExecute.
                error = ErrorUtil.getMessage(e);
            }
            return false;
        }

        @Override
        protected void onPreExecute() {
            // The shared dialog is reset to 0 on each run, because onProgressUpdate adds to its
            // current value.
            progressDialog.show();
            progressDialog.setCancelable(false);
            progressDialog.setProgress(0);
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // Adds the step to the current value and places the secondary bar 20 ahead. Example:
            // at 6, a step of "3" gives progress 9 and secondary 29.
            progressDialog.setProgress(progressDialog.getProgress() + Integer.parseInt(values[0]));
            progressDialog.setSecondaryProgress(progressDialog.getProgress() + 20);
            progressDialog.setMessage(values[1]);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // On success, Sent is written, the list is cleared and the credit is reduced; an SQL
            // error while marking is only shown as a toast.
            if (success) {
                try {
                    //Si el resultado fue correcto, entonces el estado será: Sent
                    repository.changeStatesTo("Sent", getRecharges());
                } catch (SQLException e) {
                    NotifyUtil.showToast(RechargeActivity.this, ErrorUtil.getMessage(e));
                }
                progressDialog.dismiss();
                String title = "Correcto";
                String message = "Las recargas fueron enviadas al servidor satisfactoriamente. Consultar REPORTE para dar seguimiento.";
                NotifyUtil.showAlertDialog(RechargeActivity.this, title, message, NotifyUtil.ICON_SUCCESS);
                clearRechargesList();
                // Subtracts the amount summed in doInBackground. Example: credit 100, consumed 70
                // leaves 30.
                updateCredit(credit - consumedCredit);
                // Starts the optional mailbox update chain; it does nothing when background
                // updates are off.
                initBackgroundTask(mEmail, mPassword);
            } else {
                // On failure, the list and the credit stay unchanged, so the user can retry.
                progressDialog.dismiss();
                NotifyUtil.showAlertDialog(RechargeActivity.this, "Error", error, NotifyUtil.ICON_ERROR);
            }
        }
    }

    /**
     * Envio de recargas por internet
     */
    private class InternetAsyncTask extends AsyncTask<Void, String, Boolean> {
        /**
         * Posts the encrypted recharge request to the configured server. Like the mail task, it
         * marks rows Unsent before the post and Sent only after a 200 response.
         */
        private String mEmail;
        private String mPassword;
        private String url;
        private String error;
        private ProgressDialog internetProgressDialog;
        private float consumedCredit;

        InternetAsyncTask(String mEmail, String mPassword, String url) {
            this.mEmail = mEmail;
            this.mPassword = mPassword;
            this.url = url;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            publishProgress("3", "Preparando información...");
            try {
                consumedCredit = 0;
                for (Recharge recharge : getRecharges()) {
                    consumedCredit = consumedCredit + recharge.getMount();
                }
                if (consumedCredit > credit) {
                    showCustomToastMessage(getString(R.string.credito_insuficiente), Toast.LENGTH_LONG);
                }
                repository.changeStatesTo("Unsent", getRecharges());
                CypherTool cypherTool = new CypherPHP();
                final String imei = preferences.getString("imei", null);
                final String encryptionKey = preferences.getString("encryption_key", null);
                publishProgress("3", "Recolectando datos...");
                // The request here never includes the update list, whatever the
                // update_in_background preference says.
                final RechargeRequest request = new RechargeRequest(StringUtil.getUser(mEmail), getRecharges());
                final String subject = cypherTool.encrypt(StringUtil.getSubjectRecharge(imei), encryptionKey);
                final String body = cypherTool.encrypt(request.getJsonString(), encryptionKey);
                publishProgress("7", getString(R.string.internet_sending_message));
                // The encrypted subject and body are sent together with the email and the key;
                // InternetConnection builds the post.
                InternetConnection internetConnection = new InternetConnection(url, mEmail, encryptionKey, subject, body);
                internetConnection.sendPost();
                // Only HTTP 200 counts as success; any other code is mapped to a message through
                // ErrorUtil.getInternetError.
                if (internetConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    publishProgress("30", "Información enviada con éxito...");
                    return true;
                } else {
                    error = getString(ErrorUtil.getInternetError(internetConnection.getResponseCode()));
                }
            } catch (Exception e) {
                // Every exception is reported with the same generic message, so the original cause
                // is not shown.
                error = getString(R.string.error_internet_sending);
            }
            return false;
        }

        @Override
        protected void onPreExecute() {
            // A new spinner dialog is built for each run, so it does not share progress with the
            // mail task's bar.
            internetProgressDialog = new ProgressDialog(RechargeActivity.this);
            internetProgressDialog.setTitle("Procesando Solicitud");
            internetProgressDialog.setMessage("Por favor espere mientras se recarga");
            internetProgressDialog.setCancelable(false);
            internetProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            internetProgressDialog.show();
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // Only the message text is used; the step value in values[0] has no effect with a
            // spinner.
            internetProgressDialog.setMessage(values[1]);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (success) {
                try {
                    //Si el resultado fue correcto, entonces el estado será: Sent
                    repository.changeStatesTo("Sent", getRecharges());
                } catch (SQLException e) {
                    NotifyUtil.showToast(RechargeActivity.this, ErrorUtil.getMessage(e));
                }
                internetProgressDialog.dismiss();
                String title = "Correcto";
                String message = "Las recargas fueron solicitadas satisfactoriamente,consultar REPORTE para dar seguimiento.";
                NotifyUtil.showAlertDialog(RechargeActivity.this, title, message, NotifyUtil.ICON_SUCCESS);
                clearRechargesList();
                // Unlike the mail path, a successful post does not start the background update
                // chain.
                updateCredit(credit - consumedCredit);
            } else {
                internetProgressDialog.dismiss();
                NotifyUtil.showAlertDialog(RechargeActivity.this, "Error", error, NotifyUtil.ICON_ERROR);
            }
        }
    }

    /**
     * Fetches the credit and the period from the server without a dialog; a failure only shows a
     * toast.
     */
    private class InternetGetOtherAsyncTask extends AsyncTask<Void, String, Boolean> {
        private String mEmail;

        private String url;
        private String error;
        private ProgressDialog internetProgressDialog;


        InternetGetOtherAsyncTask(String mEmail, String url) {
            this.mEmail = mEmail;
            this.url = url;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {

                String encryptionKey = preferences.getString("encryption_key", null);

                // Sends the fixed subject "rapid_update" with an empty body to the given path.
                InternetConnection internetConnection = new InternetConnection(url, mEmail, encryptionKey, "rapid_update", "");
                internetConnection.sendPost("/mail/listen/notificatios/apk/getcredit");

                if (internetConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    JSONObject jsonObject = new JSONObject(internetConnection.getResponseData());

                    if (jsonObject.has("credit")) {
                        // Writes the activity's credit and periodo fields from the background
                        // thread; the views are updated only in onPostExecute.
                        credit = (float) jsonObject.getDouble("credit");
                    }
                    if (jsonObject.has("periodo")) {
                        periodo = jsonObject.getString("periodo");

                    }
                    // A 200 response counts as success even when neither key is present; the
                    // credit is then kept and written back as it was.
                    return true;
                } else {
                    error = getString(ErrorUtil.getInternetError(internetConnection.getResponseCode()));
                }

            } catch (Exception e) {
                error = getString(R.string.error_internet_sending);
            }
            return false;
        }

        @Override
        protected void onPreExecute() {


        }

        @Override
        protected void onProgressUpdate(String... values) {

        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (success) {
                // Persists and shows the fetched credit, or the cached one when the response had
                // no credit key.
                updateCredit(credit);
                // An empty period keeps the header hidden; a non-empty one shows it with a toast.
                if (!periodo.isEmpty()) {
                    periodoTextView.setText(periodo);
                    periodoLayout.setVisibility(View.VISIBLE);
                    NotifyUtil.showToast(RechargeActivity.this, "Pre-Recarga ACTIVA, Recargas pausadas hasta inicio de promoción");
                }


            } else {
                // On failure the cached credit and period display stay as set in onCreate.
                NotifyUtil.showToast(RechargeActivity.this, "Crédito y Pre-recarga info, NO actualizada.");
            }
        }


    }


}
