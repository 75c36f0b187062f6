/*
 * Turns the "hijos" array of a server reply into User entities that carry only an email and a
 * recharge summary. save then passes them to the user repository in one call.
 */
package com.galdarex.android.recargas.retail.ServerResponse;

import com.galdarex.android.recargas.retail.Entity.User;
import com.galdarex.android.recargas.retail.Repository.UserRepository;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RechargeResumeResponse {

    private List<User> users;

    public RechargeResumeResponse(JSONObject response) throws JSONException {
        users = new ArrayList<>();

        // Without "hijos" the list stays empty rather than null, so save passes an empty list.
        if (response.has("hijos")) {
            JSONArray serverUsers = response.getJSONArray("hijos");

            for (int i = 0; i < serverUsers.length(); i++) {
                JSONObject serverUser = serverUsers.getJSONObject(i);
                User user = new User();
                // Every entry must hold "mail" and "resumen". One missing key throws JSONException
                // and aborts the whole parse.
                user.setEmail(serverUser.getString("mail"));
                user.setRechargeResume(serverUser.getString("resumen"));
                users.add(user);
            }
        }
    }

    public void save(UserRepository repository) throws SQLException {
        repository.updateUserRechargesResumeFromServer(users);
    }
}
