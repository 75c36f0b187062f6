/*
 * Shows the local user tree as an indented, expandable list and runs per-user administrative
 * requests against a server over either email or HTTP. The tree is rebuilt from the local database
 * into one flat preorder list, userItems, which the list adapter renders. Expanding a node inserts
 * its children after it, and collapsing it removes the deeper rows that follow it. A long press
 * stores the chosen user in currentUser and the chosen menu index in currentAction, then opens an
 * input or confirmation dialog whose approval calls initProcess with a ServerRequest. In email
 * mode SendEmailAsyncTask mails the encrypted request, waits a fixed time, and then UpdateTask
 * reads the encrypted reply from the mailbox; in internet mode InternetAsyncTask posts the request
 * and reads the reply from the response. All three tasks read currentAction to pick titles,
 * parsing and result handling, and a tree update replaces the User table and rebuilds the list.
 */
package com.galdarex.android.recargas.retail.Activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.galdarex.android.recargas.retail.Adapter.User.UserArrayAdapter;
import com.galdarex.android.recargas.retail.Adapter.User.UserItem;
import com.galdarex.android.recargas.retail.Configuration.DefaultConfiguration;
import com.galdarex.android.recargas.retail.Cypher.CypherNet;
import com.galdarex.android.recargas.retail.Cypher.CypherPHP;
import com.galdarex.android.recargas.retail.Cypher.CypherTool;
import com.galdarex.android.recargas.retail.Database.DatabaseHelper;
import com.galdarex.android.recargas.retail.Entity.User;
import com.galdarex.android.recargas.retail.Fragment.DetailReport.RangePickerFragment;
import com.galdarex.android.recargas.retail.Fragment.User.AddUserFragment;
import com.galdarex.android.recargas.retail.Fragment.User.DetailUserFragment;
import com.galdarex.android.recargas.retail.Network.Internet.InternetConnection;
import com.galdarex.android.recargas.retail.Network.Mail.MailReader;
import com.galdarex.android.recargas.retail.Network.Mail.MailSender;
import com.galdarex.android.recargas.retail.R;
import com.galdarex.android.recargas.retail.Repository.UserRepository;
import com.galdarex.android.recargas.retail.ServerRequest.ActivateCreditRequest;
import com.galdarex.android.recargas.retail.ServerRequest.ActivateUserRequest;
import com.galdarex.android.recargas.retail.ServerRequest.AssignCreditRequest;
import com.galdarex.android.recargas.retail.ServerRequest.CreateUserRequest;
import com.galdarex.android.recargas.retail.ServerRequest.CreditTreeRequest;
import com.galdarex.android.recargas.retail.ServerRequest.CreditZeroRequest;
import com.galdarex.android.recargas.retail.ServerRequest.ResendInscriptionRequest;
import com.galdarex.android.recargas.retail.ServerRequest.RestartUserRequest;
import com.galdarex.android.recargas.retail.ServerRequest.ResumeRechargesRequest;
import com.galdarex.android.recargas.retail.ServerRequest.ServerRequest;
import com.galdarex.android.recargas.retail.ServerRequest.UpdateCodeRequest;
import com.galdarex.android.recargas.retail.ServerResponse.RechargeResumeResponse;
import com.galdarex.android.recargas.retail.ServerResponse.UpdateTreeResponse;
import com.galdarex.android.recargas.retail.Util.ConfigUtil;
import com.galdarex.android.recargas.retail.Util.ErrorUtil;
import com.galdarex.android.recargas.retail.Util.NotifyUtil;
import com.galdarex.android.recargas.retail.Util.StringUtil;
import com.galdarex.android.recargas.retail.Util.ValidatorUtil;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.table.TableUtils;

