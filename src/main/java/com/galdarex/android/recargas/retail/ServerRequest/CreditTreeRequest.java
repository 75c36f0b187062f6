/*
 * Builds a request carrying a user's email and a credit amount, with subject "cr_tree". Its
 * payload and dialog handling match the assign-credit request exactly, so only the subject tells
 * the two apart. setCredit can replace the amount before serialization, and onServerResponse
 * closes the stored dialog.
 */
package com.galdarex.android.recargas.retail.ServerRequest;

import android.content.DialogInterface;

import com.galdarex.android.recargas.retail.Entity.User;

import org.json.JSONException;
import org.json.JSONObject;

public class CreditTreeRequest implements ServerRequest {

    private User user;
    private double credit;

    private DialogInterface dialog;

    public CreditTreeRequest(User user, double credit, DialogInterface dialog) {
        this.user = user;
        this.credit = credit;
        this.dialog = dialog;
    }

    @Override
    public String getSubject() {
        return "cr_tree";
    }

    @Override
    public String getJsonString() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("user", user.getEmail());
        // A NaN or infinite credit makes JSONObject throw a JSONException here.
        json.put("credit", credit);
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

    public double getCredit() {
        return credit;
    }

    public void setCredit(double credit) {
        this.credit = credit;
    }
}
