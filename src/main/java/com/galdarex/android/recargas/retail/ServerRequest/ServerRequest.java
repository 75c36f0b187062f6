/*
 * Sets the contract every request type implements: subject, JSON payload, subject with suffix, and
 * response hook.
 */
package com.galdarex.android.recargas.retail.ServerRequest;

import org.json.JSONException;

public interface ServerRequest {
    String getSubject();
    String getJsonString() throws JSONException;
    String getSubject(String mIMEI);
    void onServerResponse();
}
