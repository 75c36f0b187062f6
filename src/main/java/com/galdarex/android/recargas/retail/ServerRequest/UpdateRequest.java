/*
 * Builds a status-update request for a list of recharges. Unlike the other requests, getJsonString
 * returns a bare JSON array rather than an object, with one id and state pair per recharge. This
 * is the same shape used for "need_update" in the recharge request.
 */
package com.galdarex.android.recargas.retail.ServerRequest;

import com.galdarex.android.recargas.retail.Entity.Recharge;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateRequest implements ServerRequest {

    private List<Recharge> recharges;

    public UpdateRequest(List<Recharge> recharges) {
        this.recharges = recharges;
    }

    @Override
    public String getSubject() {
        return "update";
    }

    @Override
    public String getJsonString() throws JSONException {
        JSONArray array = new JSONArray();

        // An empty list serializes to "[]"; the list is held by reference, so its contents at call
        // time are what gets sent.
        for(Recharge recharge : recharges) {
            JSONObject obj = new JSONObject();
            obj.put("id", recharge.getId());
            obj.put("state", recharge.getStatus());

            array.put(obj);
        }

        return array.toString();
    }

    @Override
    public String getSubject(String mIMEI) {
        return getSubject()+":"+mIMEI;
    }

    @Override
    public void onServerResponse() { }
}
