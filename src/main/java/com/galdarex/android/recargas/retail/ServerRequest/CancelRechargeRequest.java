/*
 * Builds the request that cancels one recharge, sending its id and number. The position given at
 * construction is never serialized: getPosition only returns it to the caller, and
 * onServerResponse does nothing.
 */
package com.galdarex.android.recargas.retail.ServerRequest;

import com.galdarex.android.recargas.retail.Entity.Recharge;

import org.json.JSONException;
import org.json.JSONObject;

public class CancelRechargeRequest implements ServerRequest {

    private Recharge recharge;
    private int position;

    public CancelRechargeRequest(Recharge re, int position) {
        this.recharge = re;
        this.position = position;
    }

    @Override
    public String getSubject() {
        return "cancel_r";
    }

    @Override
    public String getJsonString() throws JSONException {
        JSONObject json = new JSONObject();
        // Both values are read from the Recharge when getJsonString runs, not at construction, so
        // later changes to that object are what gets sent.
        json.put("recharge_id", recharge.getId());
        json.put("number", recharge.getNumber());
        return json.toString();
    }

    @Override
    public String getSubject(String mIMEI) {
        return getSubject()+":"+mIMEI;
    }

    public int getPosition() {
        return position;
    }

    @Override
    public void onServerResponse() { }
}
