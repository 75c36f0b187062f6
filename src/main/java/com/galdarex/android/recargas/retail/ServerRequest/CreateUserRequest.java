/*
 * Builds the request that creates a new user under a responsable. getJsonString puts the
 * responsable at the top level and nests the new user's fields in a "user" object.
 * onServerResponse then dismisses the AddUserFragment passed in, and getUser hands back the same
 * User instance.
 */
package com.galdarex.android.recargas.retail.ServerRequest;

import com.galdarex.android.recargas.retail.Entity.User;
import com.galdarex.android.recargas.retail.Fragment.User.AddUserFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateUserRequest implements ServerRequest {
    private User user;

    private AddUserFragment addUserFragment;

    public CreateUserRequest(User user, AddUserFragment addUserFragment) {
        this.user = user;
        this.addUserFragment = addUserFragment;
    }

    @Override
    public String getSubject() {
        return "create_u";
    }

    @Override
    public String getJsonString() throws JSONException {
        JSONObject json = new JSONObject();
        // This key sits at the top level, separate from the nested user object built below, so the
        // payload has exactly two keys.
        json.put("responsable", user.getResponsable());

        JSONObject jUser = new JSONObject();
        jUser.put("email", user.getEmail());
        jUser.put("name", user.getName());
        jUser.put("passw", user.getPassw());
        jUser.put("phone", user.getPhone());
        jUser.put("credit", user.getCredit());
        jUser.put("cost", user.getCost());
        // The inscription code is sent under the short key "code" rather than under its getter's
        // name.
        jUser.put("code", user.getInscriptionCode());

        json.put("user", jUser);
        return json.toString();
    }

    @Override
    public String getSubject(String mIMEI) {
        return getSubject()+":"+mIMEI;
    }

    @Override
    public void onServerResponse() {
        addUserFragment.dismiss();
    }

    public User getUser() {
        return user;
    }
}
