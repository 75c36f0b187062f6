/*
 * Bundles a list of recharges with a Configuration as one backup and converts it to and from a
 * JSON object with "configuration" and "recharges" fields. Reading builds one Recharge from each
 * array element in order, and writing emits the recharges in list order.
 */
package com.galdarex.android.recargas.retail.Backup;

import com.galdarex.android.recargas.retail.Entity.Recharge;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SavedData {

    private List<Recharge> recharges;
    private Configuration configuration;

    /**
     * Keeps the given list object itself, so later changes to that list show up in toJSON.
     */
    public SavedData(List<Recharge> recharges, Configuration configuration) {
        this.recharges = recharges;
        this.configuration = configuration;
    }

    SavedData(JSONObject jsonObject) throws JSONException {
        configuration = new Configuration(jsonObject.getJSONObject("configuration"));
        recharges = new ArrayList<>();

        // Both fields are required, so a missing one throws JSONException, while an empty array
        // gives an empty list.
        int N = jsonObject.getJSONArray("recharges").length();
        JSONArray jsonArray = jsonObject.getJSONArray("recharges");

        for (int i = 0; i < N; i++)
            recharges.add(new Recharge(jsonArray.getJSONObject(i)));
    }

    public List<Recharge> getRecharges() {
        return recharges;
    }

    public void setRecharges(List<Recharge> recharges) {
        this.recharges = recharges;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public void setConfiguration(Configuration configuration) {
        this.configuration = configuration;
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject jsonObject = new JSONObject();

        // configuration must be set here, or calling toJSON on it throws NullPointerException.
        jsonObject.put("configuration", configuration.toJSON());

        JSONArray rechargeJSONArray = new JSONArray();
        for (Recharge recharge : recharges) {
            rechargeJSONArray.put(recharge.toJSON());
        }

        jsonObject.put("recharges", rechargeJSONArray);

        return jsonObject;
    }
}
