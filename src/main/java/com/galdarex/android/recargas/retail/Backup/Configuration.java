/*
 * Holds three settings for backup and restore: the minimum credit and the default amount as
 * strings, and the default paid flag. toJSON and the JSONObject constructor use the same three key
 * names, and save copies the values into a SharedPreferences editor under the keys the app reads.
 */
package com.galdarex.android.recargas.retail.Backup;

import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class Configuration {

    private String minCreditTree;
    private String defaultMount;
    private boolean defaultPaid;

    public Configuration(String minCreditTree, String defaultMount, boolean defaultPaid) {
        this.minCreditTree = minCreditTree;
        this.defaultMount = defaultMount;
        this.defaultPaid = defaultPaid;
    }

    public Configuration(JSONObject jsonObject) throws JSONException {
        // A missing key or a wrong type throws JSONException, so a backup must contain all three
        // keys to be read.
        minCreditTree = jsonObject.getString("minCreditTree");
        defaultMount = jsonObject.getString("defaultMount");
        defaultPaid = jsonObject.getBoolean("defaultPaid");
    }

    JSONObject toJSON() throws JSONException {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("minCreditTree", minCreditTree);
        jsonObject.put("defaultMount", defaultMount);
        jsonObject.put("defaultPaid", defaultPaid);

        return jsonObject;
    }

    /**
     * Puts the saved settings back under the keys the app reads.
     */
    public void save(SharedPreferences.Editor editor) {
        // The preference keys differ from the JSON keys; save only stages the values, and the
        // caller must apply or commit the editor.
        editor.putString("user_min_credit", minCreditTree);
        editor.putString("default_mount", defaultMount);
        editor.putBoolean("payout", defaultPaid);
    }
}
