/*
 * Parses a server reply about a cancelled recharge into a Recharge entity and later passes it to
 * the repository. The constructor must run first, because save and getRecharge only use the entity
 * it builds.
 */
package com.galdarex.android.recargas.retail.ServerResponse;

import com.galdarex.android.recargas.retail.Entity.Recharge;
import com.galdarex.android.recargas.retail.Repository.RechargeRepository;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CancelRechargeResponse {

    private Recharge recharge;

    public CancelRechargeResponse(JSONObject response) throws JSONException {

        //Get the recharge associated with the server
        JSONObject serverRecharge = response.getJSONObject("recharge");

        // Only id, status and message are set. The reply must hold a nested "recharge" object with
        // "id", "state" and "mensaje", or the getters throw JSONException.
        recharge = new Recharge();
        recharge.setId(serverRecharge.getInt("id"));
        recharge.setStatus(serverRecharge.getString("state"));
        recharge.setMessage(serverRecharge.getString("mensaje"));
    }
    
    /**
     * The repository only offers a list update, so the single recharge is wrapped in a one-element
     * list.
     */
    public void save(RechargeRepository repository) throws SQLException {
        List<Recharge> recharges = new ArrayList<>();
        recharges.add(recharge);

        //Update the recharge status
        repository.updateRechargesFromServer(recharges);
    }

    public Recharge getRecharge() {
        return recharge;
    }
}
