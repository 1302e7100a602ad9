/*
 * Sends signed GET and POST calls to the gift API. get and post wrap each call in a TokenRequest
 * and pass it to authenticate. authenticate either signs the call with the cached access token or
 * first fetches a token using app or third-party credentials. In that case the TokenRequest is
 * also the callback of the token fetch: it stores the token and its expiry in ConfigStore, signs
 * itself and sends the real call through onTokenReady. reportUsages packs history items into one
 * JSON batch and posts it, then runs the caller's success or failure runnable depending on the
 * result.
 */
package com.raldetix.mojif.bqlive.net;

import android.os.Build;
import android.text.TextUtils;

import com.raldetix.mojif.bqlive.BQLive;
import com.raldetix.mojif.bqlive.Credentials;
import com.raldetix.mojif.bqlive.config.ConfigStore;
import com.raldetix.mojif.bqlive.history.HistoryItem;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GiftApi {

    /**
     * The base URL can be overridden by the "bqlive.api.base" system property. Every path is
     * appended to it directly, so it must end with a slash.
     */
    private static final String API_BASE = System.getProperty("bqlive.api.base", "https://gift-api.example/gift-api/");
    private static final String TOKEN_PREF_KEY = "access_token";
    private static final String TOKEN_EXPIRATION_PREF_KEY = "access_token_expiration_time";

    /**
     * A new token is fetched when none is cached, when the stored expiry has passed, or when the
     * app id is empty. The app id and secret pair is used before the third-party pair. If neither
     * pair is set, no request is made and no callback runs.
     */
    private static void authenticate(TokenRequest tokenRequest) {
        String accessToken = ConfigStore.getString(TOKEN_PREF_KEY);
        long expirationTime = ConfigStore.getLong(TOKEN_EXPIRATION_PREF_KEY);

        if (accessToken == null || System.currentTimeMillis() >= expirationTime
                || TextUtils.isEmpty(Credentials.getInstance().getAppId())) {

            Credentials credentials = Credentials.getInstance();
            if (!TextUtils.isEmpty(credentials.getAppId()) && !TextUtils.isEmpty(credentials.getAppSecret())) {
                Map<String, String> params = new HashMap<String, String>();
                params.put("op", "grant");
                params.put("appid", Credentials.getInstance().getAppId());
                params.put("secret", Credentials.getInstance().getAppSecret());
                // tokenRequest is both the pending call and the callback of the token fetch, so
                // its onSuccess handles the grant response.
                Http.executeGet(API_BASE + "token", params, tokenRequest);
            } else if (!TextUtils.isEmpty(credentials.getThirdPartyId()) && !TextUtils.isEmpty(credentials.getThirdPartySecret())){
                Map<String, String> params = new HashMap<String, String>();
                params.put("platform_id", Credentials.getInstance().getThirdPartyId());
                params.put("n_key", Credentials.getInstance().getThirdPartySecret());
                Http.executeGet(API_BASE + "token/platform", params, tokenRequest);
            }
        } else {
            // no need to renew access token
            try {
                // Signing has to come before onTokenReady, because the send reads the params map
                // that signRequest fills in.
                tokenRequest.signRequest(accessToken);
                tokenRequest.onTokenReady();
            } catch (NoSuchAlgorithmException e) {
                tokenRequest.onFailure("This device cannot perform md5 calculation. How did it survive until now?");
            }
        }
    }

    /**
     * The overridden onTokenReady chooses how the signed request is sent. Http.execute uses a task
     * that keeps the connection's default GET method.
     */
    public static void get(String path, Map<String, String> params, Http.Callback callback) {
        TokenRequest tokenRequest = new TokenRequest(API_BASE + path, params, null, callback) {
            @Override
            protected void onTokenReady() {
                Http.execute(this);
            }
        };
        authenticate(tokenRequest);
    }

    /**
     * Same flow as get, but onTokenReady sends through executePost, which switches to POST and
     * writes content as the body.
     */
    public static void post(String path, Map<String, String> params, byte[] content, Http.Callback callback) {
        TokenRequest tokenRequest = new TokenRequest(API_BASE + path, params, content, callback) {
            @Override
            protected void onTokenReady() {
                Http.executePost(this);
            }
        };
        authenticate(tokenRequest);
    }

    /**
     * A null or empty list runs onSuccess at once and makes no network call. Each item's param
     * must be a JSON object string. If one fails to parse, nothing is posted and onFailure runs
     * from the catch below. Success requires an error_code of exactly 0.
     */
    public static void reportUsages(List<HistoryItem> recordItems, final Runnable onSuccess, final Runnable onFailure) {
        if (recordItems == null || recordItems.size() == 0) {
            onSuccess.run();
            return;
        }

        try {
            JSONArray usages = new JSONArray();
            for (HistoryItem recordItem : recordItems) {
                JSONObject usage = new JSONObject(recordItem.getParam());
                usages.put(usage);
            }

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("usages", usages);

            // The body is the form {"usages":[...]}, encoded with the platform's default charset.
            post("callback/live/gift/usage", new HashMap<String, String>(), jsonObject.toString().getBytes(), new Http.Callback() {
                @Override
                public void onSuccess(String json) {
                    try {
                        JSONObject jsonObject = new JSONObject(json);
                        // A missing, null or non-zero error_code, or a body that is not JSON, all
                        // fall through to onFailure.
                        if (!jsonObject.isNull("error_code") && jsonObject.getInt("error_code") == 0) {
                            onSuccess.run();
                            return;
                        }
                    } catch (JSONException e) {
                    }
                    onFailure.run();
                }

                @Override
                public void onFailure(String msg) {
                    onFailure.run();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            onFailure.run();
        }
    }

    /**
     * Serves as the pending request and as the callback for its own token fetch. Subclasses
     * override onTokenReady to send themselves once params are signed.
     */
    public static class TokenRequest extends ApiRequest implements Http.Callback {

        public TokenRequest(String url, Map<String, String> params, byte[] body, Http.Callback callback) {
            super(url, params, body, callback);
        }

        /**
         * Does nothing by default, so a plain TokenRequest signs itself but never sends.
         */
        protected void onTokenReady(){}

        /**
         * Changes params in place, creating the map if it is null, so a map shared through the
         * ApiRequest copy constructor is signed too. Any old signature is removed before hashing,
         * so a second signing does not hash the previous signature. Values go into the hash raw,
         * while HttpTask URL-encodes them later.
         */
        private void signRequest(String accessToken) throws NoSuchAlgorithmException {
            if (params == null) {
                params = new HashMap<String, String>();
            }
            params.put("access_token", accessToken);
            params.put("timestamp", String.valueOf(System.currentTimeMillis()));
            params.put("device_no", Credentials.getInstance().getDeviceIdentity());
            params.put("os", Build.VERSION.RELEASE);
            params.put("app_id", Credentials.getInstance().getAppId());
            params.put("app_uid", "6");
            params.put("sdk_version", String.valueOf(BQLive.SDK_VERSION));
            params.put("provider", "who");
            params.remove("signature");

            // signature: upper-case MD5 of the url followed by the key-sorted parameters
            List<String> sortedKeys = new ArrayList<String>();
            sortedKeys.addAll(params.keySet());
            Collections.sort(sortedKeys);
            List<String> kvList = new ArrayList<String>();
            for (String key : sortedKeys) {
                kvList.add(key + "=" + params.get(key));
            }
            String signature = md5(url + TextUtils.join("&", kvList)).toUpperCase();

            params.put("signature", signature);
        }

        @Override
        public void onSuccess(final String data) {
            if (TextUtils.isEmpty(data)) {
                if (callback != null) {
                    callback.onFailure("Server returned nothing when requesting access token.");
                }
            } else {
                try {
                    JSONObject json = new JSONObject(data);
                    if (!json.isNull("error_code") && json.getInt("error_code") == 0) {
                        if (!json.isNull("data")) {
                            JSONObject tokenInfo = json.getJSONObject("data");
                            String accessToken = tokenInfo.getString("access_token");
                            // An app_id sent by the server replaces the stored one, so the next
                            // signature uses it.
                            if (!tokenInfo.isNull("app_id")) {
                                Credentials.getInstance().setAppId(tokenInfo.getString("app_id"));
                            }

                            // The lifetime is capped at 7 days (604800 s). Expiry is kept 2
                            // minutes early. For example, expires_in 3600 gives now + 3,480,000
                            // ms. The multiply is done in int, which holds 604800 × 1000.
                            int tokenExpirationSeconds = tokenInfo.getInt("expires_in");
                            if (tokenExpirationSeconds > 7 * 24 * 3600) {
                                tokenExpirationSeconds = 7 * 24 * 3600;
                            }
                            long currentTime = System.currentTimeMillis();
                            // 客户端存储会提早 2 分钟过期
                            long tokenExpirationTime =
                                    tokenExpirationSeconds * 1000 + currentTime - 2 * 60 * 1000;

                            ConfigStore.putString(TOKEN_PREF_KEY, accessToken);
                            ConfigStore.putLong(TOKEN_EXPIRATION_PREF_KEY, tokenExpirationTime);
                            // The token is stored before signing, so later calls reuse it through
                            // authenticate without fetching again.
                            signRequest(accessToken);
                            onTokenReady();
                            return;
                        }
                    }

                    // Reached when error_code is missing or non-zero, or when data is null.
                    if (callback != null) {
                        callback.onFailure("Server didn't grant an access token.");
                    }
                } catch (JSONException e) {
                    if (callback != null) {
                        callback.onFailure("Server did not return JSON when requesting access token.");
                    }
                } catch (NoSuchAlgorithmException e) {
                    if (callback != null) {
                        callback.onFailure("This device cannot perform md5 calculation. How did it survive until now?");
                    }
                }

            }
        }

        @Override
        public void onFailure(String msg) {
            if (callback != null) {
                callback.onFailure(msg);
            }
        }
    }

    /**
     * Converts each digest byte into two lowercase hex digits, keeping leading zeros, so the
     * 16-byte MD5 becomes 32 characters. The masks remove sign extension: the byte 0xAB (-85)
     * gives (0xA0 >> 4) = 10, written 'a', and 0x0B = 11, written 'b'. The text is encoded with
     * the platform's default charset.
     */
    private static String md5(String data) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        digest.reset();
        digest.update(data.getBytes());
        byte[] hash = digest.digest();
        int len = hash.length;
        StringBuilder sb = new StringBuilder(len << 1);
        for (int i = 0; i < len; i++) {
            sb.append(Character.forDigit((hash[i] & 0xf0) >> 4, 16));
            sb.append(Character.forDigit(hash[i] & 0x0f, 16));
        }
        return sb.toString();
    }
}
