/*
 * Builds ORMLite queries, counts and updates over Recharge rows. The DatabaseHelper constructor
 * computes four preset date windows once: all recharges, last seven days, today and yesterday.
 * These stay fixed at their construction-time values; the Dao-only constructor computes none of
 * them. getWhere and getRangeString map navigation menu ids to those windows, or to the custom
 * window set by setRange, and the returned Where objects can be passed to changePayoutRecharges.
 * Other methods find a recent recharge for a number, list recharges still to sync with the server,
 * and apply the statuses the server returns.
 */
package com.galdarex.android.recargas.retail.Repository;

import com.galdarex.android.recargas.retail.Database.DatabaseHelper;
import com.galdarex.android.recargas.retail.Entity.Recharge;
import com.galdarex.android.recargas.retail.R;
import com.galdarex.android.recargas.retail.Util.DateUtil;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class RechargeRepository {

    private Dao<Recharge,Integer> rechargeDao;

    private Date todayStart;
    private Date todayEnd;

    private Date yesterdayStart;
    private Date yesterdayEnd;

    private Date sevenDaysStart;
    private Date sevenDaysEnd;

    private Date allStart;
    private Date allEnd;

    /**
     * Custom window: null until setRange runs, and read by rangeWhere, by the default branch of
     * getWhere and by the custom entry of getRangeString.
     */
    private Date startDate;
    private Date endDate;

    public RechargeRepository(DatabaseHelper dbHelper) throws SQLException {
        rechargeDao = dbHelper.getRechargeDao();

        // setRangeAll queries the database for the oldest recharge; the other three windows use
        // only the clock.
        setRangeAll();
        setRangeLastSevenDays();
        setRangeToday();
        setRangeYesterday();
    }

    public RechargeRepository(Dao<Recharge,Integer> dao){
        rechargeDao = dao;
    }

    /**
     * Both ends go through DateUtil.startDate and DateUtil.endDate, the same normalising applied
     * to every preset window.
     */
    public void setRange(Date startDate, Date endDate){
        this.startDate = DateUtil.startDate(startDate);
        this.endDate = DateUtil.endDate(endDate);
    }

    //RANGE ALL
    private void setRangeAll() throws SQLException {
        // Ascending date order makes queryForFirst return the oldest recharge.
        Recharge oldestRecharge = rechargeDao.queryBuilder().orderBy("date",true).queryForFirst();
        // An empty table, or an oldest row without a date, falls back to now, so the window then
        // covers only today.
        Date startDate = oldestRecharge != null && oldestRecharge.getDate() != null ? oldestRecharge.getDate():new Date();
        this.allStart = DateUtil.startDate(startDate);

        this.allEnd = DateUtil.endDate( new Date() );
    }
    //END RANGE ALL

    //RANGE LAST SEVEN DAYS
    private void setRangeLastSevenDays(){
        Calendar cal = Calendar.getInstance(); // creates calendar
        // The window starts on the date seven days back, e.g. the 8th when today is the 15th, and
        // runs through today.
        cal.add(Calendar.DAY_OF_MONTH, -7);
        this.sevenDaysStart = DateUtil.startDate(cal.getTime());
        this.sevenDaysEnd = DateUtil.endDate( new Date() );
    }
    //END RANGE LAST DAYS

    //RANGE TODAY
    private void setRangeToday(){
        this.todayStart = DateUtil.startDate(new Date());
        this.todayEnd = DateUtil.endDate( new Date() );
    }
    //END RANGE TODAY

    //RANGE YESTERDAY
    private void setRangeYesterday(){
        Calendar cal = Calendar.getInstance(); // creates calendar
        // Both ends come from the same day-before date, so the window spans that single day.
        cal.add(Calendar.DAY_OF_MONTH, -1);
        this.yesterdayStart = DateUtil.startDate(cal.getTime());
        this.yesterdayEnd = DateUtil.endDate(cal.getTime());
    }
    //END RANGE YESTERDAY

    public void changeStatesTo(String state,List<Recharge> recharges) throws SQLException {
        // One timestamp is shared by every recharge in the batch.
        Date date = new Date();
        for(Recharge r:recharges){
            r.setStatus(state);
            // Overwriting the date moves each recharge into today's window for later date-based
            // queries.
            r.setDate(date);
            // Rows are written one at a time; if one update throws, the rows before it stay
            // updated.
            this.rechargeDao.update(r);
        }
    }

    /**
     * Returns the newest recharge for this exact number dated within the past 60 minutes whose
     * status is neither Created nor Unsent, or null if there is none.
     */
    public Recharge rechargeInLastOneHour(int phone) throws SQLException {

        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.HOUR_OF_DAY, -1);

        Date lastOneHour = cal.getTime();

        QueryBuilder<Recharge,Integer> builder = rechargeDao.queryBuilder();

        // Descending date order makes queryForFirst pick the most recent match.
        builder.orderBy("date",false)
                .where()
                .between("date",lastOneHour,new Date()) //Last one hour
                .and().ne("status","Created") // Not Created recharges
                .and().ne("status","Unsent") // Not Unsent recharges
                .and().eq("number", phone); //Just the specified phone

        return this.rechargeDao.queryForFirst(builder.prepare());
    }

    /**
     * Works like rechargeInLastOneHour but matches any number containing cuenta; a % or _ inside
     * cuenta acts as a LIKE wildcard.
     */
    public Recharge rechargeNautaInLastOneHour(String cuenta) throws SQLException {

        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.HOUR_OF_DAY, -1);

        Date lastOneHour = cal.getTime();

        QueryBuilder<Recharge,Integer> builder = rechargeDao.queryBuilder();

        builder.orderBy("date",false)
                .where()
                .between("date",lastOneHour,new Date()) //Last one hour
                .and().ne("status","Created") // Not Created recharges
                .and().ne("status","Unsent") // Not Unsent recharges
                .and().like("number", "%"+cuenta+"%"); //Just the specified account

        return this.rechargeDao.queryForFirst(builder.prepare());
    }

    public Recharge rechargeInLastFiveDays(int phone) throws SQLException {

        Calendar cal = Calendar.getInstance();
        // Goes back six days to the current time of day, not to the start of that day; at 14:00,
        // for example, the window starts at 14:00 six days earlier.
        cal.add(Calendar.DAY_OF_MONTH, -6);

        Date lastOneHour = cal.getTime();

        QueryBuilder<Recharge,Integer> builder = rechargeDao.queryBuilder();

        builder.orderBy("date",false)
                .where()
                .between("date",lastOneHour,new Date()) //Last six days
                .and().ne("status","Created") // Not Created recharges
                .and().ne("status","Unsent") // Not Unsent recharges
                .and().eq("number", phone); //Just the specified phone

        return this.rechargeDao.queryForFirst(builder.prepare());
    }

    /**
     * Applies the six-day lookback with the same containing-cuenta match as
     * rechargeNautaInLastOneHour.
     */
    public Recharge rechargeNautaInLastFiveDays(String cuenta) throws SQLException {

        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, -6);

        Date lastOneHour = cal.getTime();

        QueryBuilder<Recharge,Integer> builder = rechargeDao.queryBuilder();

        builder.orderBy("date",false)
                .where()
                .between("date",lastOneHour,new Date()) //Last six days
                .and().ne("status","Created") // Not Created recharges
                .and().ne("status","Unsent") // Not Unsent recharges
                .and().like("number", "%"+cuenta+"%"); //Just the specified account

        return this.rechargeDao.queryForFirst(builder.prepare());
    }

    /**
     * The filter is applied with LIKE '%filter%' to both name and number, inside the clause before
     * it: (date range) AND (name OR number).
     */
    private void addAndFilter(Where<Recharge,Integer> where, String filter) throws SQLException {
        where.and(where, where.or(where.like("name", "%"+filter+"%" ), where.like("number", "%"+filter+"%")));
    }

    /**
     * These private date-ordered builders are used only by the count methods, where the ordering
     * does not change the result.
     */
    private QueryBuilder<Recharge,Integer> allQuery(String filter) throws SQLException {
        QueryBuilder<Recharge,Integer> builder = rechargeDao.queryBuilder();
        builder.setWhere(allWhere(filter));
        builder.orderBy("date",false);
        return builder;
    }

    public Where<Recharge,Integer> allWhere(String filter) throws SQLException {

        Where<Recharge,Integer> where = rechargeDao.queryBuilder()
                .where()
                .between("date",this.allStart,this.allEnd);

        // A null or empty filter leaves only the date condition.
        if(filter != null && !filter.isEmpty() ) addAndFilter(where,filter);

        return where;
    }

    public long countAll(String filter) throws SQLException {
        return allQuery(filter).countOf();
    }

    private QueryBuilder<Recharge,Integer> lastSevenDaysQuery(String filter) throws SQLException {
        QueryBuilder<Recharge,Integer> builder = rechargeDao.queryBuilder();
        builder.setWhere( lastSevenDaysWhere(filter) );
        builder.orderBy("date",false);
        return builder;
    }

    public Where<Recharge,Integer> lastSevenDaysWhere(String filter) throws SQLException {
        Where<Recharge,Integer> where = rechargeDao.queryBuilder()
                .where()
                .between("date",this.sevenDaysStart,this.sevenDaysEnd);

        if(filter != null && !filter.isEmpty() ) addAndFilter(where,filter);

        return where;
    }

    public long countAllLastSevenDays(String filter) throws SQLException {
        return lastSevenDaysQuery(filter).countOf();
    }

    private QueryBuilder<Recharge,Integer> todayQuery(String filter) throws SQLException {
        QueryBuilder<Recharge,Integer> builder = rechargeDao.queryBuilder();
        builder.setWhere(todayWhere(filter));
        builder.orderBy("date",false);
        return builder;
    }

    public Where<Recharge,Integer> todayWhere(String filter) throws SQLException {

        Where<Recharge,Integer> where = rechargeDao.queryBuilder()
                .where()
                .between("date",this.todayStart,this.todayEnd);

        if(filter != null && !filter.isEmpty() ) addAndFilter(where,filter);

        return where;
    }

    public long countAllToday(String filter) throws SQLException {
        return todayQuery(filter).countOf();
    }

    private QueryBuilder<Recharge,Integer> yesterdayQuery(String filter) throws SQLException {
        QueryBuilder<Recharge,Integer> builder = rechargeDao.queryBuilder();
        builder.setWhere(yesterdayWhere(filter));
        builder.orderBy("date",false);
        return builder;
    }

    public Where<Recharge,Integer> yesterdayWhere(String filter) throws SQLException {

        Where<Recharge,Integer> where = rechargeDao.queryBuilder()
                .where()
                .between("date",this.yesterdayStart,this.yesterdayEnd);

        if(filter != null && !filter.isEmpty() ) addAndFilter(where,filter);

        return where;
    }

    public long countAllYesterday(String filter) throws SQLException {
        return yesterdayQuery(filter).countOf();
    }

    public Where<Recharge,Integer> rangeWhere(String filter) throws SQLException {

        Where<Recharge,Integer> where = rechargeDao.queryBuilder()
                .where()
                .between("date",this.startDate,this.endDate);

        if(filter != null && !filter.isEmpty() ) addAndFilter(where,filter);

        return where;
    }

    /**
     * Unknown ids return null; yesterday and today show a label with one date, while the other
     * windows show a formatted start-to-end range.
     */
    public String getRangeString(int id){

        switch (id){

            case R.id.nav_custom_range:
                return DateUtil.formatRange(this.startDate,this.endDate );
            case R.id.nav_all:
                return DateUtil.formatRange(this.allStart,this.allEnd);
            case R.id.nav_last_seven_days:
                return DateUtil.formatRange(this.sevenDaysStart,this.sevenDaysEnd);
            case R.id.nav_yesterday:
                return "Ayer, " + DateUtil.format(this.yesterdayStart);
            case R.id.nav_today:
                return "Hoy, " + DateUtil.format(this.todayStart);
        }

        return null;

    }

    public Where<Recharge,Integer> getWhere(int id, String filter) throws SQLException {

        switch (id){

            case R.id.nav_all:
                return allWhere(filter);
            case R.id.nav_last_seven_days:
                return lastSevenDaysWhere(filter);
            case R.id.nav_yesterday:
                return yesterdayWhere(filter);
            case R.id.nav_today:
                return todayWhere(filter);
            // Any id other than the four presets, nav_custom_range included, uses the custom
            // window from setRange.
            default:
                return rangeWhere(filter);
        }

    }

    /* List of recharges to be updated with the server */
    public List<Recharge> getRechargesForUpdate() throws SQLException {
        // Returns every recharge not yet Completed, whatever its date.
        QueryBuilder<Recharge,Integer> builder = rechargeDao.queryBuilder();
        builder.where().ne("status","Completed");
        return rechargeDao.query(builder.prepare());
    }

    /* List of recharges to be updated with the server */
    public List<Recharge> getRechargesForUpdate(int days) throws SQLException {

        Calendar cal = Calendar.getInstance();
        // days is added to today, so callers pass a negative count for a past window: -3 selects
        // from DateUtil.startDate of three days back up to now. A positive count puts the start
        // after now, and BETWEEN then matches nothing.
        cal.add(Calendar.DAY_OF_MONTH, days);

        Date startDate  = DateUtil.startDate(cal.getTime());

        QueryBuilder<Recharge,Integer> builder = rechargeDao.queryBuilder();
        builder.where()
                    .between("date",startDate,new Date())
                    .and().ne("status","Completed");
        return rechargeDao.query(builder.prepare());
    }

    /***
     *
     * @param rechargesFromServer
     * This receive a list of the RECHARGES obtained from the server.
     * @throws SQLException
     */
    public void updateRechargesFromServer(List<Recharge> rechargesFromServer) throws SQLException {
        for(Recharge r:rechargesFromServer){
            // Rows are matched by id; recharges from the server with no local row are skipped.
            Recharge stored = rechargeDao.queryForId(r.getId());
            if(stored != null){
                // Only status and message are copied; the stored date, number and paid flag keep
                // their values.
                stored.setStatus(r.getStatus());
                stored.setMessage(r.getMessage());
                rechargeDao.update(stored);
            }
        }
    }

    public List<Recharge> getRechargesForIds(int[] ids) throws SQLException {
        // The IN clause needs the ids as separate values, not as one array argument
        List<Integer> idList = new ArrayList<>();
        for(int id:ids){
            idList.add(id);
        }
        QueryBuilder<Recharge,Integer> builder = rechargeDao.queryBuilder();
        builder.where().in("id",idList);
        // Results come back in ascending id order, not in the order of the ids array; ids with no
        // row are simply absent.
        builder.orderBy("id",true);
        return rechargeDao.query(builder.prepare());
    }

    /**
     * Sets the paid column on every row the given Where matches, in a single UPDATE statement.
     */
    public void changePayoutRecharges( Where<Recharge,Integer> where, boolean value) throws SQLException {
        UpdateBuilder<Recharge,Integer> update = rechargeDao.updateBuilder();
        update.updateColumnValue("paid",value);
        update.setWhere(where);
        update.update();
    }

}
