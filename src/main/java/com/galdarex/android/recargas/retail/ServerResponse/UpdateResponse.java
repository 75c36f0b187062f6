/*
 * Parses the update reply: credit, six rates, an optional server URL and a list of recharge status
 * changes. save writes the scalar values into a caller-supplied editor and sends the recharges to
 * the repository. save never calls apply or commit, so the caller must commit the editor after it
 * returns.
 */
package com.galdarex.android.recargas.retail.ServerResponse;

import android.content.SharedPreferences;

import com.galdarex.android.recargas.retail.Entity.Recharge;
import com.galdarex.android.recargas.retail.Repository.RechargeRepository;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateResponse {

    private float credit;
    private float rate10, rate15, rate20, rate30, rate40, rate50;
    private String urlServer;

    private List<Recharge> recharges;

    public UpdateResponse(JSONObject response) throws JSONException {

        // Absent credit or rates become 0, and save still writes them, so a reply missing one of
        // these keys replaces the stored value with 0.
        credit = response.has("credit")? (float)response.getDouble("credit"): 0f;

        rate10 = response.has("rate_10")? (float)response.getDouble("rate_10"): 0f;
        rate15 = response.has("rate_15")? (float)response.getDouble("rate_15"): 0f;
        rate20 = response.has("rate_20")? (float)response.getDouble("rate_20"): 0f;
        rate30 = response.has("rate_30")? (float)response.getDouble("rate_30"): 0f;
        rate40 = response.has("rate_40")? (float)response.getDouble("rate_40"): 0f;
        rate50 = response.has("rate_50")? (float)response.getDouble("rate_50"): 0f;
        urlServer = response.has("url_server")? response.getString("url_server"): null;

        // The list is only created when the key is present. Otherwise the field stays null, and
        // that null is what save hands to updateRechargesFromServer.
        if (response.has("recharges")) {
            recharges = new ArrayList<>();

            //Get all responses of recharges made from the server
            JSONArray serverRecharges = response.getJSONArray("recharges");

            for (int i = 0; i < serverRecharges.length(); i++) {

                //Get an individual recharge
                JSONObject serverRecharge = serverRecharges.getJSONObject(i);
                Recharge recharge = new Recharge();
                // Each entry needs "id", "state" and "mensaje", the same fields
                // CancelRechargeResponse reads from its single recharge.
                recharge.setId(serverRecharge.getInt("id"));
                recharge.setStatus(serverRecharge.getString("state"));
                recharge.setMessage(serverRecharge.getString("mensaje"));

                recharges.add(recharge);
            }
        }

    }

    public void save(SharedPreferences.Editor editor, RechargeRepository repository) throws SQLException {
        editor.putFloat("credit", credit);
        editor.putFloat("rate_10", rate10);
        editor.putFloat("rate_15", rate15);
        editor.putFloat("rate_20", rate20);
        editor.putFloat("rate_30", rate30);
        editor.putFloat("rate_40", rate40);
        editor.putFloat("rate_50", rate50);

        // Unlike the rates, the URL is written only when the reply carried one, so a previously
        // stored URL survives a reply without "url_server".
        if (urlServer != null) {
            editor.putString("url_server", urlServer);
        }

        repository.updateRechargesFromServer(recharges);
    }
}
