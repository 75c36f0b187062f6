/*
 * Builds the request that activates or deactivates credit for one user, identified by email.
 * getJsonString turns the stored user and action into a two-key JSON object, getSubject names the
 * request, and onServerResponse does nothing.
 */
package com.galdarex.android.recargas.retail.ServerRequest;

import com.galdarex.android.recargas.retail.Entity.User;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivateCreditRequest implements ServerRequest {
    private User user;
    private int action;

    public ActivateCreditRequest(User user, int action) {
        this.user = user;
        this.action = action;
    }

    @Override
    public String getSubject() {
        return "activate_cr";
    }

    @Override
    public String getJsonString() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("user", user.getEmail());
        // Only 0 maps to "activate"; any other value, such as 1 or -3, sends "deactivate".
        json.put("action", (action == 0 ? "activate" : "deactivate"));
        return json.toString();
    }

    @Override
    public void onServerResponse() { }

    @Override
    public String getSubject(String mIMEI) {
        return getSubject()+":"+mIMEI;
    }

    public int getAction() {
        return action;
    }
}
