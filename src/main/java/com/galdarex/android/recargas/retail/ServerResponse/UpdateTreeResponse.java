package com.galdarex.android.recargas.retail.ServerResponse;

import com.galdarex.android.recargas.retail.Entity.User;
import com.j256.ormlite.dao.Dao;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The user tree: the sender and every user below it. The sender's responsable is JSON null, kept
 * as the text "null" that UserActivity looks for as the root.
 */
public class UpdateTreeResponse {

    private List<User> users = new ArrayList<>();

    public UpdateTreeResponse(JSONObject response) throws JSONException {
        JSONArray serverUsers = response.getJSONArray("users");

        for (int i = 0; i < serverUsers.length(); i++) {
            JSONObject serverUser = serverUsers.getJSONObject(i);
            User user = new User();
            user.setEmail(serverUser.getString("mail"));
            user.setName(serverUser.getString("name"));
            user.setCredit((float) serverUser.getDouble("credit"));
            user.setCost(serverUser.getString("cost"));
            user.setPhone(serverUser.getString("phone"));
            user.setEnabled(serverUser.getBoolean("enabled"));
            user.setResponsable(serverUser.getString("responsable"));
            users.add(user);
        }
    }

    public void save(Dao<User, String> userDao) throws SQLException {
        for (User user : users) {
            userDao.createOrUpdate(user);
        }
    }
}