import java.net.HttpURLConnection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class UserActivity extends AppCompatActivity
{
    /**
     * Connection mode, read from the preferences in onCreate. initProcess compares it with the
     * DefaultConfiguration email constant to pick the transport, and the tree-update dialog
     * compares it with the internet constant to hide the reuse checkbox.
     */
    public String connectionType;
    public SharedPreferences preferences;

    /**
     * Created in each UpdateTask's onPreExecute and dismissed in that task's onPostExecute or
     * onCancelled.
     */
    private ProgressDialog updateProgressDialog;
    /**
     * Progress dialog of SendEmailAsyncTask, created in its onPreExecute and dismissed at the end
     * of its onPostExecute on both success and failure.
     */
    private ProgressDialog sendProgressDialog;

    /**
     * Null until the first getHelper call, which obtains it lazily; onDestroy releases it and sets
     * it back to null.
     */
    private DatabaseHelper databaseHelper;
    private UserRepository repository;

    /**
     * Flat preorder list of the visible tree rows, shared with the list adapter. Each node is
     * followed by all of its visible descendants, so a node's subtree is the run of following rows
     * whose level is greater than its own. Every edit must be followed by notifyDataSetChanged for
     * the list to show it.
     */
    private List<UserItem> userItems;
    private ListView listView;
    /**
     * User of the last long-pressed row, replaced only on the next long press. The per-user
     * dialogs, the requests and the progress titles of the tasks all read it.
     */
    private User currentUser;

    /**
     * True while search highlighting is on screen. markSearchUser sets it on the first match, and
     * onBackPressed and expandAll clear it.
     */
    private boolean search;

    /**
     * Action last chosen in handleOptionsMenu. The async tasks read it when their callbacks run,
     * not when the tasks are created, so it decides the titles, reply parsing and result handling
     * of the task in flight.
     */
    private int currentAction;
    /**
     * Mail account credentials from the preferences. MailSender and MailReader use both; the HTTP
     * connection receives only the email.
     */
    private String mEmail, mPassword;
    /**
     * encryptionKey encrypts the outgoing subject and body and decrypts replies; imei is built
     * into each request subject.
     */
    private String encryptionKey, imei;

    /**
     * Negative, so it cannot collide with a long-press menu index. In this class it is reached
     * only through the options menu.
     */
    public static final int ACTION_UPDATE_TREE = -1;
    /**
     * Values 0 to 11 equal the positions in DIALOG_MENU_ITEMS, because the long-press dialog
     * passes the tapped index straight to handleOptionsMenu. Reordering either the constants or
     * the labels changes which action runs.
     */
    public static final int ACTION_CREATE_USER = 0;
    public static final int ACTION_RESTART_USER = 1;
    public static final int ACTION_ACTIVATE_USER = 2;
    public static final int ACTION_EDIT_USER = 3;
    public static final int ACTION_ASSIGN_CREDIT = 4;
    public static final int ACTION_RESEND_INSCRIPTION = 5;
    public static final int ACTION_UPDATE_CODE = 6;
    public static final int ACTION_ACTIVATE_CREDIT = 7;
    public static final int ACTION_RESUME_RECHARGES = 8;
    public static final int ACTION_CREDIT_ZERO = 9;
    public static final int ACTION_CREDIT_TREE = 10;
    public static final int ACTION_USER_DETAILS = 11;

    /**
     * Labels follow the order of the ACTION_ constants 0 to 11. handleOptionsMenu also reuses some
     * of them in dialog titles by indexing with currentAction, for example index 4 for assign
     * credit.
     */
    private static final String[] DIALOG_MENU_ITEMS = {"Crear usuario", "Reiniciar usuario", "Habilitar/Deshabilitar usuario", "Editar", "Asignar saldo", "Reenviar correo de inscripción", "Actualizar código de seguridad", "Autorizar/Prohibir Recargar", "Resumen de recargas", "Saldo a cero", "Crédito al árbol", "Detalles del usuario"};

    /**
     * Fills the tree from the database before the adapter is attached, reads credentials and the
     * connection mode, and wires the tap, long-press and search handlers.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user);
        // The up arrow arrives as android.R.id.home in onOptionsItemSelected, which routes it
        // through onBackPressed.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        userItems = new ArrayList<>();

        try
        {
            // The repository must exist before fillUserItems, which queries through it. On
            // SQLException the list stays empty and the screen still opens.
            repository = new UserRepository(getHelper().getUserDao());
            fillUserItems();
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }

        // Preferences are read after the list is built because filling the tree needs only the
        // database.
        preferences = getApplicationContext().getSharedPreferences("MultiCuba", MODE_PRIVATE);
        mEmail = preferences.getString("email", null);
        mPassword = preferences.getString("passw", null);
        imei = preferences.getString("imei", null);
        encryptionKey = preferences.getString("encryption_key", null);
        connectionType = ConfigUtil.getConnection(preferences);

        listView = findViewById(R.id.user_listview);
        // The adapter wraps the same userItems list object, so edits to the list show up after
        // notifyDataSetChanged. The search suggestions below use a separate adapter built with
        // true instead of false.
        listView.setAdapter(new UserArrayAdapter(this, userItems, false));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                UserItem item = userItems.get(position);

                // Leaves have nothing to toggle, so tapping one does nothing.
                if (!item.isLeaf())
                {
                    if (item.isExpand())
                    {
                        // Removes the rows below this node. collapse also clears the expand flag
                        // of every removed row, which keeps the reinsert branch consistent.
                        collapse(item, position);
                    }
                    else
                    {
                        // Reinserts only the direct children. Each of them was marked as not
                        // expanded when collapsed, so showing their own children takes another
                        // tap. Example: with rows A, B, C (B at level 1, C at level 2 under B),
                        // collapsing A removes B and C; tapping A again shows A and B, with B
                        // collapsed.
                        userItems.addAll(position + 1, item.getChildren());
                    }

                    // Flipped after the branch above has read the old value.
                    item.setExpand(!item.isExpand());

                    notifyDataSetChanged();
                }
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Remembered for handleOptionsMenu and for everything it starts.
                currentUser = userItems.get(position).getUser();

                AlertDialog.Builder builder = new AlertDialog.Builder(UserActivity.this);
                builder.setTitle(currentUser.getName());

                builder.setItems(DIALOG_MENU_ITEMS, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // which is the tapped label index, equal to an ACTION_ constant.
                        handleOptionsMenu(which);
                    }
                });

                builder.show();

                // Returning true consumes the long press, so the tap handler does not also toggle
                // the row.
                return true;
            }
        });

        FloatingActionButton fab = findViewById(R.id.search_user);
        fab.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Suggestions come from every user in the database, not only the rows currently
                // shown, so users inside collapsed branches can still be picked.
                View view = getLayoutInflater().inflate(R.layout.search_user, null);
                final AutoCompleteTextView searchTextView = view.findViewById(R.id.text_search);

                try
                {
                    List<User> users = getHelper().getUserDao().queryForAll();
                    List<UserItem> userItems = new ArrayList<>();

                    for (User user : users)
                    {
                        userItems.add(new UserItem(user));
                    }

                    searchTextView.setAdapter(new UserArrayAdapter(UserActivity.this, userItems, true));
                }
                catch (SQLException e)
                {
                    e.printStackTrace();
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(UserActivity.this);

                builder
                        .setTitle("Buscar usuario").setView(view)
                        .setNeutralButton("Cancelar", null)
                        .setPositiveButton("Aceptar", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                String query = searchTextView.getText().toString();
                                // Lowercased because markSearchUser lowercases names and emails
                                // before its contains test, which makes the search a
                                // case-insensitive substring match.
                                query = query.toLowerCase();
                                markSearchUser(query);
                            }
                        });

                builder.show();
            }
        });
    }

    /**
     * Highlights every user whose name or email contains the query, then collapses every row that
     * is not on a path from a root to a match.
     */
    private void markSearchUser(String query)
    {
        try
        {
            // Rebuilds the full tree from the database first, so matches inside collapsed branches
            // are present and row indices line up with preserve. expandAll also resets search to
            // false before any new match sets it again.
            expandAll();
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }

        // preserve[i] is true for rows that are ancestors of some match. It is indexed by
        // positions in the fully expanded list built above.
        boolean[] preserve = new boolean[userItems.size()];
        int biggerLevel;

        // Scans backwards; the ancestor walk for a row only visits rows before it.
        for (int a = userItems.size() - 1; a >= 0; a--)
        {
            UserItem item = userItems.get(a);
            String name = item.getUser().getName().toLowerCase();
            String email = item.getUser().getEmail().toLowerCase();

            if (name.contains(query) || email.contains(query))
            {
                // biggerLevel holds the lowest level seen so far in the walk; the next earlier row
                // with a smaller level is the next ancestor up.
                biggerLevel = item.getLevel();
                item.setSelected(true);
                search = true;

                // Walk upwards marking every ancestor of the match so it stays expanded
                for (int b = a; biggerLevel >= 0; b--)
                {
                    int level = userItems.get(b).getLevel();

                    // Example with levels 0,1,2,1,2 and a match at row 4: row 3 (level 1) is
                    // preserved and biggerLevel drops to 1; rows 2 and 1 are not lower and are
                    // skipped; row 0 (level 0) is preserved and ends the walk. The matched row
                    // itself is not marked by its own walk.
                    if (level < biggerLevel)
                    {
                        preserve[b] = true;
                    }

                    // Roots are level 0, so reaching one ends the walk.
                    if (level == 0)
                        break;

                    biggerLevel = level < biggerLevel ? level : biggerLevel;
                }
            }
            else
                item.setSelected(false);
        }

        // Backwards again, so collapsing row a removes only rows after it and leaves rows not yet
        // visited at their original indices. A non-preserved node with children is collapsed. This
        // includes a matched node, whose children are hidden unless it is also an ancestor of
        // another match.
        for (int a = preserve.length - 1; a >= 0; a--)
        {
            if (!preserve[a])
            {
                UserItem item = userItems.get(a);

                if (!item.isLeaf())
                {
                    collapse(item, a);
                    item.setExpand(false);
                }
            }
        }

        // One refresh after all selection and collapse edits.
        notifyDataSetChanged();
    }

    @Override
    public void onBackPressed()
    {
        // While a search is shown, the first back press only clears the highlights, and rows
        // collapsed by the search stay collapsed. The next press leaves the screen normally.
        if (search)
        {
            deselectAll(userItems);
            notifyDataSetChanged();
            search = false;
        }
        else
        {
            super.onBackPressed();
        }
    }

    /**
     * Recurses through getChildren rather than the flat list, so rows hidden by a collapse are
     * cleared too.
     */
    private void deselectAll(List<UserItem> items)
    {
        for (UserItem item : items)
        {
            item.setSelected(false);
            deselectAll(item.getChildren());
        }
    }

    /**
     * Stores the action before any dialog opens, because every later step, the async tasks
     * included, reads currentAction instead of receiving the action as an argument.
     */
    private void handleOptionsMenu(int whichItem)
    {
        currentAction = whichItem;
        LayoutInflater inflater = getLayoutInflater();

        switch (currentAction)
        {
            case ACTION_UPDATE_TREE:
                showConfirmDialogUpdateTree();
                break;

            case ACTION_CREATE_USER:
                createEditUserDialog(AddUserFragment.MODE_ADD);
                break;

            case ACTION_RESTART_USER:
                final View codeLoginView = inflater.inflate(R.layout.security_code_content, null);

                AlertDialog.Builder restartBuilder = new AlertDialog.Builder(this);
                restartBuilder.setTitle("Reiniciar el usuario " + currentUser.getName())
                        .setView(codeLoginView)
                        .setNeutralButton("Cancelar", null)
                        .setPositiveButton("Aceptar", null);

                // The positive button gets a null listener above and its real listener in onShow.
                // Replacing the button's own click handling stops the dialog from closing on every
                // press, so an invalid code leaves it open with an error on the field.
                AlertDialog restartDialog = restartBuilder.create();
                restartDialog.setOnShowListener(new DialogInterface.OnShowListener()
                {
                    @Override
                    public void onShow(final DialogInterface dialog)
                    {
                        Button btnOk = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                        btnOk.setOnClickListener(new View.OnClickListener()
                        {

                            @Override
                            public void onClick(View v)
                            {
                                TextView textCode = ((AlertDialog) dialog).findViewById(R.id.text_code);
                                String code = textCode.getText().toString();
                                boolean isValid = true;

                                // Both checks run; when both fail, the format message, set second,
                                // is the one left on the field.
                                if (!ValidatorUtil.isCodeLengthValid(code))
                                {
                                    textCode.setError(getString(R.string.error_invalid_length_code));
                                    isValid = false;
                                }

                                if (!ValidatorUtil.isCodeFormatValid(code))
                                {
                                    textCode.setError(getString(R.string.error_invalid_format_code));
                                    isValid = false;
                                }

                                if (isValid)
                                {
                                    // The code is written into currentUser before the
                                    // confirmation, so it stays on that object even if the user
                                    // then answers No.
                                    currentUser.setInscriptionCode(code);
                                    String msg = "¿Está seguro que desea reiniciar el usuario " + currentUser.getName() + "?";

                                    // The still-open input dialog is passed to the request
                                    // together with the user.
                                    showConfirmDialog(msg, new RestartUserRequest(currentUser, dialog));
                                }
                            }
                        });
                    }
                });

                restartDialog.show();
                break;

            case ACTION_ACTIVATE_USER:
                String dialogTitle = "Habilitar/Deshabilitar " + currentUser.getName();
                String dialogItems[] = {"Habilitar", "Deshabilitar"};
                AlertDialog.Builder activateUserBuilder = new AlertDialog.Builder(this);

                activateUserBuilder.setTitle(dialogTitle).setItems(dialogItems, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // which is 0 for Habilitar and 1 for Deshabilitar. The same index goes to
                        // ActivateUserRequest, and the progress titles later read it back through
                        // getAction.
                        String action = which == 0 ? "activar" : "desactivar";
                        String msg = "¿Está seguro que desea " + action + " el usuario " + currentUser.getName() + "?";

                        showConfirmDialog(msg, new ActivateUserRequest(currentUser, which));
                    }
                });

                activateUserBuilder.show();
                break;

            case ACTION_EDIT_USER:
                createEditUserDialog(AddUserFragment.MODE_EDT);
                break;

            case ACTION_ASSIGN_CREDIT:
                // The title reuses the menu label at this action's index.
                String title = DIALOG_MENU_ITEMS[currentAction] + " a " + currentUser.getName();
                AlertDialog dialog = createCreditDialog(title);

                dialog.setOnShowListener(new DialogInterface.OnShowListener()
                {
                    @Override
                    public void onShow(final DialogInterface dialog)
                    {
                        AlertDialog alertDialog = (AlertDialog) dialog;
                        Button buttonPositive = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        Button buttonNegative = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);

                        buttonPositive.setTextColor(ContextCompat.getColor(UserActivity.this, R.color.green_900));
                        buttonNegative.setTextColor(ContextCompat.getColor(UserActivity.this, R.color.red_900));

                        // One listener serves both buttons, and the sign of the amount comes from
                        // the pressed button's label. Example: typing 5 and pressing Quitar gives
                        // credit -5.0.
                        View.OnClickListener dialogOnClickListener = new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                EditText editTextCredit = ((AlertDialog) dialog).findViewById(R.id.text_credit);
                                double credit;

                                try
                                {
                                    // Double.valueOf throws on text that is not a number. The
                                    // catch below then keeps the dialog open and shows an error on
                                    // the field.
                                    credit = Double.valueOf(editTextCredit.getText().toString());

                                    String action = ((Button) v).getText().toString().toLowerCase();

                                    // Compared with the lowercased label, so this depends on the
                                    // negative button text set in createCreditDialog.
                                    if (action.equals("quitar"))
                                        credit *= -1;

                                    String msg = "¿Está seguro que desea %s %.2f de saldo al usuario " + currentUser.getName() + "?";

                                    // Locale.getDefault() decides the decimal separator of the
                                    // %.2f amount in the question.
                                    showConfirmDialog(String.format(Locale.getDefault(), msg, action, credit), new AssignCreditRequest(currentUser, credit, dialog));
                                }
                                catch (Exception e)
                                {
                                    editTextCredit.setError("Debe ingresar un número");
                                    editTextCredit.requestFocus();
                                }
                            }
                        };

                        buttonPositive.setOnClickListener(dialogOnClickListener);
                        buttonNegative.setOnClickListener(dialogOnClickListener);
                    }
                });

                dialog.show();
                break;

            case ACTION_RESEND_INSCRIPTION:
                String msg = "¿Está seguro que desea reenviar la inscripción al usuario " + currentUser.getName() + "?";

                showConfirmDialog(msg, new ResendInscriptionRequest(currentUser));
                break;

            case ACTION_UPDATE_CODE:
                final View securityCodeView = inflater.inflate(R.layout.security_code_content, null);
                AlertDialog.Builder securityCodeBuilder = new AlertDialog.Builder(this);

                securityCodeBuilder.setTitle("Actualizar código de seguridad de " + currentUser.getName())
                        .setView(securityCodeView)
                        .setNeutralButton("Cancelar", null)
                        .setPositiveButton("Aceptar", null);

                AlertDialog securityCodeDialog = securityCodeBuilder.create();
                securityCodeDialog.setOnShowListener(new DialogInterface.OnShowListener()
                {
                    @Override
                    public void onShow(final DialogInterface dialog)
                    {
                        Button btnOk = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                        btnOk.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                TextView textSecurityCode = ((AlertDialog) dialog).findViewById(R.id.text_code);
                                String securityCode = textSecurityCode.getText().toString();
                                boolean isValid = true;

                                if (!ValidatorUtil.isCodeLengthValid(securityCode))
                                {
                                    textSecurityCode.setError(getString(R.string.error_invalid_length_code));
                                    isValid = false;
                                }

                                if (!ValidatorUtil.isCodeFormatValid(securityCode))
                                {
                                    textSecurityCode.setError(getString(R.string.error_invalid_format_code));
                                    isValid = false;
                                }

                                if (isValid)
                                {
                                    currentUser.setInscriptionCode(securityCode);
                                    String msg = "¿Está seguro que desea actualizar el código de " + currentUser.getName() + "?";

                                    showConfirmDialog(msg, new UpdateCodeRequest(currentUser, dialog));
                                }
                            }
                        });
                    }
                });

                securityCodeDialog.show();
                break;

            case ACTION_ACTIVATE_CREDIT:
                String activateCreditTitle = DIALOG_MENU_ITEMS[currentAction] + " de " + currentUser.getName();
                String activateCreditItems[] = {"Autorizar", "Prohibir"};
                AlertDialog.Builder activateCreditBuilder = new AlertDialog.Builder(this);

                activateCreditBuilder.setTitle(activateCreditTitle).setItems(activateCreditItems, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        String action = which == 0 ? "autorizar" : "prohibir";
                        String msg = "¿Está seguro que desea " + action + " que recargue el usuario " + currentUser.getName() + "?";

                        showConfirmDialog(msg, new ActivateCreditRequest(currentUser, which));
                    }
                });

                activateCreditBuilder.show();
                break;

            case ACTION_RESUME_RECHARGES:
                // This branch only opens the date range picker; nothing is confirmed or sent from
                // it. previousResumeRecharges below reads the mailbox for a
                // ResumeRechargesRequest.
                RangePickerFragment dateFragment = new RangePickerFragment();
                dateFragment.show(getSupportFragmentManager(), "picker_dialog");
                break;

            case ACTION_CREDIT_ZERO:

                String msgCreditZero = "¿Está seguro que desea poner en cero el saldo del usuario " + currentUser.getName() + "?";

                showConfirmDialog(msgCreditZero, new CreditZeroRequest(currentUser));
                break;

            case ACTION_CREDIT_TREE:
                String creditTreeTitle = DIALOG_MENU_ITEMS[currentAction] + " de " + currentUser.getName();
                // Uses the same layout as assign credit, but createCreditDialog gives this action
                // only an Aceptar button, so the typed amount is passed on without a sign change.
                AlertDialog creditTreeDialog = createCreditDialog(creditTreeTitle);

                creditTreeDialog.setOnShowListener(new DialogInterface.OnShowListener()
                {
                    @Override
                    public void onShow(final DialogInterface dialog)
                    {
                        AlertDialog alertDialog = (AlertDialog) dialog;
                        Button buttonPositive = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);

                        View.OnClickListener creditTreeOnClickListener = new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                EditText editTextCredit = ((AlertDialog) dialog).findViewById(R.id.text_credit);
                                double credit;

                                try
                                {
                                    credit = Double.valueOf(editTextCredit.getText().toString());

                                    String msg = "¿Está seguro que desea asignar %.2f de saldo al árbol de " + currentUser.getName() + "?";

                                    showConfirmDialog(String.format(Locale.getDefault(), msg, credit), new CreditTreeRequest(currentUser, credit, dialog));
                                }
                                catch (Exception e)
                                {
                                    editTextCredit.setError("Debe ingresar un número");
                                    editTextCredit.requestFocus();
                                }
                            }
                        };

                        buttonPositive.setOnClickListener(creditTreeOnClickListener);
                    }
                });

                creditTreeDialog.show();
                break;

            case ACTION_USER_DETAILS:
                // The details sheet is built from the user's email.
                BottomSheetDialogFragment detailFragment = DetailUserFragment.newInstance(currentUser.getEmail());
                detailFragment.show(getSupportFragmentManager(), detailFragment.getTag());
                break;
        }
    }

    public User getCurrentUser()
    {
        return currentUser;
    }

    /**
     * The mode is passed to AddUserFragment under the key mode. Showing the fragment with the
     * transaction commits it with the slide animations.
     */
    private void createEditUserDialog(int mode)
    {
        AddUserFragment addUserFragment;

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.slide_up, R.anim.slide_down, R.anim.slide_up, R.anim.slide_down);

        addUserFragment = new AddUserFragment();
        Bundle args = new Bundle();
        args.putInt("mode", mode);

        addUserFragment.setArguments(args);
        addUserFragment.show(ft, null);
    }

    /**
     * Buttons are chosen by currentAction, so callers must set it first. The null listeners are
     * placeholders that callers replace in onShow. For any other action, only Cancelar is added.
     */
    private AlertDialog createCreditDialog(String title)
    {
        View view = getLayoutInflater().inflate(R.layout.user_assign_credit, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

        dialogBuilder.setView(view).setTitle(title);

        if (currentAction == ACTION_ASSIGN_CREDIT)
        {
            dialogBuilder
                    .setPositiveButton("Agregar", null)
                    .setNegativeButton("Quitar", null);
        }
        else if (currentAction == ACTION_CREDIT_TREE)
        {
            dialogBuilder.setPositiveButton("Aceptar", null);
        }

        dialogBuilder.setNeutralButton("Cancelar", null);

        return dialogBuilder.create();
    }

    /**
     * Sending starts only on Sí; No just closes the dialog.
     */
    public void showConfirmDialog(String msg, final ServerRequest request)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder
                .setTitle("Atención").setMessage(msg)
                .setNegativeButton("No", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                    }
                })
                .setPositiveButton("Sí", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        initProcess(request);
                    }
                });

        builder.show();
    }

    /**
     * The check_previous box, shown only in email mode, lets the app read the reply to an earlier
     * tree request from the mailbox without mailing a new one.
     */
    public void showConfirmDialogUpdateTree()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder
                .setTitle("Atención").setView(R.layout.update_tree)
                .setNegativeButton("No", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                    }
                })
                .setPositiveButton("Sí", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        AlertDialog alertDialog = (AlertDialog) dialog;
                        CheckBox checkBox = alertDialog.findViewById(R.id.check_previous);

                        // The visibility test limits the shortcut to email mode, where the box is
                        // shown.
                        if (checkBox.getVisibility() == View.VISIBLE && checkBox.isChecked())
                        {
                            // With a null request, UpdateTask looks up the reply by its fixed tree
                            // subject and skips onServerResponse.
                            new UpdateTask(null).execute();
                        }
                        else
                        {
                            // A null request is accepted because both send tasks build the tree
                            // subject from the imei alone when currentAction is
                            // ACTION_UPDATE_TREE.
                            initProcess(null);
                        }
                    }
                });

        AlertDialog dialog = builder.create();

        // The checkbox belongs to the dialog's inflated view, so it is looked up in onShow.
        dialog.setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialog)
            {
                AlertDialog alertDialog = (AlertDialog) dialog;
                CheckBox checkBox = alertDialog.findViewById(R.id.check_previous);

                if (connectionType.equals(DefaultConfiguration.INTERNET_CONNECTION))
                {
                    checkBox.setVisibility(View.GONE);
                }
            }
        });

        dialog.show();
    }

    public void initProcess(ServerRequest request)
    {
        // Any connection type other than email takes the HTTP path, using the url_server
        // preference as the target.
        if (connectionType.equals(DefaultConfiguration.EMAIL_CONNECTION))
        {
            SendEmailAsyncTask emailAsyncTask = new SendEmailAsyncTask(request);
            emailAsyncTask.execute();
        }
        else
        {
            String url = preferences.getString("url_server", null);
            InternetAsyncTask internetAsyncTask = new InternetAsyncTask(url, request);
            internetAsyncTask.execute();
        }
    }

    /**
     * Rebuilds the whole list from the database with every node expanded. Roots are the users
     * whose responsable equals the text null.
     */
    public void fillUserItems() throws SQLException
    {
        userItems.clear();
        userItems("null", null, 0);
    }

    /**
     * Depth-first: each user is appended to the flat list before its own subtree, which yields
     * preorder, while the returned list holds only this level's users and becomes the parent's
     * children. Example: root R with children A and B, where A has child C, gives rows R, A, C, B
     * at levels 0, 1, 2, 1.
     */
    private List<UserItem> userItems(String responsable, UserItem parent, int level) throws SQLException
    {
        List<User> users = repository.getUsersByResponsable(responsable);
        List<UserItem> children = new ArrayList<>();

        for (User user : users)
        {
            UserItem item = new UserItem(user);
            item.setLevel(level);
            item.setExpand(true);
            item.setParent(parent);
            userItems.add(item);
            children.add(item);

            // Children are looked up by the parent's email in the responsable field.
            item.setChildren(userItems(user.getEmail(), item, level + 1));
        }

        return children;
    }

    /**
     * Expands by reloading everything instead of reinserting children, and also ends search mode.
     */
    private void expandAll() throws SQLException
    {
        fillUserItems();
        notifyDataSetChanged();
        search = false;
    }

    /**
     * Collapses each expanded root. Going backwards keeps earlier indices valid while rows after a
     * are removed, so the result shows only root rows.
     */
    private void collapseAll()
    {
        for (int a = userItems.size() - 1; a >= 0; a--)
        {
            UserItem item = userItems.get(a);

            if (item.getParent() == null && item.isExpand())
            {
                collapse(item, a);
                item.setExpand(false);
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Removes the consecutive rows after index d that are deeper than the item, which in the
     * preorder list is its visible subtree, and marks each removed row collapsed. The item's own
     * expand flag is left to the caller. Example: levels 0,1,2,1,0 with d=0 removes the three rows
     * before the second root.
     */
    private void collapse(UserItem item, int d)
    {
        while (d + 1 < userItems.size())
        {
            UserItem neighbour = userItems.get(d + 1);

            if (neighbour.getLevel() > item.getLevel())
            {
                neighbour.setExpand(false);
                userItems.remove(d + 1);
            }
            else
                break;
        }
    }

    /**
     * Casts to ArrayAdapter, so the list must keep an adapter derived from ArrayAdapter.
     */
    private void notifyDataSetChanged()
    {
        ListAdapter adapter = listView.getAdapter();
        ((ArrayAdapter) adapter).notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // Goes through onBackPressed so the up arrow also clears an active search first.
            case android.R.id.home:
                onBackPressed();
                return true;

            case R.id.collapse_all:
                collapseAll();
                return true;

            case R.id.expand_all:
                try
                {
                    expandAll();
                }
                catch (SQLException e)
                {
                    e.printStackTrace();
                }
                return true;

            case R.id.update_tree:
                // Passes -1, the one action that never comes from the long-press menu.
                handleOptionsMenu(ACTION_UPDATE_TREE);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.user, menu);
        return true;
    }

    /**
     * Lazy. OpenHelperManager counts helper users, and onDestroy balances this call with
     * releaseHelper.
     */
    public DatabaseHelper getHelper()
    {
        if (databaseHelper == null)
        {
            databaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
        }

        return databaseHelper;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (databaseHelper != null)
        {
            OpenHelperManager.releaseHelper();
            databaseHelper = null;
        }
    }

    /**
     * Reads the mailbox directly for a resume request, skipping the send step. UpdateTask then
     * finds the reply by the request's subject.
     */
    public void previousResumeRecharges(ResumeRechargesRequest request)
    {
        new UpdateTask(request).execute();
    }

    /**
     * Reads the server's reply from the mailbox, decrypts and applies it, then reports the result.
     * A null request is handled only for the tree action, whose subject is fixed.
     */
    private class UpdateTask extends AsyncTask<Void, String, Boolean>
    {
        private ServerRequest request;
        private String message;

        UpdateTask(ServerRequest request)
        {
            this.request = request;
        }

        @Override
        protected void onPreExecute()
        {
            updateProgressDialog = new ProgressDialog(UserActivity.this);
            updateProgressDialog.setCancelable(false);
            updateProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

            String title, content;

            // The title tells a tree update apart from every other action being checked.
            if (currentAction != ACTION_UPDATE_TREE)
            {
                title = "Verificando respuesta";
                content = "Por favor espere mientras se verifica la respuesta del servidor.";
            }
            else
            {
                title = "Actualizando árbol";
                content = "Por favor espere " + "mientras se actualiza el árbol.";
            }

            updateProgressDialog.setTitle(title);
            updateProgressDialog.setMessage(content);
            updateProgressDialog.show();
            updateProgressDialog.setProgress(0);
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            boolean result = false;
            CypherTool apiCrypt = new CypherPHP();
            // The search subject is encrypted with CypherNet, while the reply body is decrypted
            // with CypherPHP. Tree replies are found by a fixed subject and other replies by
            // request.getSubject(); the subject is trimmed before connecting.
            String subject = new CypherNet().encrypt(currentAction != ACTION_UPDATE_TREE ? request.getSubject() : "updated_tree", encryptionKey);
            MailReader mailReader = null;

            try
            {
                mailReader = new MailReader(mEmail, mPassword);

                // Progress steps 7, 3 and 20 add up to 30 on the success path, against the
                // dialog's default maximum of 100.
                publishProgress("7", "Estableciendo conexión con servicio...");
                mailReader.connect(subject.trim());

                // With no matching message, result stays false and the message set below reports
                // that there was no answer.
                if (mailReader.getMessages().length > 0)
                {
                    publishProgress("3", "Procesando mensajes...");

                    String encryptedResponse = mailReader.getBody();
                    String response = apiCrypt.decrypt(encryptedResponse, encryptionKey);

                    JSONObject jsonResponse = new JSONObject(response);

                    // The server reports its own errors as have_errors true, with the text in
                    // message; the reader is disconnected before returning.
                    if (jsonResponse.has("have_errors") && jsonResponse.getBoolean("have_errors"))
                    {
                        message = jsonResponse.getString("message");
                        mailReader.disconnect();
                        return false;
                    }

                    switch (currentAction)
                    {
                        case ACTION_UPDATE_TREE:
                            UpdateTreeResponse updateTreeResponse = new UpdateTreeResponse(jsonResponse);

                            // The User table is emptied and refilled here on the background
                            // thread. The visible rows keep the old items until onPostExecute
                            // rebuilds them.
                            TableUtils.clearTable(getHelper().getConnectionSource(), User.class);
                            updateTreeResponse.save(getHelper().getUserDao());
                            break;

                        case ACTION_RESUME_RECHARGES:
                            RechargeResumeResponse rechargeResumeResponse = new RechargeResumeResponse(jsonResponse);

                            rechargeResumeResponse.save(repository);
                            message = jsonResponse.getString("message");
                            break;

                        default:
                            message = jsonResponse.getString("message");
                            break;
                    }

                    result = true;
                }

                if (!result)
                    message = "No hay respuesta de su petición";

                publishProgress("20", "Desconectando..., por favor espere, la acción terminará en aproximadamente 60 Seg.");
                mailReader.disconnect();
            }
            catch (Exception e)
            {
                // disconnectAfterError runs only if the reader was created; an exception from its
                // constructor leaves it null.
                message = ErrorUtil.getMessage(e);
                if (mailReader != null)
                    mailReader.disconnectAfterError();
            }

            return result;
        }

        @Override
        protected void onProgressUpdate(String... values)
        {
            // Each update adds its step to the bar, and the secondary bar runs 20 ahead of it.
            updateProgressDialog.setProgress(updateProgressDialog.getProgress() + Integer.parseInt(values[0]));
            updateProgressDialog.setSecondaryProgress(updateProgressDialog.getProgress() + 20);
            updateProgressDialog.setMessage(values[1]);
        }

        @Override
        protected void onPostExecute(final Boolean success)
        {
            String title;
            int icon;

            if (success)
            {
                // onServerResponse runs on the UI thread, and only after a successful reply.
                if (request != null)
                    request.onServerResponse();

                title = "Correcto";
                icon = NotifyUtil.ICON_SUCCESS;

                if (currentAction == ACTION_UPDATE_TREE)
                {
                    try
                    {
                        List<User> usersDB = getHelper().getUserDao().queryForAll();
                        // The threshold comes from the preferences, with a default, and is parsed
                        // as an int. Example: a threshold of 50 and users with credit 30, 60 and
                        // 10 gives countUser 2, so a warning is shown instead of plain success.
                        int minCredit = Integer.parseInt(preferences.getString("user_min_credit", DefaultConfiguration.DEFAULT_USER_MIN_CREDIT));
                        int countUser = 0;

                        for (User user : usersDB)
                        {
                            if (user.getCredit() < minCredit)
                                countUser++;
                        }

                        message = "El árbol fue actualizado satisfactoriamente";

                        if (countUser > 0)
                        {
                            title = "Atención";
                            icon = NotifyUtil.ICON_WARNING;
                            message += ", pero tiene " + countUser + " usuario(s) con menos de $" + minCredit + " de saldo.";
                        }

                        // Rebuilds the rows from the refreshed table, with everything expanded.
                        fillUserItems();
                        notifyDataSetChanged();
                    }
                    catch (SQLException e)
                    {
                        e.printStackTrace();
                    }
                }
                else if (currentAction == ACTION_RESUME_RECHARGES)
                {
                    // Resume replies show the server's message in a plain alert titled with the
                    // user's name, and the early return skips the generic result dialog below.
                    updateProgressDialog.dismiss();

                    String completeTitle = "Resumen de recargas de " + currentUser.getName();
                    NotifyUtil.showAlertDialog(UserActivity.this, message, completeTitle);

                    return;
                }
            }
            else
            {
                title = "Error";
                // On failure, message holds the server error, the no-answer text or the exception
                // text.
                icon = NotifyUtil.ICON_ERROR;
            }

            updateProgressDialog.dismiss();
            NotifyUtil.showAlertDialog(UserActivity.this, title, message, icon);
        }

        @Override
        protected void onCancelled()
        {
            updateProgressDialog.dismiss();
        }
    }

    /**
     * Mails the encrypted request. On success it waits DefaultConfiguration.TIME_WAITING seconds
     * and then starts UpdateTask to read the reply.
     */
    private class SendEmailAsyncTask extends AsyncTask<Void, String, Boolean>
    {
        private ServerRequest request;
        private String error;

        SendEmailAsyncTask(ServerRequest request)
        {
            this.request = request;
        }

        @Override
        protected void onPreExecute()
        {
            sendProgressDialog = new ProgressDialog(UserActivity.this);
            sendProgressDialog.setCancelable(false);
            sendProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

            String title = null;

            // The title comes from currentAction; actions without a case here, such as resume and
            // details, leave it null.
            switch (currentAction)
            {
                case ACTION_UPDATE_TREE:
                    title = "Solicitando árbol";
                    break;

                case ACTION_CREATE_USER:
                    // For creation the name is taken from the request's user rather than from
                    // currentUser, which is whoever was long-pressed.
                    title = "Creando el usuario " + ((CreateUserRequest) request).getUser().getName();
                    break;

                case ACTION_RESTART_USER:
                    title = "Reiniciando usuario " + currentUser.getName();
                    break;

                case ACTION_ACTIVATE_USER:
                    String userAction = ((ActivateUserRequest) request).getAction() == 0 ? "Activando" : "Desactivando";
                    title = userAction + " el usuario " + currentUser.getName();
                    break;

                case ACTION_EDIT_USER:
                    title = "Editando el usuario " + currentUser.getName();
                    break;

                case ACTION_ASSIGN_CREDIT:
                    title = "Asignando saldo a " + currentUser.getName();
                    break;

                case ACTION_RESEND_INSCRIPTION:
                    title = "Reenviando inscripción a " + currentUser.getName();
                    break;

                case ACTION_UPDATE_CODE:
                    title = "Actualizando código de inscripción a " + currentUser.getName();
                    break;

                case ACTION_ACTIVATE_CREDIT:
                    String creditAction = ((ActivateCreditRequest) request).getAction() == 0 ? "Activando" : "Desactivando";
                    title = creditAction + " saldo del usuario " + currentUser.getName();
                    break;

                case ACTION_CREDIT_ZERO:
                    title = "Poniendo saldo en cero a " + currentUser.getName();
                    break;

                case ACTION_CREDIT_TREE:
                    title = "Asignando saldo al árbol de " + currentUser.getName();
                    break;
            }

            sendProgressDialog.setTitle(title);
            sendProgressDialog.setMessage("Por favor espere mientras se envía su petición.");
            sendProgressDialog.show();
            sendProgressDialog.setProgress(0);
        }

        @Override
        protected void onProgressUpdate(String... values)
        {
            sendProgressDialog.setProgress(sendProgressDialog.getProgress() + Integer.parseInt(values[0]));
            sendProgressDialog.setSecondaryProgress(sendProgressDialog.getProgress() + 20);
            sendProgressDialog.setMessage(values[1]);
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            publishProgress("3", "Preparando información...");

            try
            {
                String subject, body;
                CypherTool apiCrypt = new CypherPHP();

                if (currentAction != ACTION_UPDATE_TREE)
                {
                    // Regular requests build their subject from the imei and serialize themselves
                    // to JSON; the tree request uses an imei-based subject from StringUtil and an
                    // empty body.
                    subject = request.getSubject(imei);
                    body = request.getJsonString();
                }
                else
                {
                    subject = StringUtil.getSubjectUpdateTree(imei);
                    body = "";
                }

                String encryptSubject = apiCrypt.encrypt(subject, encryptionKey);
                String encryptBody = apiCrypt.encrypt(body, encryptionKey);

                MailSender mailSender = new MailSender(mEmail, mPassword, encryptSubject, encryptBody);

                publishProgress("7", "Estableciendo conexión con servicio...");
                mailSender.connect();

                // Checked once, after connecting and before sending.
                if (isCancelled())
                {
                    error = "La acción fue cancelada por el usuario";
                    return false;
                }

                // Steps 3, 7, 20 and 30 add up to 60 on success.
                publishProgress("20", "Enviando..., por favor espere, la acción terminará en aproximadamente 60 Seg.");
                mailSender.send();
                publishProgress("30", "Información enviada con éxito...");
            }
            catch (Exception e)
            {
                error = ErrorUtil.getMessage(e);
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean success)
        {
            if (success)
            {
                NotifyUtil.showToast(UserActivity.this, "La petición fue enviada al servidor satisfactoriamente");
                // The wait dialog's maximum is TIME_WAITING, and the timer adds 1 on each
                // one-second tick, so the bar tracks the seconds waited.
                final ProgressDialog progressDialog = (ProgressDialog) createProgressDialogMailBeforeREAD();
                progressDialog.show();

                // Wait for the server to answer before reading the mailbox
                new CountDownTimer(DefaultConfiguration.TIME_WAITING * 1000, 1000)
                {
                    @Override
                    public void onTick(long millisUntilFinished)
                    {
                        progressDialog.incrementProgressBy(1);
                    }

                    @Override
                    public void onFinish()
                    {
                        progressDialog.dismiss();
                        // The same request goes to UpdateTask, which looks up the reply by its
                        // subject.
                        new UpdateTask(request).execute();
                    }

                }.start();
            }
            else
            {
                NotifyUtil.showAlertDialog(UserActivity.this, "Error", error, NotifyUtil.ICON_ERROR);
            }

            // Dismissed after either branch; the wait dialog is a separate dialog and stays open
            // until the timer finishes.
            sendProgressDialog.dismiss();
        }
    }

    /**
     * HTTP counterpart of the send-then-read pair. One POST carries the encrypted request and its
     * response carries the encrypted reply, so there is no waiting step.
     */
    private class InternetAsyncTask extends AsyncTask<Void, String, Boolean>
    {
        private ProgressDialog internetProgressDialog;
        private ServerRequest request;
        private String message;
        private String responseData;
        private String url;

        InternetAsyncTask(String url, ServerRequest request)
        {
            this.url = url;
            this.request = request;
        }

        @Override
        protected void onPreExecute()
        {
            internetProgressDialog = new ProgressDialog(UserActivity.this);
            internetProgressDialog.setCancelable(false);
            // Spinner style, so onProgressUpdate uses only the message part of each update.
            internetProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            internetProgressDialog.show();

            String title = null;

            switch (currentAction)
            {
                case ACTION_UPDATE_TREE:
                    title = "Solicitando árbol";
                    break;

                case ACTION_CREATE_USER:
                    title = "Creando el usuario " + ((CreateUserRequest) request).getUser().getName();
                    break;

                case ACTION_RESTART_USER:
                    title = "Reiniciando usuario " + currentUser.getName();
                    break;

                case ACTION_ACTIVATE_USER:
                    String userAction = ((ActivateUserRequest) request).getAction() == 0 ? "Activando" : "Desactivando";
                    title = userAction + " el usuario " + currentUser.getName();
                    break;

                case ACTION_EDIT_USER:
                    title = "Editando el usuario " + currentUser.getName();
                    break;

                case ACTION_ASSIGN_CREDIT:
                    title = "Asignando saldo a " + currentUser.getName();
                    break;

                case ACTION_RESEND_INSCRIPTION:
                    title = "Reenviando inscripción a " + currentUser.getName();
                    break;

                case ACTION_UPDATE_CODE:
                    title = "Actualizando código de inscripción a " + currentUser.getName();
                    break;

                case ACTION_ACTIVATE_CREDIT:
                    String creditAction = ((ActivateCreditRequest) request).getAction() == 0 ? "Activando" : "Desactivando";
                    title = creditAction + " saldo del usuario " + currentUser.getName();
                    break;

                case ACTION_CREDIT_ZERO:
                    title = "Poniendo saldo en cero a " + currentUser.getName();
                    break;

                case ACTION_CREDIT_TREE:
                    title = "Asignando saldo al árbol de " + currentUser.getName();
                    break;
            }

            internetProgressDialog.setTitle(title);
            internetProgressDialog.setMessage("Por favor espere mientras se envía su petición.");
            internetProgressDialog.show();
        }

        @Override
        protected void onProgressUpdate(String... values)
        {
            internetProgressDialog.setMessage(values[1]);
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            publishProgress("3", "Preparando información...");

            try
            {
                String subject, body;
                CypherTool apiCrypt = new CypherPHP();

                if (currentAction != ACTION_UPDATE_TREE)
                {
                    subject = request.getSubject(imei);
                    body = request.getJsonString();
                }
                else
                {
                    subject = StringUtil.getSubjectUpdateTree(imei);
                    body = "";
                }

                String encryptSubject = apiCrypt.encrypt(subject, encryptionKey);
                String encryptBody = apiCrypt.encrypt(body, encryptionKey);

                publishProgress("7", getString(R.string.internet_sending_message));
                InternetConnection connection = new InternetConnection(url, mEmail, encryptionKey, encryptSubject, encryptBody);
                connection.sendPost();

                // Only HTTP 200 is parsed; any other status is turned into a string resource
                // through ErrorUtil.getInternetError.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
                {
                    responseData = connection.getResponseData();

                    // The response is JSON whose body field holds the encrypted reply. After
                    // decryption that text is parsed as JSON again and handled the same way as a
                    // mail reply.
                    JSONObject jsonResponse = new JSONObject(responseData);
                    String encryptedResponse = jsonResponse.getString("body");
                    String response = apiCrypt.decrypt(encryptedResponse, encryptionKey);
                    JSONObject responseBody = new JSONObject(response);

                    if (responseBody.has("have_errors") && responseBody.getBoolean("have_errors"))
                    {
                        message = responseBody.getString("message");
                        return false;
                    }

                    switch (currentAction)
                    {
                        case ACTION_UPDATE_TREE:
                            UpdateTreeResponse updateTreeResponse = new UpdateTreeResponse(responseBody);

                            TableUtils.clearTable(getHelper().getConnectionSource(), User.class);
                            updateTreeResponse.save(getHelper().getUserDao());
                            break;

                        case ACTION_RESUME_RECHARGES:
                            RechargeResumeResponse rechargeResumeResponse = new RechargeResumeResponse(responseBody);

                            rechargeResumeResponse.save(repository);
                            message = responseBody.getString("message");
                            break;

                        default:
                            message = responseBody.getString("message");
                            break;
                    }

                    return true;
                }

                message = getString(ErrorUtil.getInternetError(connection.getResponseCode()));
            }
            catch (Exception e)
            {
                // Every exception, including parse or database errors after a 200 reply, produces
                // the same generic sending error.
                message = getString(R.string.error_internet_sending);
            }

            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success)
        {
            String title;
            int icon;

            // Same result handling as UpdateTask.onPostExecute, but with this task's own progress
            // dialog.
            if (success)
            {
                if (request != null)
                    request.onServerResponse();

                title = "Correcto";
                icon = NotifyUtil.ICON_SUCCESS;

                if (currentAction == ACTION_UPDATE_TREE)
                {
                    try
                    {
                        // Counts users below the threshold in the table just saved by
                        // doInBackground.
                        List<User> usersDB = getHelper().getUserDao().queryForAll();
                        int minCredit = Integer.parseInt(preferences.getString("user_min_credit", DefaultConfiguration.DEFAULT_USER_MIN_CREDIT));
                        int countUser = 0;

                        for (User user : usersDB)
                        {
                            if (user.getCredit() < minCredit)
                                countUser++;
                        }

                        message = "El árbol fue actualizado satisfactoriamente";

                        if (countUser > 0)
                        {
                            title = "Atención";
                            icon = NotifyUtil.ICON_WARNING;
                            message += ", pero tiene " + countUser + " usuario(s) con menos de $" + minCredit + " de saldo.";
                        }

                        fillUserItems();
                        notifyDataSetChanged();
                    }
                    catch (SQLException e)
                    {
                        e.printStackTrace();
                    }
                }
                else if (currentAction == ACTION_RESUME_RECHARGES)
                {
                    internetProgressDialog.dismiss();

                    String completeTitle = "Resumen de recargas de " + currentUser.getName();
                    NotifyUtil.showAlertDialog(UserActivity.this, message, completeTitle);

                    return;
                }
            }
            else
            {
                title = "Error";
                icon = NotifyUtil.ICON_ERROR;
            }

            internetProgressDialog.dismiss();
            NotifyUtil.showAlertDialog(UserActivity.this, title, message, icon);
        }
    }

    /**
     * The maximum equals the wait time in seconds, so the one-per-second increments fill the bar.
     * The dialog is not cancelable, so the wait cannot be skipped from it.
     */
    private Dialog createProgressDialogMailBeforeREAD()
    {
        ProgressDialog progressDialog = new ProgressDialog(this);

        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setProgress(0);
        progressDialog.setMax(DefaultConfiguration.TIME_WAITING);
        progressDialog.setMessage("En espera para comprobar respuesta del servidor...");
        progressDialog.setCancelable(false);

        return progressDialog;
    }
}
