/*
 * Reads the users assigned to a responsable, and applies recharge summaries sent by the server to
 * users already stored locally.
 */
package com.galdarex.android.recargas.retail.Repository;

import com.galdarex.android.recargas.retail.Entity.User;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

public class UserRepository {

    private Dao<User,String> userDao;

    public UserRepository(Dao<User,String> userDao){
        this.userDao = userDao;
    }

    public List<User> getUsersByResponsable(String responsable) throws SQLException {
        QueryBuilder<User,String> builder = userDao.queryBuilder();
        // COLLATE NOCASE sorts names ignoring ASCII letter case, so "ana" and "Ana" sort together.
        builder.orderByRaw("name COLLATE NOCASE").where().eq("responsable",responsable);
        return builder.query();
    }

    public void updateUserRechargesResumeFromServer(List<User> usuarios) throws SQLException {
        for(User r:usuarios){
            // Users are keyed by email; users not stored locally are skipped, and only the
            // recharge summary is copied onto stored ones.
            User stored = userDao.queryForId(r.getEmail());
            if(stored != null){
                stored.setRechargeResume(r.getRechargeResume());
                userDao.update(stored);
            }
        }
    }
}
