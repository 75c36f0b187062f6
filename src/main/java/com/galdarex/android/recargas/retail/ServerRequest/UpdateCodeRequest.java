/*
 * Builds the request that updates a user's inscription code, sending the email and the code read
 * from the User, and dismisses the dialog passed in when onServerResponse runs. Its payload is
 * identical to the restart request's; only the subject tells them apart.
 */
package com.galdarex.android.recargas.retail.ServerRequest;

import android.content.DialogInterface;

import com.galdarex.android.recargas.retail.Entity.User;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateCodeRequest implements ServerRequest {
    private User user;

    private DialogInterface dialog;

    public UpdateCodeRequest(User user, DialogInterface dialog) {
        this.user = user;
        this.dialog = dialog;
    }

    @Override
    public String getSubject() {
        return "update_c";
    }

    @Override
    public String getJsonString() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("user", user.getEmail());
        json.put("code", user.getInscriptionCode());
        return json.toString();
    }

    @Override
    public String getSubject(String mIMEI) {
        return getSubject()+":"+mIMEI;
    }

    @Override
    public void onServerResponse() {
        // Calls dismiss on whatever dialog was stored, with no null check.
        dialog.dismiss();
    }
}
