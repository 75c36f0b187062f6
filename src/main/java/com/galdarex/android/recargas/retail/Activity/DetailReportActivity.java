/*
 * Shows a report of stored recharges filtered by a date period chosen in the side drawer, by
 * optional status, amount and payout filters, and by a search phrase, and keeps the drawer
 * counters in step with those filters. Drawer clicks and search events update the shared selection
 * fields (the currentMenu items, the checked values and querySearch). They then rebuild the
 * ListFragment from those fields and rerun background tasks that count rows through the repository
 * and the ORMLite DAO, redrawing the drawer on the main thread. The repository and database helper
 * must exist before any of this runs. When the connection type is internet, the screen also sends
 * the recharges pending update to the server, encrypted, and saves the reply.
 */
package com.galdarex.android.recargas.retail.Activity;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.IdRes;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.galdarex.android.recargas.retail.Configuration.DefaultConfiguration;
import com.galdarex.android.recargas.retail.Configuration.RechargeConfiguration;
import com.galdarex.android.recargas.retail.Cypher.CypherPHP;
import com.galdarex.android.recargas.retail.Cypher.CypherTool;
import com.galdarex.android.recargas.retail.Database.DatabaseHelper;
import com.galdarex.android.recargas.retail.Entity.Recharge;
import com.galdarex.android.recargas.retail.Fragment.DetailReport.ListFragment;
import com.galdarex.android.recargas.retail.Fragment.DetailReport.RangePickerFragment;
import com.galdarex.android.recargas.retail.Network.Internet.InternetConnection;
import com.galdarex.android.recargas.retail.R;
import com.galdarex.android.recargas.retail.Repository.RechargeRepository;
import com.galdarex.android.recargas.retail.ServerRequest.SearchPhoneRequest;
import com.galdarex.android.recargas.retail.ServerRequest.ServerRequest;
import com.galdarex.android.recargas.retail.ServerRequest.UpdateRequest;
import com.galdarex.android.recargas.retail.ServerResponse.UpdateResponse;
import com.galdarex.android.recargas.retail.Util.ConfigUtil;
import com.galdarex.android.recargas.retail.Util.ErrorUtil;
import com.galdarex.android.recargas.retail.Util.NotifyUtil;
import com.google.android.material.navigation.NavigationView;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * Actividad que muestra los reportes detallados de las recargas.
 */
