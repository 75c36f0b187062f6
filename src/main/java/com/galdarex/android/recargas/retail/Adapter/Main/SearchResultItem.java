/*
 * Turns one JSON search result into a fixed set of fields for SearchResultAdapter. The constructor
 * reads every key at once and fails if any is missing or has the wrong type. Timestamps must match
 * "yyyy-MM-dd HH:mm:ss" or a ParseException is thrown.
 */
package com.galdarex.android.recargas.retail.Adapter.Main;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchResultItem implements Serializable {

    private String name, phone, seller, message, state;
    private Date solicitedDate, processedDate;
    private int mount;

    public SearchResultItem(JSONObject searchResult) throws JSONException, ParseException {
        // 24-hour time with English month handling, so parsing does not depend on the device
        // locale.
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        this.name = searchResult.getString("name");
        this.phone = searchResult.getString("phone");
        this.seller = searchResult.getString("seller");
        this.solicitedDate = sdf.parse(searchResult.getString("solicited_date"));
        this.processedDate = sdf.parse(searchResult.getString("processed_date"));
        this.mount = searchResult.getInt("mount");
        this.state = searchResult.getString("state");
        // The message text is read from the key "mensaje".
        this.message = searchResult.getString("mensaje");
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    /**
     * Package-private getters like this one are read by SearchResultAdapter in the same package.
     */
    Date getSolicitedDate() {
        return solicitedDate;
    }

    Date getProcessedDate() {
        return processedDate;
    }

    public int getMount() {
        return mount;
    }

    String getState() {
        return state;
    }

    public String getMessage() {
        return message;
    }

    String getSeller() {
        return seller;
    }
}
