/*
 * Reads the registration reply into fields, then writes credit, key, rates and server URL into
 * SharedPreferences. Every key is optional in the JSON and falls back to 0 or null when absent.
 * countRecharge is parsed but only exposed through its getter; save does not store it.
 */
package com.galdarex.android.recargas.retail.ServerResponse;

import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class InscriptionResponse {

    private float credit;
    private String encryptionKey;
    private float rate10, rate15, rate20, rate30, rate40, rate50;
    private int countRecharge;
    private String urlServer;

    public InscriptionResponse(JSONObject response) throws JSONException {

        // Each has() check avoids the JSONException that getDouble or getString throws for a
        // missing key, so a partial reply still parses.
        credit = response.has("credit")? (float)response.getDouble("credit"): 0f;
        encryptionKey = response.has("text")? response.getString("text"): null;
        countRecharge = response.has("count_recharge")? response.getInt("count_recharge"): 0;
        rate10 = response.has("rate_10")? (float)response.getDouble("rate_10"): 0f;
        rate15 = response.has("rate_15")? (float)response.getDouble("rate_15"): 0f;
        rate20 = response.has("rate_20")? (float)response.getDouble("rate_20"): 0f;
        rate30 = response.has("rate_30")? (float)response.getDouble("rate_30"): 0f;
        rate40 = response.has("rate_40")? (float)response.getDouble("rate_40"): 0f;
        rate50 = response.has("rate_50")? (float)response.getDouble("rate_50"): 0f;
        urlServer = response.has("url_server")? response.getString("url_server"): null;
    }

    public void save(SharedPreferences.Editor editor) {
        editor.putFloat("credit", credit);
        // A key or URL absent from the reply is null here, and putString with null removes the
        // stored entry.
        editor.putString("encryption_key", encryptionKey);
        editor.putFloat("rate_10", rate10);
        editor.putFloat("rate_15", rate15);
        editor.putFloat("rate_20", rate20);
        editor.putFloat("rate_30", rate30);
        editor.putFloat("rate_40", rate40);
        editor.putFloat("rate_50", rate50);
        editor.putString("url_server", urlServer);

        // apply() makes the values visible to later reads of these preferences at once, but writes
        // them to disk asynchronously.
        editor.apply();
    }

    public int getCountRecharge() {
        return countRecharge;
    }
}
