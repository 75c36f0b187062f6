/*
 * Builds the request for a summary of a user's recharges between two dates, sent as day strings.
 * getJsonString formats both dates, and onServerResponse dismisses the RangePickerFragment stored
 * at construction.
 */
package com.galdarex.android.recargas.retail.ServerRequest;

import com.galdarex.android.recargas.retail.Entity.User;
import com.galdarex.android.recargas.retail.Fragment.DetailReport.RangePickerFragment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ResumeRechargesRequest implements ServerRequest {
    private User user;
    private Date startDate;
    private Date endDate;

    private RangePickerFragment fragment;

    public ResumeRechargesRequest(User user, Date startDate, Date endDate,
                                  RangePickerFragment fragment) {
        this.user = user;
        this.startDate = startDate;
        this.endDate = endDate;
        this.fragment = fragment;
    }

    @Override
    public String getSubject() {
        return "resume_r";
    }

    @Override
    public String getJsonString() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("user", user.getEmail());

        // A new formatter is made per call, so no SimpleDateFormat instance, which is not
        // thread-safe, is shared. Locale.ENGLISH keeps ASCII digits, and the device's default time
        // zone decides which day each Date falls on.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        // Only the day is sent, so any time of day in either Date is dropped, and the code does
        // not check that the start comes before the end.
        json.put("start_date", dateFormat.format(startDate));
        json.put("end_date", dateFormat.format(endDate));
        return json.toString();
    }

    @Override
    public String getSubject(String mIMEI) {
        return getSubject()+":"+mIMEI;
    }

    @Override
    public void onServerResponse() {
        fragment.dismiss();
    }
}
