/*
 * Carries out one blocking HTTP exchange on the thread that calls run. It builds the query string,
 * lets the subclass's prepare set the method and headers, writes any body, and reports the
 * outcome. Only status 200 counts as success, and its body is passed to onSuccess. Any other
 * status or an IOException goes to onFailure, and with a null callback the outcome is dropped.
 */
package com.raldetix.mojif.bqlive.net;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class HttpTask extends ApiRequest implements Runnable {

    public HttpTask(String url, Map<String, String> params, byte[] body, Http.Callback callback) {
        super(url, params, body, callback);
    }

    public HttpTask(ApiRequest request) {
        super(request);
    }

    /**
     * Called after the connection opens but before the body is written or the response is read.
     * Request method and headers must be set here, because they cannot change once the request is
     * sent.
     */
    protected abstract void prepare(HttpURLConnection connection) throws IOException;

    @Override
    public void run() {
        try {
            // Keys and values are URL-encoded as UTF-8, and the key order comes from the map. A null
            // params map leaves the url as it is. Running the task twice would append the query
            // again, since url is overwritten.
            if (params != null) {
                List<String> kvList = new ArrayList<String>();
                for (String key : params.keySet()) {
                    kvList.add(URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(params.get(key), "UTF-8"));
                }
                url = url + "?" + TextUtils.join("&", kvList);
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            prepare(connection);
            if (body != null) {
                // The length comes from the byte array, so it matches exactly what is written
                // next.
                connection.setRequestProperty("Content-Length", String.valueOf(body.length));

                OutputStream os = connection.getOutputStream();
                os.write(body);
                os.close();
            }

            // Sends the request if it has not been sent yet, then blocks until the status line
            // arrives.
            int status = connection.getResponseCode();
            if (status == HttpURLConnection.HTTP_OK) {
                StringBuilder sb = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                try {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // readLine strips line breaks, so a response spread over several lines
                        // reaches onSuccess as one joined string.
                        sb.append(line);
                    }
                } finally {
                    reader.close();
                }
                if (callback != null) {
                    callback.onSuccess(sb.toString());
                }

            } else if (callback != null) {
                callback.onFailure("Post failed with error code " + status);
            }
        } catch (IOException e) {
            if (callback != null) {
                callback.onFailure(e.toString());
            }
        }
    }
}
