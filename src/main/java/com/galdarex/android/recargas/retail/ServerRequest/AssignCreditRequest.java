/*
 * Builds the request that assigns an amount of credit to a user, and closes the dialog it was
 * created with when onServerResponse runs. The amount can be changed through setCredit before
 * getJsonString is called, because serialization reads the field at that moment.
 */
package com.galdarex.android.recargas.retail.ServerRequest;

import android.content.DialogInterface;

import com.galdarex.android.recargas.retail.Entity.User;

import org.json.JSONException;
import org.json.JSONObject;

public class AssignCreditRequest implements ServerRequest {
    private User user;
    private double credit;

    private DialogInterface dialog;

    public AssignCreditRequest(User user, double credit, DialogInterface dialog) {
        this.user = user;
        this.credit = credit;
        this.dialog = dialog;
    }

    @Override
    public String getSubject() {
        return "assign_cr";
    }

    @Override
    public String getJsonString() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("user", user.getEmail());
        // JSONObject rejects NaN and infinite doubles with a JSONException, so such a credit makes
        // getJsonString throw.
        json.put("credit", credit);
        return json.toString();
    }

    @Override
    public String getSubject(String mIMEI) {
        return getSubject()+":"+mIMEI;
    }

    @Override
    public void onServerResponse() {
        // The dialog must be non-null here, because the constructor does not check it.
        dialog.dismiss();
    }

    public double getCredit() {
        return credit;
    }

    public void setCredit(double credit) {
        this.credit = credit;
    }
}
