/*
 * Builds the request that restarts a user, sending the email and inscription code, and closes the
 * dialog given at construction when onServerResponse runs. Its payload matches the update-code
 * request; only the subject differs.
 */
package com.galdarex.android.recargas.retail.ServerRequest;

import android.content.DialogInterface;

import com.galdarex.android.recargas.retail.Entity.User;

import org.json.JSONException;
import org.json.JSONObject;

public class RestartUserRequest implements ServerRequest {
    private User user;

    private DialogInterface dialog;

    public RestartUserRequest(User user, DialogInterface dialog) {
        this.user = user;
        this.dialog = dialog;
    }

    @Override
    public String getSubject() {
        return "restart_u";
    }

    @Override
    public String getJsonString() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("user", user.getEmail());
        // The code is read from the User at serialization time, so it must be set on the User
        // before getJsonString is called.
        json.put("code", user.getInscriptionCode());
        return json.toString();
    }

    @Override
    public String getSubject(String mIMEI) {
        return getSubject()+":"+mIMEI;
    }

    @Override
    public void onServerResponse() {
        dialog.dismiss();
    }
}
