/*
 * Builds a request that sends only the user's email under "user", with subject "re_inscript". It
 * keeps no state beyond the User, and onServerResponse does nothing.
 */
package com.galdarex.android.recargas.retail.ServerRequest;

import com.galdarex.android.recargas.retail.Entity.User;

import org.json.JSONException;
import org.json.JSONObject;

public class ResendInscriptionRequest implements ServerRequest {
    private User user;

    public ResendInscriptionRequest(User user) {
        this.user = user;
    }

    @Override
    public String getSubject() {
        return "re_inscript";
    }

    @Override
    public String getJsonString() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("user", user.getEmail());
        // The email is read when getJsonString runs, so edits made to the User after construction
        // are included.
        return json.toString();
    }

    @Override
    public void onServerResponse() { }

    @Override
    public String getSubject(String mIMEI) {
        return getSubject()+":"+mIMEI;
    }
}
