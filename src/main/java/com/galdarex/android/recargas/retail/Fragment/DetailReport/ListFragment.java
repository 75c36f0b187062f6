/*
 * Shows a paged, date-grouped list of the stored recharges that match the chosen menu, search and
 * filters, and lets the user toggle a recharge's paid flag or ask the server to cancel it.
 * onCreate builds one ORMLite query: the repository's where clause, the extra filters, a total
 * count, newest-first ordering and a 30-row page size. onCreateView attaches the adapter and runs
 * the first LoadAsyncTask. After that, the scroll listener runs the next page task that each
 * finished load installs. A cancel request goes either by mail (SendEmailAsyncTask, a countdown,
 * then UpdateTask reading the reply) or by HTTP (InternetAsyncTask). On success, each path removes
 * or refreshes the affected row, keeping items, count and the total label in step.
 */
package com.galdarex.android.recargas.retail.Fragment.DetailReport;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galdarex.android.recargas.retail.Activity.DetailReportActivity;
import com.galdarex.android.recargas.retail.Adapter.DetailReport.DateViewHolder;
import com.galdarex.android.recargas.retail.Adapter.DetailReport.ItemList;
import com.galdarex.android.recargas.retail.Adapter.DetailReport.LoadingViewHolder;
import com.galdarex.android.recargas.retail.Adapter.DetailReport.RechargeViewHolder;
import com.galdarex.android.recargas.retail.Adapter.DetailReport.ViewHolderInterface;
import com.galdarex.android.recargas.retail.Configuration.DefaultConfiguration;
import com.galdarex.android.recargas.retail.Cypher.CypherNet;
import com.galdarex.android.recargas.retail.Cypher.CypherPHP;
import com.galdarex.android.recargas.retail.Cypher.CypherTool;
import com.galdarex.android.recargas.retail.Entity.Recharge;
import com.galdarex.android.recargas.retail.Network.Internet.InternetConnection;
import com.galdarex.android.recargas.retail.Network.Mail.MailReader;
import com.galdarex.android.recargas.retail.Network.Mail.MailSender;
import com.galdarex.android.recargas.retail.R;
import com.galdarex.android.recargas.retail.ServerRequest.CancelRechargeRequest;
import com.galdarex.android.recargas.retail.ServerResponse.CancelRechargeResponse;
import com.galdarex.android.recargas.retail.Util.ConfigUtil;
import com.galdarex.android.recargas.retail.Util.ErrorUtil;
import com.galdarex.android.recargas.retail.Util.NotifyUtil;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Must be hosted by DetailReportActivity, because onCreate casts the activity and uses its
 * preferences, database helper and repository.
 */
