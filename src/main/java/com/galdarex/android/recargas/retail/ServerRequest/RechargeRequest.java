/*
 * Builds the request that submits a batch of recharges for one user and can also carry status
 * updates for other recharges. Each recharge becomes an object in the "recharges" array, and any
 * updates go in a "need_update" array of id and state pairs. Both lists are kept by reference, so
 * their contents at the moment getJsonString runs are what gets sent.
 */
package com.galdarex.android.recargas.retail.ServerRequest;

import com.galdarex.android.recargas.retail.Entity.Recharge;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RechargeRequest implements ServerRequest {

    private String username;
    private List<Recharge> recharges;
    /**
     * This list is never null when built by the two-argument constructor, which supplies an empty
     * list.
     */
    private List<Recharge> rechargesToUpdated;

    public RechargeRequest(String username, List<Recharge> recharges) {
        this.username = username;
        this.recharges = recharges;

        this.rechargesToUpdated = new ArrayList<>();
    }

    /**
     * rechargesToUpdated must not be null, because getJsonString calls isEmpty on it.
     */
    public RechargeRequest(String username, List<Recharge> recharges, List<Recharge> rechargesToUpdated) {
        this.username = username;
        this.recharges = recharges;
        this.rechargesToUpdated = rechargesToUpdated;
    }

    @Override
    public String getSubject() {
        return "recharge";
    }

    @Override
    public String getJsonString() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("user", username);

        JSONArray array = new JSONArray();
        // An empty recharges list still yields "recharges": [], so that key is always present.
        for(Recharge recharge : recharges) {
            JSONObject child = new JSONObject();

            // The amount comes from getMount and the client from getName, so the key names differ
            // from the getter names.
            child.put("amount", recharge.getMount());
            child.put("client", recharge.getName());
            child.put("id", recharge.getId());
            child.put("number", recharge.getNumber());

            array.put(child);
        }
        json.put("recharges", array);

        // With no updates, the "need_update" key is left out rather than sent as an empty array.
        if(!rechargesToUpdated.isEmpty()) {
            JSONArray updateArray = new JSONArray();
            for (Recharge rechargeUpdate : rechargesToUpdated) {
                JSONObject child = new JSONObject();

                child.put("id", rechargeUpdate.getId());
                child.put("state", rechargeUpdate.getStatus());

                updateArray.put(child);
            }
            json.put("need_update", updateArray);
        }

        return json.toString();
    }

    @Override
    public String getSubject(String mIMEI) {
        return getSubject()+":"+mIMEI;
    }

    @Override
    public void onServerResponse() { }
}