public class DetailReportActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

  /**
   * El objeto que permite acceder a los datos de las recargas realizadas.
   */
  public RechargeRepository repository;

  /**
   * El fragmento que muestra el listado de las recargas.
   */
  ListFragment fragment;

  /**
   * El auxiliar para manejar los accesos a la base de datos.
   */
  DatabaseHelper databaseHelper = null;

  /**
   * El menú lateral de la vista.
   */
  NavigationView navigationView;

  /**
   * Las preferencias del sistema usadas frecuentemente.
   */
  public SharedPreferences preferences;

  /**
   * Los distintos estados por los cuales pueden pasar las recargas.
   */
  String[] statuses = RechargeConfiguration.STATUSES;

  /**
   * Los montos por los cuales pueden realizarse recargas, medidos en USD.
   */
  int[] mounts = DefaultConfiguration.MOUNTS;

  /**
   * Las identificadores en los estados pueden pasar las recargas.
   */
  int[] statusIds = RechargeConfiguration.STATUS_IDS;

  /**
   * Los distintos estados en los que puede estar el pago de una recarga.
   */
  String[] payouts = {"Pagada", "No pagada"};

  /**
   * El valor de los estados que puede estar la recarga.
   */
  boolean[] payoutValues = {true, false};

  /**
   * Los identificadores de los estados en los que puede estar la recarga.
   */
  int[] payoutIds = {payouts[0].hashCode(), payouts[1].hashCode()};

  /**
   * Los iconos de los estados en los que puede estar la recarga.
   */
  int[] payoutIcons = {R.drawable.ic_check_circle_green_24dp, R.drawable.ic_cancel_red_24dp};

  /**
   * La cantidad de recargas en cada estado.
   */
  private long[] countStatuses;

  /**
   * La cantidad de recargas por cada denominación.
   */
  private long[] countMounts;

  /**
   * La cantidad de recargas en cada estado de pago.
   */
  private long[] countPayouts;

  /**
   * El estado seleccionado en el panel lateral.
   */
  String checkedStatus = null;

  /**
   * El monto seleccionado en el panel lateral.
   */
  int checkedMount = -1;

  /**
   * El estado seleccionado en el panel lateral de pago.
   */
  int checkedPayout = -1;

  /**
   * El item de menú correspondiente a la fecha actual seleccionada.
   */
  MenuItem currentMenuDateItem;

  /**
   * El item de menú correspondiente al estado actual seleccionado.
   */
  MenuItem currentMenuStatusItem;

  /**
   * El item de menú correspondiente al monto actual seleccionado.
   */
  MenuItem currentMenuMountItem;

  /**
   * El item de menú correspondiente al pago actual seleccionado.
   */
  MenuItem currentMenuPayoutItem;

  /**
   * El widget para realizar búsquedas.
   */
  SearchView searchView;

  /**
   * Frase que indica la búsqueda.
   */
  String querySearch = "";

  /**
   * Order matters here: the repository and preferences are set up before the drawer tasks and the
   * first navigation selection, because all of them read these fields.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_detail_report);

    Toolbar toolbar = findViewById(R.id.toolbar);

    setSupportActionBar(toolbar);

    // Creando el objeto que permite acceder a los datos.
    try {
      // getHelper creates the helper lazily, so the repository and the following cleanup call
      // share the same helper instance.
      this.repository = new RechargeRepository(getHelper());
      getHelper().removeCreatedRecharges();
    } catch (SQLException e) {
      Toast.makeText(this, ErrorUtil.getMessage(e), Toast.LENGTH_LONG).show();
    }

    // Obteniendo las preferencias.
    preferences = getApplicationContext().getSharedPreferences("MultiCuba",
            MODE_PRIVATE);

    DrawerLayout drawer = findViewById(R.id.drawer_layout);
    ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this,
            drawer, toolbar,
            R.string.navigation_drawer_open,
            R.string.navigation_drawer_close);

    drawer.addDrawerListener(toggle);
    toggle.syncState();

    // Creando el panel de navegación.
    navigationView = findViewById(R.id.nav_view);

    // Fills the four date counters (all, last seven days, today, yesterday) in the background,
    // using querySearch, which is still empty at this point.
    new LoadDatesAsyncTask().execute();

    // Añadiendo el listener de navegación.
    navigationView.setNavigationItemSelectedListener(this);

    // Acts as a click on the last-seven-days entry. No date item is selected yet, so the call goes
    // through displaySelectedItem, which sets the title, starts the filter counters and shows the
    // first list.
    onNavigationItemSelected(navigationView.getMenu().findItem(R.id.nav_last_seven_days));

    // The pending recharges are read on the main thread and wrapped in an UpdateRequest for
    // InternetAsyncTask. The stored email, password and server URL are passed on as read, null if
    // never saved.
    if(getConnectionType().equals(DefaultConfiguration.INTERNET_CONNECTION)){
      try {
        String email = preferences.getString("email", null);
        String password = preferences.getString("passw", null);
        String url = preferences.getString("url_server", null);

        List<Recharge> rechargeList = repository.getRechargesForUpdate();
        UpdateRequest updateRequest = new UpdateRequest(rechargeList);

        new InternetAsyncTask(email, password, url, updateRequest).execute();
      } catch (SQLException e) {
        e.printStackTrace();
      }
    }
  }


  /**
   * Reads from the preferences loaded in onCreate, so it must not be called before they are set.
   */
  public String getConnectionType(){
    return ConfigUtil.getConnection(this.preferences);
  }

  /**
   * The cast requires the drawer item's action view to be a TextView, and the item must exist in
   * the current menu.
   */
  private void setMenuCounter(@IdRes int itemId, long count) {
    ((TextView) navigationView.getMenu().findItem(itemId).getActionView()).setText(String.valueOf(count));
  }

  /**
   * With the drawer open, Back only closes it; a press with the drawer closed falls through to the
   * default handling.
   */
  @Override
  public void onBackPressed() {
    DrawerLayout drawer = findViewById(R.id.drawer_layout);
    if (drawer.isDrawerOpen(GravityCompat.START)) {
      drawer.closeDrawer(GravityCompat.START);
    } else {
      super.onBackPressed();
    }
  }

  /**
   * searchView is stored before search() is called, because search() attaches all its listeners to
   * that field.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.detail_report, menu);

    MenuItem menuItem = menu.findItem(R.id.search);
    this.searchView = (SearchView) menuItem.getActionView();

    menuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
      @Override
      public boolean onMenuItemActionExpand(MenuItem menuItem) {

        return true;
      }

      @Override
      public boolean onMenuItemActionCollapse(MenuItem menuItem) {
        // Collapsing the search action clears the phrase and reloads the counters and list, so the
        // report no longer filters by text.
        querySearch = "";
        updateList();
        return true;
      }
    });

    search();

    return true;
  }

  /**
   * Actualiza la lista de recargas con los datos que se están mostrando actualmente.
   */
  private void updateList() {
    // Recomputes the date counters and the filter counters for the current date item, then
    // replaces the list. Unlike displaySelectedItem, this keeps the status, amount and payout
    // selections. currentMenuDateItem must already be set.
    new LoadDatesAsyncTask().execute();
    new LoadFiltersAsyncTask(currentMenuDateItem.getItemId()).execute();

    hideSoftKeyboard();

    changeFragment(currentMenuDateItem);
  }

  /**
   * Ocultando el teclado suave del teléfono.
   */
  private void hideSoftKeyboard() {
    // Without a focused view there is no window token to hide the keyboard from, so nothing is
    // done.
    if (getCurrentFocus() == null) {
      return;
    }

    InputMethodManager methodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    methodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
  }

  /**
   * Realiza una búsqueda según lo que escriba en el QueryTextListener, el cual filtrar los datos por el nombre
   * y el número del cliente.
   *
   * @see ListFragment
   */
  private void search() {
    // The inner text field and close button are found by the support library's own ids inside the
    // SearchView. The suggestions adapter set below starts with no cursor until
    // FetchSuggestionsTask provides one; its flag value 2 is FLAG_REGISTER_CONTENT_OBSERVER.
    final AutoCompleteTextView searchTextView = searchView.findViewById(R.id.search_src_text);
    View closeButton = searchView.findViewById(R.id.search_close_btn);

    closeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Vacía el texto de la búsqueda
        searchView.setQuery("", true);
        // Clearing the text has already fired onQueryTextChange with an empty string, which reset
        // querySearch. The reload therefore runs without a search phrase.
        updateList();
      }
    });

    // Adaptador que muestra las sugerencias de búsqueda
    searchView.setSuggestionsAdapter(new SimpleCursorAdapter(this, R.layout.simple_list_item_2, null,
            new String[]{SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_TEXT_2},
            new int[]{R.id.text1, R.id.text2}, 2));

    // Sets the text field's private cursor drawable through reflection. If that field is not found
    // at runtime, the exception is printed and the default cursor stays.
    try {
      Field mCursorDrawableRes = TextView.class
              .getDeclaredField("mCursorDrawableRes");
      mCursorDrawableRes.setAccessible(true);
      mCursorDrawableRes.set(searchTextView, R.drawable.cursor);
    } catch (Exception e) {
      e.printStackTrace();
    }

    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
      @Override
      public boolean onQueryTextSubmit(String s) {
        // Submitting stores the full phrase and reloads both counters and list with it.
        querySearch = s;
        updateList();
        return true;
      }

      @Override
      public boolean onQueryTextChange(String query) {

        // Every keystroke updates querySearch but does not reload the list. Suggestions are
        // fetched only from two characters on, so typing "5" clears them and "53" starts a lookup.
        querySearch = query;

        if (query.length() >= 2) {
          new FetchSuggestionsTask().execute(query);
        } else {
          searchView.getSuggestionsAdapter().changeCursor(null);
        }

        return true;
      }
    });

    searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
      @Override
      public boolean onSuggestionSelect(int i) {
        // The row comes from the cursor built by FetchSuggestionsTask, where text1 holds the name
        // and text2 the number.
        Cursor c = (Cursor) searchView.getSuggestionsAdapter().getItem(i);
        String name = c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));
        String number = c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_2));

        // The phrase becomes whichever field matched the typed text. If the name contains it,
        // ignoring case, the name is used; otherwise the number is. For example, typing "53"
        // against a name with no digits selects the number.
        if (name.toLowerCase().contains(querySearch.toLowerCase())) {
          querySearch = name;
        } else {
          querySearch = number;
        }

        // setText fires onQueryTextChange again with the chosen value, which stores the same
        // phrase and may start another suggestion lookup.
        searchTextView.setText(querySearch);

        c.close();

        // Change list
        updateList();
        return true;
      }

      @Override
      public boolean onSuggestionClick(int i) {
        return onSuggestionSelect(i);
      }
    });
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The paid and not_paid actions mark the recharges that match the list fragment's current
    // filter; any other item goes to the default handling.
    int id = item.getItemId();

    if (id == R.id.paid) {
      changePayoutRecharges(true);
      return true;
    } else if (id == R.id.not_paid) {
      changePayoutRecharges(false);
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  /**
   * Cambia el estado de la pago de las recargas filtradas por el valor proporcionado.
   *
   * @param value El valor según el cual se quiere realizar el cambio.
   */
  private void changePayoutRecharges(boolean value) {
    // The condition is taken from the fragment currently shown, so the change follows the list's
    // active date, search and filters. updateList then refreshes the counters and the list.
    Where<Recharge, Integer> where = fragment.getWhere();

    try {
      this.repository.changePayoutRecharges(where, value);
      updateList();
    } catch (SQLException exception) {
      exception.printStackTrace();
    }
  }

  /**
   * Muestra el diálogo para elegir el rango para filtrar las recargas.
   *
   * @see RangePickerFragment
   */
  private void showCustomRangeDialog() {
    FragmentManager manager = getSupportFragmentManager();
    // Only shows the dialog; the selected date item is not changed here, and a range takes effect
    // through updateFromRange.
    DialogFragment dialogFragment = new RangePickerFragment();
    dialogFragment.show(manager, "picker_dialog");
  }

  @Override
  public boolean onNavigationItemSelected(MenuItem item) {
    // Handle navigation view item clicks here.
    int id = item.getItemId();

    // Dispatches on the item's group. An item outside the four groups only closes the drawer.
    switch (item.getGroupId()) {
      case R.id.dates_group:
        // The custom range entry returns false before closeDrawer, so it is not marked as selected
        // and the drawer stays open. It gets selected later in updateFromRange.
        if (id == R.id.nav_custom_range) {
          showCustomRangeDialog();
          return false;
        }

        // Selecting the date that is already selected does nothing, so its filters are kept. A
        // different date unchecks the old item and resets all filters through displaySelectedItem.
        if (this.currentMenuDateItem == null) {
          displaySelectedItem(item);
        } else if (this.currentMenuDateItem.getItemId() != item.getItemId()) {
          this.currentMenuDateItem.setChecked(false);
          displaySelectedItem(item);
        }

        break;
      case R.id.statuses_group:
        // The status, amount and payout groups toggle. A first click selects an item, a click on
        // the selected item clears that filter, and a click on another item moves the selection.
        // Each case rebuilds the list but not the counters.
        int statusIndex = selectedStatusIndex(id);

        if (currentMenuStatusItem == null) {
          item.setChecked(true);
          this.currentMenuStatusItem = item;
          // checkedStatus holds the status string at the position where the item's id appears in
          // statusIds.
          checkedStatus = statuses[statusIndex];
        } else if (currentMenuStatusItem.getItemId() == id) {
          item.setChecked(false);
          this.currentMenuStatusItem = null;
          checkedStatus = null;
        } else {
          item.setChecked(true);
          this.currentMenuStatusItem.setChecked(false);
          this.currentMenuStatusItem = item;
          checkedStatus = statuses[statusIndex];
        }

        changeFragment(currentMenuDateItem);

        break;
      case R.id.mounts_group:

        // Amount item ids are the amounts themselves, as added in updateCountMounts, so the index
        // is found by value. checkedMount then holds the amount: item id 10 gives 10, and -1 means
        // no amount filter.
        int mountIndex = selectedMountIndex(id);

        if (currentMenuMountItem == null) {
          item.setChecked(true);
          this.currentMenuMountItem = item;
          checkedMount = mounts[mountIndex];
        } else if (currentMenuMountItem.getItemId() == id) {
          item.setChecked(false);
          this.currentMenuMountItem = null;
          checkedMount = -1;
        } else {
          item.setChecked(true);
          this.currentMenuMountItem.setChecked(false);
          this.currentMenuMountItem = item;
          checkedMount = mounts[mountIndex];
        }

        changeFragment(currentMenuDateItem);

        break;
      case R.id.payouts_group:
        // Payout item ids are the label hash codes in payoutIds. checkedPayout keeps the index: 0
        // for paid, 1 for not paid, -1 for none.
        int payoutIndex = selectedPayoutIndex(id);

        if (currentMenuPayoutItem == null) {
          item.setChecked(true);
          this.currentMenuPayoutItem = item;
          checkedPayout = payoutIndex;
        } else if (currentMenuPayoutItem.getItemId() == id) {
          item.setChecked(false);
          this.currentMenuPayoutItem = null;
          checkedPayout = -1;
        } else {
          item.setChecked(true);
          this.currentMenuPayoutItem.setChecked(false);
          this.currentMenuPayoutItem = item;
          checkedPayout = payoutIndex;
        }

        changeFragment(currentMenuDateItem);

        break;
    }

    closeDrawer();

    return true;
  }

  /**
   * Cierra el panel lateral.
   */
  private void closeDrawer() {
    DrawerLayout drawer = findViewById(R.id.drawer_layout);
    drawer.closeDrawer(GravityCompat.START);
  }

  /**
   * Devuelve el índice a la cual está asociado el estado selecciona en la lista {@link #statusIds}.
   *
   * @param id El identificador del estado seleccionado.
   * @return El índice del estado.
   */
  private int selectedStatusIndex(int id) {
    // Finds the position of the id in the array, or returns -1 when the id is not listed.
    for (int i = 0; i < statusIds.length; i++) {
      if (statusIds[i] == id) {
        return i;
      }
    }

    return -1;
  }

  /**
   * Devuelve el índice a la cual está asociado el estado selecciona en la lista {@link #mounts}.
   *
   * @param id El identificador del estado seleccionado.
   * @return El índice del estado.
   */
  private int selectedMountIndex(int id) {
    // Compares against the amounts themselves, because amount menu items use the amount as their
    // id.
    for (int i = 0; i < mounts.length; i++) {
      if (mounts[i] == id) {
        return i;
      }
    }

    return -1;
  }

  /**
   * Devuelve el índice a la cual está asociado el estado selecciona en la lista {@link #payoutIds}.
   *
   * @param id El identificador del estado seleccionado.
   * @return El índice del estado.
   */
  private int selectedPayoutIndex(int id) {
    // Matches the label hash codes that updateCountPayouts uses as payout item ids.
    for (int i = 0; i < payoutIds.length; i++) {
      if (payoutIds[i] == id) {
        return i;
      }
    }

    return -1;
  }

  /**
   * Cambia el título del action bar.
   *
   * @param item El item del cual se cogerá el texto a poner de título.
   */
  private void changeTitle(MenuItem item) {
    getSupportActionBar().setTitle(item.getTitle());
  }

  /**
   * Muestra el item seleccionado del panel lateral.
   *
   * @param item El item elegido.
   */
  private void displaySelectedItem(MenuItem item) {
    // Choosing a date clears the status, amount and payout filters, both the stored values and the
    // remembered items. The counters and list are then rebuilt for the new period with nothing
    // checked in those submenus.
    int id = item.getItemId();

    item.setChecked(true);
    this.currentMenuDateItem = item;
    this.currentMenuStatusItem = null;
    this.currentMenuMountItem = null;
    this.currentMenuPayoutItem = null;

    checkedStatus = null;
    checkedMount = -1;
    checkedPayout = -1;

    changeTitle(item);
    new LoadFiltersAsyncTask(id).execute();
    changeFragment(item);
  }

  /**
   * Cambia el contenido del fragmento de acuerdo a la fecha seleccionada.
   *
   * @param item El item que tendrá la referencia a la fecha seleccionada.
   */
  private void changeFragment(MenuItem item) {
    // A new ListFragment is built on every change and replaces the old one. The fragment field
    // keeps it, so changePayoutRecharges can read its condition.
    fragment = ListFragment.newInstance(item.getItemId(), checkedStatus, checkedMount, checkedPayout);
    if (fragment != null) {
      FragmentManager fragmentManager = getSupportFragmentManager();
      FragmentTransaction transaction = fragmentManager.beginTransaction();
      transaction.replace(R.id.detail_report_fragment, fragment);
      transaction.commit();
    }
  }

  /**
   * Obtains the ORMLite helper once and caches it. onDestroy releases it and clears the field, so
   * each acquire is matched by one release.
   */
  public DatabaseHelper getHelper() {
    if (databaseHelper == null) {
      databaseHelper =
              OpenHelperManager.getHelper(this, DatabaseHelper.class);
    }
    return databaseHelper;
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (databaseHelper != null) {
      OpenHelperManager.releaseHelper();
      databaseHelper = null;
    }
  }

  /**
   * Obtiene los valores del fragmento para crear el rango de fecha.
   *
   * @param startDate La fecha de inicio.
   * @param finalDate La fecha final.
   */
  public void updateFromRange(Date startDate, Date finalDate) {
    // The range is stored in the repository first, because rangeWhere and the new list read it
    // once displaySelectedItem selects custom range. Calling displaySelectedItem directly, instead
    // of going through onNavigationItemSelected, reloads the report even when custom range was
    // already selected.
    this.repository.setRange(startDate, finalDate);
    this.currentMenuDateItem.setChecked(false);
    displaySelectedItem(navigationView.getMenu().findItem(R.id.nav_custom_range));
    closeDrawer();
  }


  /**
   * Actualiza la cantidad de recargas por estado de pago.
   */
  public void updatePayoutValues() {
    // After this task, only the payout submenu is redrawn, using the current date item and search
    // phrase.
    LoadFiltersAsyncTask loadFiltersAsyncTask = new LoadFiltersAsyncTask(currentMenuDateItem.getItemId());
    loadFiltersAsyncTask.setPayoutOnly();

    loadFiltersAsyncTask.execute();
  }

  /**
   * Actualiza la cantidad de recargas por estado.
   */
  public void updateStatesValues() {
    // After this task, only the status submenu is redrawn, using the current date item and search
    // phrase.
    LoadFiltersAsyncTask loadFiltersAsyncTask = new LoadFiltersAsyncTask(currentMenuDateItem.getItemId());
    loadFiltersAsyncTask.setStatesOnly();

    loadFiltersAsyncTask.execute();
  }

  public String getQuerySearch() {
    return querySearch;
  }

  /**
   * Counts run on a background thread and the drawer counters are written in onPostExecute on the
   * main thread. doInBackground returns true even when a query throws; in that case the counters
   * not yet reached keep their default of 0.
   */
  private class LoadDatesAsyncTask extends AsyncTask<Void, Void, Boolean> {
    private long countAll;
    private long countAllLastSevenDays;
    private long countAllToday;
    private long countAllYesterday;

    @Override
    protected Boolean doInBackground(Void... voids) {
      try {
        countAll = repository.countAll(querySearch);
        countAllLastSevenDays = repository.countAllLastSevenDays(querySearch);
        countAllToday = repository.countAllToday(querySearch);
        countAllYesterday = repository.countAllYesterday(querySearch);
      } catch (SQLException exception) {
        exception.printStackTrace();
      }

      return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
      if (result) {
        setMenuCounter(R.id.nav_all, countAll);
        setMenuCounter(R.id.nav_last_seven_days, countAllLastSevenDays);
        setMenuCounter(R.id.nav_today, countAllToday);
        setMenuCounter(R.id.nav_yesterday, countAllYesterday);
      }
    }
  }

  /**
   * Counts recharges for each status, amount and payout value within the chosen period and search
   * phrase, then rebuilds the drawer submenus from the results. The constructor runs on the
   * calling thread and replaces the shared count arrays with zeroed ones sized to statuses, mounts
   * and payouts.
   */
  private class LoadFiltersAsyncTask extends AsyncTask<Void, Void, Boolean> {
    private int itemId;
    private boolean payoutOnly;
    private boolean statesOnly;

    LoadFiltersAsyncTask(int itemId) {
      this.itemId = itemId;
      countStatuses = new long[statuses.length];
      countMounts = new long[mounts.length];
      countPayouts = new long[payouts.length];
    }

    /**
     * These flags choose which submenus onPostExecute redraws; setting both redraws statuses and
     * payouts.
     */
    void setPayoutOnly() {
      this.payoutOnly = true;
    }

    void setStatesOnly() {
      this.statesOnly = true;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
      try {
        QueryBuilder<Recharge, Integer> queryBuilder = getHelper().getRechargeDao().queryBuilder();

        // With payoutOnly set, the status and amount counts are skipped and keep the zeros set by
        // the constructor.
        if (!payoutOnly) {
          for (int i = 0; i < countStatuses.length; i++) {

            // A fresh period condition is fetched for every value and one equality is added to it,
            // so each count covers the period, the search and that value. When getWhere gives
            // null, the builder's own where holds only the value.
            Where<Recharge, Integer> where = getWhere();

            if (where != null) {
              where.and().eq("status", statuses[i]);
              queryBuilder.setWhere(where);
            } else {
              queryBuilder.where().eq("status", statuses[i]);
            }

            countStatuses[i] = queryBuilder.countOf();
          }

          for (int i = 0; i < countMounts.length; i++) {
            Where<Recharge, Integer> where = getWhere();

            if (where != null) {
              where.and().eq("mount", mounts[i]);
              queryBuilder.setWhere(where);
            } else {
              queryBuilder.where().eq("mount", mounts[i]);
            }

            countMounts[i] = queryBuilder.countOf();
          }
        }

        for (int i = 0; i < countPayouts.length; i++) {
          Where<Recharge, Integer> where = getWhere();

          if (where != null) {
            where.and().eq("paid", payoutValues[i]);
            queryBuilder.setWhere(where);
          } else {
            queryBuilder.where().eq("paid", payoutValues[i]);
          }

          countPayouts[i] = queryBuilder.countOf();
        }

      } catch (SQLException exception) {
        exception.printStackTrace();
      }

      return true;
    }

    /**
     * Maps the date item id to the repository condition for that period, with the search phrase
     * applied. An unknown id or a query error returns null.
     */
    private Where<Recharge, Integer> getWhere() {
        try {
            switch (itemId) {
                case R.id.nav_all:
                    return repository.allWhere(querySearch);

                case R.id.nav_last_seven_days:
                    return repository.lastSevenDaysWhere(querySearch);

                case R.id.nav_today:
                    return repository.todayWhere(querySearch);
                case R.id.nav_yesterday:
                    return repository.yesterdayWhere(querySearch);
                case R.id.nav_custom_range:
                    return repository.rangeWhere(querySearch);
            }
        } catch (SQLException exception) {
            exception.printStackTrace();
        }

        return null;
    }

    /**
     * The submenu is cleared and rebuilt with only the statuses that have at least one recharge,
     * each with its icon, readable name and counter view. The old MenuItem objects are gone after
     * clear, so the remembered selection is pointed at the new item with the same id and checked
     * again.
     */
    private void updateCountStatuses() {
      Menu statusesMenu = navigationView.getMenu().findItem(R.id.statuses).getSubMenu();
      statusesMenu.clear();

      for (int i = 0; i < countStatuses.length; i++) {
        if (countStatuses[i] > 0) {

          int resourceId = RechargeConfiguration.STATUS_MENU_ICONS[i];
          MenuItem item = statusesMenu.add(R.id.statuses_group, statusIds[i], i,
                  RechargeConfiguration.convert(statuses[i]));
          item.setIcon(resourceId);
          TextView textView = (TextView) getLayoutInflater().inflate(R.layout.menu_counter, null);
          textView.setText(String.valueOf(countStatuses[i]));
          item.setActionView(textView);

          if (currentMenuStatusItem != null && currentMenuStatusItem.getItemId() == statusIds[i]) {
            item.setChecked(true);
            currentMenuStatusItem = item;
          }
        }
      }
    }

    private void updateCountMounts() {
      Menu menu = navigationView.getMenu().findItem(R.id.mounts).getSubMenu();
      menu.clear();

      for (int i = 0; i < countMounts.length; i++) {
        if (countMounts[i] > 0) {

          // The amount serves as both item id and title. For example, an amount of 10 gives id 10
          // and the title "$10(250.00 cup)".
          MenuItem item = menu.add(R.id.mounts_group, mounts[i], i, "$" + mounts[i] + "(" + (mounts[i] * 25) + ".00 cup)");
          item.setIcon(R.drawable.ic_attach_money_black_24dp);
          TextView textView = (TextView) getLayoutInflater().inflate(R.layout.menu_counter, null);
          textView.setText(String.valueOf(countMounts[i]));
          item.setActionView(textView);

          if (currentMenuMountItem != null && currentMenuMountItem.getItemId() == mounts[i]) {
            item.setChecked(true);
            currentMenuMountItem = item;
          }
        }
      }
    }

    private void updateCountPayouts() {
      Menu menu = navigationView.getMenu().findItem(R.id.payouts).getSubMenu();
      menu.clear();

      for (int i = 0; i < countPayouts.length; i++) {
        if (countPayouts[i] > 0) {

          // Payout items use the label hash code as their id, which selectedPayoutIndex maps back
          // to 0 or 1. The checked item is restored the same way as in the status submenu.
          MenuItem item = menu.add(R.id.payouts_group, payoutIds[i], i, payouts[i]);
          item.setIcon(payoutIcons[i]);
          TextView textView = (TextView) getLayoutInflater().inflate(R.layout.menu_counter, null);
          textView.setText(String.valueOf(countPayouts[i]));
          item.setActionView(textView);


          if (currentMenuPayoutItem != null && currentMenuPayoutItem.getItemId() == payoutIds[i]) {
            item.setChecked(true);
            currentMenuPayoutItem = item;
          }
        }
      }
    }

    @Override
    protected void onPostExecute(Boolean result) {
      if (result) {
        // With neither flag set, all three submenus are redrawn; with both set, statuses and
        // payouts; with payoutOnly, payouts only; with statesOnly, statuses only. The amount
        // submenu is redrawn only in the first case.
        if (!this.payoutOnly && !this.statesOnly) {
          updateCountStatuses();
          updateCountMounts();
          updateCountPayouts();
        }

        if (this.payoutOnly && this.statesOnly) {
          updateCountStatuses();
          updateCountPayouts();
        }

        if (this.payoutOnly && !this.statesOnly) {
          updateCountPayouts();
        }

        if (!this.payoutOnly && this.statesOnly) {
          updateCountStatuses();
        }

      }
    }
  }

  /**
   * Looks up to 10 distinct name and number pairs where either field contains the typed text,
   * placed between % signs so it can match anywhere. The pairs are returned as a MatrixCursor for
   * the suggestions adapter. If the query throws, the cursor comes back empty and the suggestions
   * list is cleared.
   */
  private class FetchSuggestionsTask extends AsyncTask<String, Void, Cursor> {

    /**
     * CursorAdapter requires an _id column; the other two columns match the from-columns given to
     * the SimpleCursorAdapter in search().
     */
    private final String[] columnNames = {"_id", SearchManager.SUGGEST_COLUMN_TEXT_1,
            SearchManager.SUGGEST_COLUMN_TEXT_2};

    @Override
    protected Cursor doInBackground(String... strings) {
      MatrixCursor matrixCursor = new MatrixCursor(columnNames);

      try {

        QueryBuilder<Recharge, Integer> queryBuilder = getHelper().getRechargeDao().queryBuilder();
        queryBuilder.where().like("name", "%" + strings[0] + "%").
                or().like("number", "%" + strings[0] + "%");

        queryBuilder.distinct().selectColumns("name", "number").limit(10L);

        List<Recharge> rechargeList = queryBuilder.query();

        for (Recharge recharge : rechargeList) {
          matrixCursor.addRow(new Object[]{
                  recharge.getId(), recharge.getName(), recharge.getNumber()
          });
        }
      } catch (SQLException exception) {
        exception.printStackTrace();
      }

      return matrixCursor;
    }

    @Override
    protected void onPostExecute(Cursor cursor) {
      searchView.getSuggestionsAdapter().changeCursor(cursor);
    }
  }
  /**
   * Esta clase se encarga de enviar a internet las recargas pendientes por actualizar
   */
  private class InternetAsyncTask extends AsyncTask<Void, String, Boolean> {
    private ProgressDialog internetProgressDialog;
    private String mEmail, mPassword, url, responseData, error;
    private ServerRequest request;


    InternetAsyncTask(String mEmail, String mPassword, String url, ServerRequest request) {
      this.mEmail = mEmail;
      this.mPassword = mPassword;
      this.url = url;
      this.request = request;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
      // Each progress call passes two values, and onProgressUpdate shows only the second one as
      // the dialog message.
      publishProgress("3", "Preparando información...");
      try {
        CypherTool cypher = new CypherPHP();

        // The subject and the JSON body are both encrypted with the stored key before sending, and
        // the same key is also passed to InternetConnection.
        String imei = preferences.getString("imei", null);
        String encryptionKey = preferences.getString("encryption_key", null);

        publishProgress("3", "Recolectando datos...");
        String encryptedSubject = cypher.encrypt(request.getSubject(imei), encryptionKey);
        String encryptedJsonString = cypher.encrypt(request.getJsonString(), encryptionKey);

        publishProgress("7", getString(R.string.internet_sending_message));
        InternetConnection connection = new InternetConnection(url, mEmail, encryptionKey, encryptedSubject, encryptedJsonString);
        connection.sendPost();

        // Only HTTP 200 is parsed: the reply's body field is decrypted with the same key and read
        // as JSON. Any other code sets error to the message ErrorUtil picks for that code.
        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
          responseData = cypher.decrypt(new JSONObject(connection.getResponseData()).getString("body"), encryptionKey);

          JSONObject json = new JSONObject(responseData);

          // An update reply is saved through UpdateResponse into the preferences editor and the
          // repository, then applied. A phone search reply with have_errors true fails with the
          // server's own message.
          if(request instanceof UpdateRequest){
            UpdateResponse response = new UpdateResponse(json);
            SharedPreferences.Editor editor = preferences.edit();

            response.save(editor, repository);
            editor.apply();
          }else{
            if(request instanceof SearchPhoneRequest){
              if(json.has("have_errors") && json.getBoolean("have_errors")){
                error = json.getString("message");
                return false;
              }
            }
          }

          return true;
        } else {
          error = getString(ErrorUtil.getInternetError(connection.getResponseCode()));
        }

      } catch (Exception e) {
        // Any exception here, including decryption or JSON errors, ends with the generic sending
        // error message.
        error = getString(R.string.error_internet_sending);
      }
      return false;
    }


    @Override
    protected void onPreExecute() {
      // The dialog cannot be cancelled, so the screen waits until onPostExecute dismisses it.
      internetProgressDialog = new ProgressDialog(DetailReportActivity.this);
      internetProgressDialog.setTitle("Procesando Solicitud");
      internetProgressDialog.setMessage("Por favor espere mientras se actualiza");
      internetProgressDialog.setCancelable(false);
      internetProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      internetProgressDialog.show();
    }

    @Override
    protected void onProgressUpdate(String... progress) {
      internetProgressDialog.setMessage(progress[1]);
    }

    @Override
    protected void onPostExecute(final Boolean success) {
      // The dialog is dismissed first. Success then shows a toast, and failure shows the error set
      // in doInBackground in an alert.
      internetProgressDialog.dismiss();

      if (success) {
        Toast.makeText(DetailReportActivity.this, "Actualizada correctamente", Toast.LENGTH_LONG).show();
      } else {
        NotifyUtil.showAlertDialog(DetailReportActivity.this, "Error", error, NotifyUtil.ICON_ERROR);
      }
    }
  }
}