public class ListFragment extends Fragment{
    /**
     * Argument keys shared by newInstance and onCreate. For the integer filters, -1 means no
     * filter, and a null status means no status filter.
     */
    private static final String ARG_MENU_ID = "menuId";
    private static final String ARG_CHECKED_STATUS = "checkedStatus";
    private static final String ARG_CHECKED_MOUNT = "checkedMount";
    private static final String ARG_CHECKED_PAYOUT = "checkedPayout";
    private DetailReportActivity activity;
    private int id;
    private Where<Recharge,Integer> where;
    private QueryBuilder<Recharge,Integer> queryBuilder;
    private List<ItemList> items = new ArrayList<>();
    private Dao<Recharge,Integer> rechargeDao;
    private String checkedStatus;
    /**
     * Paid filter as received: -1 shows all rows, 0 keeps only paid rows and 1 keeps only unpaid
     * rows (see addParams).
     */
    private int checkedPayout;
    private DetailReportAdapter reportAdapter;
    /**
     * Row offset of the next page to query. Each successful load advances it by limit, so pages
     * start at 0, 30, 60 and so on.
     */
    private long offset = 0;
    private long limit = 30;
    /**
     * Set once a page comes back shorter than limit. After that the scroll listener stops asking
     * for more pages.
     */
    private boolean loadEnd = false;
    /**
     * Day of the last date header added. It persists across pages, so a day split over two pages
     * gets only one header.
     */
    private String currentDate = "";
    /**
     * Number of rows matching the query, not just those loaded. It is shown as the total and
     * lowered by one each time a row leaves the filtered list.
     */
    private long count = 0;
    private TextView totalTextView;
    private RecyclerView recyclerView;
    private String connectionType;
    /**
     * Formats each recharge date to a day key, so rows from the same day share one header.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
    public ListFragment(){
    }

    /**
     * Packs the menu id and the three filters into the fragment arguments so onCreate can rebuild
     * the query, including after the system recreates the fragment.
     */
    public static ListFragment newInstance(int menuId, String checkedState, int checkedMount, int checkedPayout){
        ListFragment fragment = new ListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_MENU_ID, menuId);
        args.putString(ARG_CHECKED_STATUS,checkedState);
        args.putInt(ARG_CHECKED_MOUNT,checkedMount);
        args.putInt(ARG_CHECKED_PAYOUT,checkedPayout);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (DetailReportActivity)getActivity();
        // The connection type is read once here. Later, each cancel request uses it to choose
        // between the mail path and the HTTP path.
        connectionType = ConfigUtil.getConnection(activity.preferences);
        try{
            rechargeDao = activity.getHelper().getRechargeDao();
            id = getArguments().getInt(ARG_MENU_ID);
            where = activity.repository.getWhere(id,activity.getQuerySearch());
            queryBuilder = rechargeDao.queryBuilder();
            checkedStatus = getArguments().getString(ARG_CHECKED_STATUS);
            int checkedMount = getArguments().getInt(ARG_CHECKED_MOUNT);
            checkedPayout = getArguments().getInt(ARG_CHECKED_PAYOUT);
            addParams(where,checkedStatus,checkedMount,checkedPayout);
            queryBuilder.setWhere(where);
            // The count is taken before orderBy and limit are set, so it counts every matching row
            // and not just one page.
            count = queryBuilder.countOf();
            // Newest first, at most limit rows per query. The offset is set separately before each
            // page is fetched in LoadAsyncTask.
            queryBuilder.orderBy("date",false).limit(limit);
        }catch (java.sql.SQLException e){
            // On a database error only a toast is shown, and fields not yet assigned in the try
            // block stay unset.
            NotifyUtil.showToast(activity,e.getLocalizedMessage());
        }
    }

    public Where<Recharge,Integer> getWhere(){
        return where;
    }

    /**
     * Each filter that is not a sentinel is joined to the existing clause with AND. For example,
     * status "Sent", amount -1 and payout 1 add status = 'Sent' AND paid = false. Payout 0 turns
     * into paid = true.
     */
    private void addParams(Where<Recharge,Integer>where,String checkedStatus, int checkedMount, int checkedPayout)throws java.sql.SQLException{
        if(checkedStatus!=null) where.and().eq("status",checkedStatus);
        if(checkedMount!=-1)where.and().eq("mount",checkedMount);
        if(checkedPayout!=-1) where.and().eq("paid",checkedPayout==0);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list,container,false);
        totalTextView = view.findViewById(R.id.textViewTotal);
        // Fills the total label with the count computed in onCreate. Later removals update the
        // same label.
        totalTextView.setText(getString(R.string.total,count));
        ((TextView)view.findViewById(R.id.textViewRange)).setText(activity.repository.getRangeString(id));
        final View emptyView = view.findViewById(R.id.empty_element);
        recyclerView = view.findViewById(R.id.recycler_detail_report);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        reportAdapter = new DetailReportAdapter();
        recyclerView.setAdapter(reportAdapter);
        // Every kind of adapter change runs change(), so the empty view and the list swap
        // visibility whenever items becomes empty or non-empty. While a page is loading, the null
        // placeholder keeps items non-empty.
        reportAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                change();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);
                change();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                super.onItemRangeChanged(positionStart, itemCount);
                change();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount, @Nullable Object payload) {
                super.onItemRangeChanged(positionStart, itemCount, payload);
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

            void change(){
                emptyView.setVisibility(
                        items.isEmpty()?View.VISIBLE:View.GONE
                );
                recyclerView.setVisibility(
                        items.isEmpty()?View.GONE:View.VISIBLE
                );
            }
        });
        // Loads the first page. The scroll listener set up in the adapter constructor triggers
        // every later page.
        new LoadAsyncTask().execute();

        return view;
    }

    /**
     * Shows three row kinds from items: recharge rows, date headers, and a null entry that stands
     * for the loading row at the end.
     */
    private class DetailReportAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
        /**
         * Written by the scroll listener on each scroll and compared against visibleThreshold.
         */
        private int lastVisibleItem,totalItemCount;
        private boolean isLoading;
        /**
         * Paging starts when the last visible position is within 5 of the end. For example, with
         * 31 items and last visible position 26, 31 <= 26 + 5 triggers the next load.
         */
        private int visibleThreshold = 5;
        /**
         * An AsyncTask can run only once, so each finished load installs a fresh task here. Until
         * the first load finishes, this field is null and scrolling runs nothing.
         */
        private LoadAsyncTask asyncTask;

        DetailReportAdapter(){
            // The adapter is built after the layout manager is set in onCreateView, so this cast
            // finds the LinearLayoutManager.
            final LinearLayoutManager layoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();

            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    if(!loadEnd){
                        totalItemCount = layoutManager.getItemCount();
                        lastVisibleItem = layoutManager.findLastVisibleItemPosition();

                        if(!isLoading && totalItemCount <= (lastVisibleItem + visibleThreshold)){
                            if(asyncTask!=null){
                                asyncTask.execute();
                            }
                            // Blocks further triggers until the page finishes.
                            // LoadAsyncTask.onPostExecute clears the flag through setLoaded.
                            isLoading = true;
                        }
                    }
                }
            });
        }
        void setAsyncTask(LoadAsyncTask asyncTask){
            this.asyncTask = asyncTask;
        }
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The view type comes from getItemViewType, where a null item maps to TYPE_LOADING.
            switch (viewType) {
                case ItemList.TYPE_RECHARGE: {
                    View view = LayoutInflater.from(getActivity()).inflate(R.layout.detail_report_recharge,parent,false);
                    return new RechargeViewHolder(view);
                }
                case ItemList.TYPE_DATE: {
                    View view = LayoutInflater.from(getActivity()).inflate(R.layout.detail_report_date,parent,false);
                    return new DateViewHolder(view);
                }
                case ItemList.TYPE_LOADING:{
                    View view = LayoutInflater.from(getActivity()).inflate(R.layout.detail_report_loading,parent,false);
                    return new LoadingViewHolder(view);
                }
            }
            return null;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            // Every holder created above is bound the same way, through ViewHolderInterface, with
            // its item and the activity for resources.
            ViewHolderInterface vhi = (ViewHolderInterface)holder;
            vhi.bind(items.get(position),activity);
            if(vhi instanceof RechargeViewHolder) {
                RechargeViewHolder rechargeHolder = (RechargeViewHolder) vhi;
                rechargeHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads the holder's position at click time instead of the bound position,
                        // because rows removed above it shift its index.
                        BottomSheetDialogFragment fragment = DetailFragment.newInstance(items.get(holder.getAdapterPosition()).getRecharge().getId());
                        fragment.show(activity.getSupportFragmentManager(),fragment.getTag());
                    }
                });
                rechargeHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // The position is captured here and carried inside the request, so the
                        // finishing task can remove or refresh this exact row.
                        final int position = holder.getAdapterPosition();
                        final Recharge recharge = items.get(position).getRecharge();
                        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle(recharge.getName()+" - "+recharge.getNumber());
                        builder.setItems(new String[]{"Cancelar recarga"}, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Mail connection sends the cancel as an encrypted email and polls
                                // for the reply later. Any other setting posts it to the
                                // configured server URL.
                                if(connectionType.equals(DefaultConfiguration.EMAIL_CONNECTION)) {
                                    new SendEmailAsyncTask(new CancelRechargeRequest(recharge,position)).execute();
                                }else{
                                    String url = activity.preferences.getString("url_server",null);
                                    new InternetAsyncTask(url,new CancelRechargeRequest(recharge,position)).execute();
                                }
                            }
                        });
                        builder.create().show();
                        return true;
                    }
                });
                rechargeHolder.payoutImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Recharge recharge = items.get(holder.getAdapterPosition()).getRecharge();
                        // this condition is for avoid change to Paid state to status Unsent Recharges
                        if(!recharge.getStatus().equalsIgnoreCase("Unsent")) {
                            // The paid flag is flipped, written back to the database, and the
                            // activity's payout totals are refreshed before the list is adjusted.
                            recharge.setPaid(!recharge.isPaid());
                            try{
                                rechargeDao.update(recharge);
                                activity.updatePayoutValues();
                                int position = holder.getAdapterPosition();
                                // With no paid filter (-1), the row still belongs in the list and
                                // is only redrawn. With filter 0 or 1, the flipped row no longer
                                // matches, so it is removed in the else branch.
                                if(checkedPayout!=0&&checkedPayout!=1){
                                    if(checkedPayout==-1){
                                        reportAdapter.notifyItemChanged(position);
                                    }
                                }else{
                                    // When the last matching row goes away, the list is cleared
                                    // entirely, which also drops any date header and shows the
                                    // empty view.
                                    count--;
                                    if(count == 0){
                                        items.clear();
                                        reportAdapter.notifyDataSetChanged();
                                    }else{
                                        items.remove(position);
                                        reportAdapter.notifyItemRemoved(position);
                                        // If the removed row was the last item and the item before
                                        // it is a date header, that header has no rows left under
                                        // it and is also dropped. For example, [h1, r1, h2, r2]
                                        // minus r2 at index 3 leaves size 3, and h2 at index 2 is
                                        // removed.
                                        if(position==items.size()){
                                            if(items.get(position-1).getDate()!=null){
                                                items.remove(position-1);
                                                reportAdapter.notifyItemRemoved(position-1);
                                            }
                                        }
                                    }
                                    totalTextView.setText(getString(R.string.total,count));
                                }
                            }catch (java.sql.SQLException e){
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        }

        @Override
        public int getItemViewType(int position) {
            ItemList itemList = items.get(position);
            // Null entries are the placeholder LoadAsyncTask appends while a page loads, so they
            // get the loading row type.
            return (items.get(position) == null)? ItemList.TYPE_LOADING : itemList.getType();
        }

        @Override
        public int getItemCount() {
            return items==null ? 0: items.size();
        }

        void setLoaded(){
            this.isLoading = false;
        }


    }
    /**
     * Fetches one page on a background thread and turns it into date headers and recharge rows.
     * onPreExecute and onPostExecute change items on the main thread.
     */
    private class LoadAsyncTask extends AsyncTask<Void,Void,Boolean>{

        List<Recharge> recharges = null;

        @Override
        protected void onPreExecute() {
            // A null placeholder is appended first so a loading row shows at the end while the
            // query runs.
            items.add(null);
            reportAdapter.notifyItemInserted(items.size()-1);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try{
                // The shared query builder keeps the filters, order and limit from onCreate. Only
                // the offset changes per page.
                queryBuilder.offset(offset);
                recharges = rechargeDao.query(queryBuilder.prepare());
            }catch(java.sql.SQLException e){
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean all_ok) {
            // When the query failed, items, offset and the installed task are left untouched.
            if(!all_ok) return;
            // The placeholder is always the last item, so it is removed first. Its old index
            // equals the new size, which is what notifyItemRemoved receives.
            items.remove(items.size()-1);
            reportAdapter.notifyItemRemoved(items.size());
            int start = items.size();
            // Each recharge gets a header before it when its day differs from currentDate. For
            // example, rows dated 2, 2, 1 give [h2, r, r, h1, r]. A next page starting with day 1
            // adds no new header.
            for(Recharge recharge : recharges) {
                String date = dateFormat.format(recharge.getDate());
                if (!date.equals(currentDate)) {
                    currentDate = date;
                    items.add(new ItemList(recharge.getDate()));
                }
                items.add(new ItemList(recharge));
            }
            // The page's rows and headers are new items after the old ones.
            reportAdapter.notifyItemRangeInserted(start, items.size() - start);
            reportAdapter.setLoaded();
            // The offset advances by the page size whether the page was full or not. loadEnd keeps
            // a short page from being followed by another request.
            offset+=limit;
            // A page shorter than 30 rows means the query is exhausted. For 65 matching rows,
            // pages of 30, 30 and 5 are fetched, and the third sets loadEnd.
            if(recharges.size()<limit){
                loadEnd = true;
            }
            // Arms a new task for the scroll listener, because the task that just ran cannot run
            // again.
            reportAdapter.setAsyncTask(new LoadAsyncTask());
        }
    }
    /**
     * Sends the cancel request as an encrypted email, then after a fixed wait starts UpdateTask to
     * read the server's reply. The mail credentials are read from preferences when the task is
     * created.
     */
    private class SendEmailAsyncTask extends AsyncTask<Void,String,Boolean>{
        private String mEmail = activity.preferences.getString("email", null),
                mPassword = activity.preferences.getString("passw",null),
                error;
        private CancelRechargeRequest request;
        private ProgressDialog sendProgressDialog;

        SendEmailAsyncTask(CancelRechargeRequest request){
            this.request = request;
            sendProgressDialog = new ProgressDialog(activity);
            sendProgressDialog.setTitle("Solicitando...");
            sendProgressDialog.setMessage("Por favor espere mientras se cancela la recarga.");
            sendProgressDialog.setCancelable(false);
            sendProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The first value of each progress update is an increment added to the current
            // progress, not an absolute value. Here the steps add 3, 3, 7, 20 and 30, ending at
            // 63.
            this.publishProgress("3", "Preparando información...");
            try{
                CypherTool cypherTool = new CypherPHP();
                String imei = activity.preferences.getString("imei",null);
                String key = activity.preferences.getString("encryption_key",null);
                publishProgress("3","Recolectando datos...");
                // The subject, which includes the stored imei, and the JSON body are both
                // encrypted with the stored key before the mail is built.
                String subject = cypherTool.encrypt(request.getSubject(imei),key);
                String json = cypherTool.encrypt(request.getJsonString(),key);
                MailSender sender = new MailSender(mEmail,mPassword,subject,json);
                publishProgress("7","Estableciendo conexión con servicio...");
                sender.connect();
                // Cancellation is checked only after connecting and before sending.
                if(isCancelled()){
                    this.error="La acción fue cancelada por el usuario";
                    return false;
                }
                publishProgress("20","Enviando..., por favor espere, la acción terminará en aproximadamente 60 Seg.");
                sender.send();
                publishProgress("30", "Información enviada con éxito...");
            }catch(Exception e){
                // Any failure in preparing, encrypting, connecting or sending becomes the message
                // shown in the error dialog.
                this.error = ErrorUtil.getMessage(e);
                return false;
            }
            return true;
        }

        @Override
        protected void onPreExecute() {
            sendProgressDialog.show();
            sendProgressDialog.setProgress(0);
        }

        @Override
        protected void onProgressUpdate(String... values) {
            sendProgressDialog.setProgress(sendProgressDialog.getProgress()+Integer.parseInt(values[0]));
            // Secondary progress always runs 20 ahead of the primary bar.
            sendProgressDialog.setSecondaryProgress(sendProgressDialog.getProgress()+20);
            sendProgressDialog.setMessage(values[1]);
        }

        @Override
        protected void onPostExecute(Boolean all_ok) {
            sendProgressDialog.dismiss();
            if(all_ok){
                NotifyUtil.showToast(activity,"La petición fue enviada al servidor.");
                final ProgressDialog dialogREAD = (ProgressDialog)createProgressDialogMailBeforeREAD();
                dialogREAD.show();
                // Waits TIME_WAITING seconds, adding 1 to the dialog per one-second tick. The
                // dialog's maximum equals that number of seconds, so it fills as time passes. Then
                // UpdateTask runs with the same credentials and request.
                CountDownTimer timer = new CountDownTimer(DefaultConfiguration.TIME_WAITING*1000,1000){
                    @Override
                    public void onTick(long millisUntilFinished) {
                        dialogREAD.incrementProgressBy(1);
                    }

                    @Override
                    public void onFinish() {
                        dialogREAD.dismiss();
                        UpdateTask updateTask = new UpdateTask(mEmail,mPassword,request);
                        updateTask.execute();
                    }
                };
                timer.start();
            }else {
                NotifyUtil.showAlertDialog(activity, "Error", this.error, NotifyUtil.ICON_ERROR);
            }
        }
    }
    /**
     * Non-cancelable waiting dialog. Its max is TIME_WAITING, so the countdown's per-second
     * increments fill it.
     */
    private Dialog createProgressDialogMailBeforeREAD(){
        ProgressDialog dialogREAD = new ProgressDialog(activity);
        dialogREAD.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialogREAD.setProgress(0);
        dialogREAD.setMax(DefaultConfiguration.TIME_WAITING);
        dialogREAD.setMessage("En espera para comprobar respuesta del servidor...");
        dialogREAD.setCancelable(false);
        return dialogREAD;
    }
    /**
     * Looks for the server's reply mail, decrypts and parses it, saves the cancel result to the
     * repository, and then updates the matching row.
     */
    private class UpdateTask extends AsyncTask<Void,String,Boolean>{
        private ProgressDialog updateProgressDialog;
        private String mEmail, mPassword, error, responseText;
        private CancelRechargeResponse response;
        private CancelRechargeRequest request;

        UpdateTask(String mEmail, String mPassword, CancelRechargeRequest request){
            this.mEmail = mEmail;
            this.mPassword = mPassword;
            this.request = request;
            updateProgressDialog = new ProgressDialog(activity);
            updateProgressDialog.setTitle("Actualizando estado");
            updateProgressDialog.setMessage("Por favor espere mientras se verifica la respuesta del servidor.");
            updateProgressDialog.setCancelable(false);
            updateProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            CypherTool cypherTool = new CypherPHP();
            // The subject here is built without the imei and is encrypted with CypherNet. It is
            // then used in connect to pick the reply messages, while the reply body is decrypted
            // with CypherPHP.
            String subject = request.getSubject();
            String key = activity.preferences.getString("encryption_key",null);
            subject = new CypherNet().encrypt(subject,key);
            boolean success = false;
            MailReader reader = null;
            try {
                reader = new MailReader(this.mEmail, this.mPassword);
                this.publishProgress("7", "Estableciendo conexión con servicio...");
                reader.connect(subject.trim());
                // No matching messages means no reply arrived within the wait, which is reported
                // as an error with success left false.
                if(reader.getMessages().length>0){
                    this.publishProgress("3","Procesando mensajes...");
                    responseText = cypherTool.decrypt(reader.getBody(),key);
                    JSONObject object = new JSONObject(responseText);
                    // A reply with have_errors set to true carries its own message, which becomes
                    // the error. The reader is disconnected before returning false.
                    if(object.has("have_errors")&&object.getBoolean("have_errors")){
                        this.error= object.getString("message");
                        reader.disconnect();
                        return false;
                    }
                    // Only a reply without errors is turned into a response and saved through the
                    // activity's repository. onPostExecute later reads its recharge.
                    response = new CancelRechargeResponse(object);
                    response.save(activity.repository);
                    success = true;
                }else{
                    error="No hay respuesta de su petición";
                }
                this.publishProgress("20",
                        "Desconectando..., por favor espere, la acción terminará en aproximadamente 60 Seg.");
                reader.disconnect();
            } catch (Exception e) {
                this.error = ErrorUtil.getMessage(e);
                // The error path uses disconnectAfterError instead of disconnect, and only when
                // the reader was created.
                if (reader != null) reader.disconnectAfterError();
            }
            return success;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            updateProgressDialog.setProgress(
                    updateProgressDialog.getProgress() + Integer.parseInt(values[0])
            );
            updateProgressDialog.setSecondaryProgress(updateProgressDialog.getProgress()+20);
            updateProgressDialog.setMessage(values[1]);
        }

        @Override
        protected void onPreExecute() {
            this.updateProgressDialog.show();
            this.updateProgressDialog.setCancelable(false);
            this.updateProgressDialog.setProgress(0);
        }

        @Override
        protected void onPostExecute(final Boolean all_ok) {
            this.updateProgressDialog.dismiss();
            if (all_ok) {
                NotifyUtil.showAlertDialog(
                        activity, "Correcto",
                        "La recarga fue cancelada con éxito",
                        NotifyUtil.ICON_SUCCESS);
                activity.updateStatesValues();
                // With a status filter other than "Canceled", the canceled recharge no longer
                // matches and is removed, using the same count and trailing-header handling as the
                // paid toggle. With no status filter, the row stays and takes the new status and
                // message from the response.
                if(checkedStatus!=null){
                    if(!checkedStatus.equals("Canceled")){
                        int position = request.getPosition();
                        count--;
                        if(count==0){
                            items.clear();
                            reportAdapter.notifyDataSetChanged();
                        }else{
                            items.remove(position);
                            reportAdapter.notifyItemRemoved(position);
                            if(position==items.size()){
                                if(items.get(position-1).getDate()!=null){
                                    items.remove(position-1);
                                    reportAdapter.notifyItemRemoved(position-1);
                                }
                            }
                        }
                        totalTextView.setText(getString(R.string.total,count));
                    }
                }else {
                    // Relies on the position captured at the long click still pointing at the same
                    // recharge.
                    Recharge recharge = items.get(request.getPosition()).getRecharge();
                    recharge.setStatus(response.getRecharge().getStatus());
                    recharge.setMessage(response.getRecharge().getMessage());
                    reportAdapter.notifyItemChanged(request.getPosition());
                }
            } else {
                NotifyUtil.showAlertDialog(activity,"Error",this.error,NotifyUtil.ICON_ERROR);
            }
        }

        @Override
        protected void onCancelled() {
            // The dialog is dismissed on cancel as well, because onPostExecute does not run for a
            // cancelled task.
            this.updateProgressDialog.dismiss();
        }
    }
    /**
     * Sends the same encrypted cancel request by HTTP POST and gets the server's answer in the
     * same exchange. It then updates the list exactly as UpdateTask does.
     */
    private class InternetAsyncTask extends AsyncTask<Void,String,Boolean>{
        private String mEmail = activity.preferences.getString("email", null), error, url, responseData;
        private CancelRechargeRequest request;
        private CancelRechargeResponse response;
        private ProgressDialog internetProgressDialog;

        InternetAsyncTask(String url, CancelRechargeRequest request){
            this.url = url;
            this.request = request;
        }
        @Override
        protected Boolean doInBackground(Void... params) {
            this.publishProgress("3", "Preparando información...");
            try {
                CypherTool cypherTool = new CypherPHP();
                String imei = activity.preferences.getString("imei",null);
                String key = activity.preferences.getString("encryption_key",null);
                publishProgress("3","Recolectando datos...");
                String subject = cypherTool.encrypt(request.getSubject(imei),key);
                String json = cypherTool.encrypt(request.getJsonString(),key);
                // The progress value passed here is ignored: onProgressUpdate in this task only
                // changes the spinner's message.
                publishProgress("7",getString(R.string.internet_sending_message));
                InternetConnection internetConnection = new InternetConnection(url, mEmail, key, subject, json);
                internetConnection.sendPost();
                // Only HTTP 200 is parsed. The reply is JSON whose body field holds the encrypted
                // result, which is decrypted and parsed again. Any other code is mapped to a
                // string resource by ErrorUtil.
                if(internetConnection.getResponseCode()==HttpURLConnection.HTTP_OK) {
                    responseData = internetConnection.getResponseData();
                    JSONObject jsonObject = new JSONObject(responseData);
                    String body = cypherTool.decrypt(jsonObject.getString("body"),key);
                    jsonObject = new JSONObject(body);
                    if(jsonObject.has("have_errors")&&jsonObject.getBoolean("have_errors")){
                        this.error= jsonObject.getString("message");
                        return false;
                    }
                    response = new CancelRechargeResponse(jsonObject);
                    response.save(activity.repository);
                }else{
                    this.error=getString(ErrorUtil.getInternetError(internetConnection.getResponseCode()));
                    return false;
                }
            } catch (Exception e) {
                // Every exception, including JSON or decryption errors, produces the same generic
                // sending-error message.
                this.error = getString(R.string.error_internet_sending);
                return false;
            }
            return true;
        }

        @Override
        protected void onPreExecute() {
            // The dialog is built here rather than in the constructor, and it shows a spinner
            // because this path has no step-by-step progress amounts.
            internetProgressDialog = new ProgressDialog(activity);
            internetProgressDialog.setTitle("Cancelando recarga");
            internetProgressDialog.setMessage("Por favor espere mientras se cancela la recarga");
            internetProgressDialog.setCancelable(false);
            internetProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            internetProgressDialog.show();
        }

        @Override
        protected void onProgressUpdate(String... values) {
            internetProgressDialog.setMessage(values[1]);
        }

        @Override
        protected void onPostExecute(Boolean all_ok) {
            internetProgressDialog.dismiss();
            if (all_ok) {
                NotifyUtil.showAlertDialog(
                        activity, "Correcto",
                        "La recarga fue cancelada con éxito",
                        NotifyUtil.ICON_SUCCESS);
                activity.updateStatesValues();
                // Same row handling as UpdateTask.onPostExecute: remove the row when a status
                // filter other than "Canceled" is active, otherwise refresh its status and message
                // in place.
                if(checkedStatus!=null){
                    if(!checkedStatus.equals("Canceled")){
                        int position = request.getPosition();
                        count--;
                        if(count==0){
                            items.clear();
                            reportAdapter.notifyDataSetChanged();
                        }else{
                            items.remove(position);
                            reportAdapter.notifyItemRemoved(position);
                            if(position==items.size()){
                                if(items.get(position-1).getDate()!=null){
                                    items.remove(position-1);
                                    reportAdapter.notifyItemRemoved(position-1);
                                }
                            }
                        }
                        totalTextView.setText(getString(R.string.total,count));
                    }
                }else {
                    Recharge recharge = items.get(request.getPosition()).getRecharge();
                    recharge.setStatus(response.getRecharge().getStatus());
                    recharge.setMessage(response.getRecharge().getMessage());
                    reportAdapter.notifyItemChanged(request.getPosition());
                }
            } else {
                NotifyUtil.showAlertDialog(activity, "Error", this.error, NotifyUtil.ICON_ERROR);
            }
        }
    }
}
