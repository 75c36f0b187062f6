/*
 * Opens the app's SQLite database through ORMLite, with one table for Recharge and one for User.
 * Creation builds both tables, and any version change drops and rebuilds them, so stored rows do
 * not survive an upgrade. DAOs are made lazily and cached on the helper. The remaining methods
 * rewrite the recharge table's sqlite_sequence entry and delete recharges whose status is Created.
 */
package com.galdarex.android.recargas.retail.Database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galdarex.android.recargas.retail.Entity.Recharge;
import com.galdarex.android.recargas.retail.Entity.User;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    private static final String DATABASE_NAME = "multicuba.db";
    /**
     * Raising this number runs onUpgrade on the next open, which empties both tables.
     */
    private static final int DATABASE_VERSION = 15;
    private Dao<Recharge, Integer> rechargeDao;
    private Dao<User, String> userDao;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, Recharge.class);
            TableUtils.createTable(connectionSource, User.class);
        } catch (SQLException e) {

        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            // The true flag ignores errors, such as a table that does not exist, so the rebuild
            // still proceeds.
            TableUtils.dropTable(connectionSource, Recharge.class, true);
            TableUtils.dropTable(connectionSource, User.class, true);
            onCreate(database, connectionSource);
        } catch (SQLException e) {

        }
    }

    /**
     * Later calls reuse the cached DAO. removeCreatedRecharges reads rechargeDao directly right
     * after calling this getter, which fills the field.
     */
    public Dao<Recharge, Integer> getRechargeDao() throws SQLException {
        if (rechargeDao == null) {
            rechargeDao = getDao(Recharge.class);
        }
        return rechargeDao;
    }

    public Dao<User, String> getUserDao() throws SQLException {
        if (userDao == null) {
            userDao = getDao(User.class);
        }
        return userDao;
    }

    /**
     * Writes number as the recharge table's seq in sqlite_sequence. The row count decides which
     * statement runs: a new row is inserted when no row matches the table name, and the existing
     * one is updated otherwise.
     */
    public void updateSequence(int number) throws SQLException {
        String table = getRechargeDao().getTableName();
        Cursor cursor = getReadableDatabase().rawQuery("SELECT * FROM sqlite_sequence WHERE name = '" + table + "'", null);
        int count = cursor.getCount();
        cursor.close();

        if (count == 0) {
            getWritableDatabase().execSQL("INSERT INTO sqlite_sequence (name,seq) VALUES ('" + table + "'," + number + ")");
        } else {
            getWritableDatabase().execSQL("UPDATE sqlite_sequence SET seq = " + number + " WHERE name = '" + table + "'");
        }
    }

    public void removeCreatedRecharges() throws SQLException {
        DeleteBuilder<Recharge, Integer> deleteBuilder = getRechargeDao().deleteBuilder();
        deleteBuilder.where().eq("status", "Created");
        rechargeDao.delete(deleteBuilder.prepare());
    }
}
