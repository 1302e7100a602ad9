/*
 * Runs every request as a Runnable on a shared cached thread pool, so calls return at once and
 * callbacks fire on pool threads. execute and executeGet use JsonTask, which keeps the default GET
 * method. executePost uses JsonPostTask, which switches to POST and enables writing a body. Both
 * tasks set a JSON content type.
 */
package com.raldetix.mojif.bqlive.net;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Http {

    /**
     * A cached pool starts a new thread when none is idle and reuses idle ones, so the number of
     * requests in flight has no fixed limit.
     */
    private static ExecutorService executor = Executors.newCachedThreadPool();

    public static void execute(ApiRequest request) {
        executor.execute(new JsonTask(request));
    }

    public static void executeGet(String url, Map<String, String> params, Callback callback) {
        executor.execute(new JsonTask(url, params, callback));
    }

    public static void executePost(ApiRequest request) {
        executor.execute(new JsonPostTask(request));
    }

    public static interface Callback {
        void onSuccess(String data);

        void onFailure(String msg);
    }

    private static class JsonTask extends HttpTask {
        public JsonTask(ApiRequest request) {
            super(request);
        }

        /**
         * Used for token fetches: no body, and params become the query string.
         */
        public JsonTask(String url, Map<String, String> params, Callback callback) {
            super(url, params, null, callback);
        }

        @Override
        protected void prepare(HttpURLConnection connection) throws IOException {
            connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        }
    }

    private static class JsonPostTask extends HttpTask {
        public JsonPostTask(ApiRequest request) {
            super(request);
        }

        @Override
        protected void prepare(HttpURLConnection connection) throws IOException {
            connection.setRequestMethod("POST");
            // Output must be enabled before HttpTask.run calls getOutputStream to write the body.
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        }
    }
}
