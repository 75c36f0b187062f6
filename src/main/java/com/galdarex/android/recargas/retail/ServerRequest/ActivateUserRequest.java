/*
 * Builds the request that activates or deactivates a user account, with the same payload shape as
 * the credit variant: the user's email under "user" and a word under "action". Only the subject
 * string differs, and onServerResponse does nothing.
 */
package com.galdarex.android.recargas.retail.ServerRequest;

import com.galdarex.android.recargas.retail.Entity.User;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivateUserRequest implements ServerRequest {
    private User user;
    private int action;

    public ActivateUserRequest(User user, int action) {
        this.user = user;
        this.action = action;
    }

    @Override
    public String getSubject() {
        return "activate_u";
    }

    @Override
    public String getJsonString() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("user", user.getEmail());
        // Action 0 becomes "activate" and every other int becomes "deactivate", so the stored
        // value is never range-checked.
        json.put("action", (action == 0 ? "activate" : "deactivate"));
        return json.toString();
    }

    @Override
    public void onServerResponse() { }

    @Override
    public String getSubject(String mIMEI) {
        // A null argument is still concatenated, giving "activate_u:null".
        return getSubject()+":"+mIMEI;
    }

    public int getAction() {
        return action;
    }
}
