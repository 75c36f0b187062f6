/*
 * Builds the request that searches for a phone number on a given day. getJsonString sends the day
 * as a yyyy-MM-dd string plus the phone as given. onServerResponse dismisses the
 * SearchPhoneFragment, and getPhone returns the searched number.
 */
package com.galdarex.android.recargas.retail.ServerRequest;

import com.galdarex.android.recargas.retail.Fragment.Main.SearchPhoneFragment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchPhoneRequest implements ServerRequest {

    private Date date;
    private String phone;

    private SearchPhoneFragment phoneFragment;

    public SearchPhoneRequest(Date date, String phone, SearchPhoneFragment phoneFragment) {
        this.date = date;
        this.phone = phone;
        this.phoneFragment = phoneFragment;
    }

    @Override
    public String getSubject() {
        return "search_f";
    }

    @Override
    public String getJsonString() throws JSONException {
        JSONObject json = new JSONObject();
        // The time part of the date is discarded and the day is taken in the device's default time
        // zone; a null date makes format throw.
        json.put("date", new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(date));
        // The phone string is sent unchanged, with no trimming or validation.
        json.put("phone", phone);

        return json.toString();
    }

    @Override
    public String getSubject(String mIMEI) {
        return getSubject()+":"+mIMEI;
    }

    @Override
    public void onServerResponse() {
        phoneFragment.dismiss();
    }

    public String getPhone() {
        return phone;
    }
}
