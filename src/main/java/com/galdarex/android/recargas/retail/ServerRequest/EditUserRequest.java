/*
 * Builds the request that edits an existing user. The old email identifies the account and the
 * User carries the new values; getJsonString nests them in a "user" object. onServerResponse
 * dismisses the AddUserFragment, and getUser returns the edited User.
 */
package com.galdarex.android.recargas.retail.ServerRequest;

import com.galdarex.android.recargas.retail.Entity.User;
import com.galdarex.android.recargas.retail.Fragment.User.AddUserFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class EditUserRequest implements ServerRequest {
    private String currentEmail;
    private User user;

    private AddUserFragment addUserFragment;

    public EditUserRequest(String currentEmail, User user, AddUserFragment addUserFragment) {
        this.currentEmail = currentEmail;
        this.user = user;
        this.addUserFragment = addUserFragment;
    }

    @Override
    public String getSubject() {
        return "edit_u";
    }

    @Override
    public String getJsonString() throws JSONException {
        JSONObject json = new JSONObject();

        JSONObject jUser = new JSONObject();
        // The stored currentEmail names the account to change, while the User's own email goes
        // under "new_email", so both are sent even when they are equal.
        jUser.put("email", currentEmail);
        jUser.put("new_email", user.getEmail());
        jUser.put("name", user.getName());
        jUser.put("phone", user.getPhone());
        jUser.put("cost", user.getCost());

        // The password is included only when the User's flag asks for it, so an edit without that
        // flag leaves the key out entirely.
        if(user.isUpdatePassw()) {
            jUser.put("passw", user.getPassw());
        }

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
