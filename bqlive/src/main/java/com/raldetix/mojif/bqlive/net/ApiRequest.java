/*
 * Carries the url, query parameters, optional body and callback of one HTTP call. The copy
 * constructor shares the same params map and body array rather than cloning them, so a change made
 * through one object shows in the other.
 */
package com.raldetix.mojif.bqlive.net;

import java.util.Map;

public class ApiRequest {

    protected String url;
    protected Map<String, String> params;
    protected Http.Callback callback;
    protected byte[] body;

    public ApiRequest(ApiRequest request) {
        this.url = request.url;
        this.params = request.params;
        this.body = request.body;
        this.callback = request.callback;
    }

    public ApiRequest(String url, Map<String, String> params, byte[] body, Http.Callback callback) {
        this.url = url;
        this.params = params;
        this.callback = callback;
        this.body = body;
    }
}
