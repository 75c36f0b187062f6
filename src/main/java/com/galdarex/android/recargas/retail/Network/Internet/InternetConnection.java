/*
 * Sends a signed, form-encoded POST to a server and keeps the outcome for later reading. Each
 * sendPost call makes a fresh token and signs it with HMAC-SHA256, using a key that StringUtil
 * derives from encryptionKey. It then URL-encodes token, sender, signature, subject and body as
 * form fields and writes them. Finally it records the status code and, on HTTP 200 only, the
 * response body. Callers construct the object with the base URL and message fields, call one
 * sendPost overload, and only then read getResponseCode and getResponseData.
 */
package com.galdarex.android.recargas.retail.Network.Internet;

import com.galdarex.android.recargas.retail.Configuration.DefaultConfiguration;
import com.galdarex.android.recargas.retail.Util.StringUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

public class InternetConnection {

    /**
     * Set by each sendPost before any body is read; stays 0 until the first call.
     */
    private int responseCode;
    /**
     * Written only on HTTP 200, so after a non-200 reply it is null on a new object, or the body
     * of an earlier successful call on a reused one.
     */
    private String responseData;

    private String url;
    private String sender;
    private String encryptionKey;
    private String subject;
    private String body;

    private final static String USER_AGENT = "Mozilla/5.0";

    public InternetConnection(String url, String sender, String encryptionKey,String subject,String body){
        this.url = url;
        this.sender = sender;
        this.encryptionKey = encryptionKey;
        this.subject = subject;
        this.body = body;
    }



    // HTTP POST request
    public void sendPost() throws IOException, InvalidKeyException, NoSuchAlgorithmException {
        // The endpoint path is fixed and appended to the base URL; the other overload takes the
        // path from the caller instead.
        URL obj = new URL(this.url+"/mail/listen/notificatios/apk");
        HttpURLConnection con = (HttpURLConnection) obj.openConnection();

        //add reuqest header
        con.setRequestMethod("POST");
        con.setRequestProperty("User-Agent", USER_AGENT);
        // This overload allows the configured connect timeout plus 10000 ms and sets no read
        // timeout.
        con.setConnectTimeout(DefaultConfiguration.CONNECTTIMEOUT + 10000);

        // A new token per call means each request carries a different token and signature pair.
        String token = StringUtil.generateUUID();
        String signature = StringUtil.hmacSHA256(StringUtil.getKeyForInternet(encryptionKey),token);

        String urlParameters = "token=" + URLEncoder.encode(token,"UTF-8")
                + "&sender=" + URLEncoder.encode(sender,"UTF-8")
                + "&signature=" + URLEncoder.encode(signature,"UTF-8")
                + "&subject=" + URLEncoder.encode(this.subject,"UTF-8")
                + "&body-plain=" + URLEncoder.encode(this.body,"UTF-8");

        // Send post request
        con.setDoOutput(true);
        OutputStream wr = con.getOutputStream();
        // URLEncoder output contains only ASCII characters, so the encoded form body is the same
        // bytes under any ASCII-compatible default charset.
        wr.write( urlParameters.getBytes() );
        wr.flush();
        wr.close();

        int responseCode = con.getResponseCode();
        this.responseCode = responseCode;

        if(responseCode == HttpURLConnection.HTTP_OK){

            BufferedReader in = new BufferedReader(
                    new InputStreamReader(con.getInputStream()));
            String inputLine;
            StringBuilder response = new StringBuilder();

            // readLine drops line terminators, so a body of "a\nb" is stored as "ab".
            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            in.close();

            this.responseData = response.toString();
        }
    }

    public void sendPost(String funcion) throws IOException, InvalidKeyException, NoSuchAlgorithmException {
        // funcion is appended as is, so it has to start with the path separator when url does not
        // end with one.
        URL obj = new URL(this.url+funcion);
        HttpURLConnection con = (HttpURLConnection) obj.openConnection();

        //add reuqest header
        con.setRequestMethod("POST");
        con.setRequestProperty("User-Agent", USER_AGENT);
        con.setConnectTimeout( DefaultConfiguration.CONNECTTIMEOUT );
        // Here both the connect and read timeouts come from configuration, unlike the fixed-path
        // overload.
        con.setReadTimeout( DefaultConfiguration.READINFOTIMEOUT );

        String token = StringUtil.generateUUID();
        String signature = StringUtil.hmacSHA256(StringUtil.getKeyForInternet(encryptionKey),token);

        String urlParameters = "token=" + URLEncoder.encode(token,"UTF-8")
                + "&sender=" + URLEncoder.encode(this.sender,"UTF-8")
                + "&signature=" + URLEncoder.encode(signature,"UTF-8")
                + "&subject=" + URLEncoder.encode(this.subject,"UTF-8")
                + "&body-plain=" + URLEncoder.encode(this.body,"UTF-8");

        // Send post request
        con.setDoOutput(true);
        OutputStream wr = con.getOutputStream();
        wr.write( urlParameters.getBytes() );
        wr.flush();
        wr.close();

        int responseCode = con.getResponseCode();
        this.responseCode = responseCode;

        if(responseCode == HttpURLConnection.HTTP_OK){

            BufferedReader in = new BufferedReader(
                    new InputStreamReader(con.getInputStream()));
            String inputLine;
            StringBuilder response = new StringBuilder();

            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            in.close();

            this.responseData = response.toString();
        }
    }

    public int getResponseCode(){
        return responseCode;
    }

    public String getResponseData(){ return responseData; }
}
