package com.raldetix.mojif.bqlive.support.api;

import com.raldetix.mojif.bqlive.net.Http;
import com.raldetix.mojif.bqlive.support.api.callback.BQLGetGiftsCallback;

import org.json.JSONException;
import org.json.JSONObject;

final class GiftListResponseHandler implements Http.Callback {
    final BQLGetGiftsCallback callback;

    GiftListResponseHandler(BQLGetGiftsCallback callback) {
        this.callback = callback;
    }

    public void onSuccess(String response) {
        try {
            JSONObject json = new JSONObject(response);
            Exception exception;
            if (json.isNull("error_code") || json.getInt("error_code") != 0) {
                if (!json.isNull("error_code")) {
                    if (!json.isNull("message")) {
                        exception = new Exception("Getting gifts resulted in error code " + json.getInt("error_code") + ": " + json.getString("message"));
                        this.callback.onFailure(exception);
                        return;
                    }
                }
                exception = new Exception("Unknown error encountered when getting gifts.");
                this.callback.onFailure(exception);
            } else if (json.isNull("data_list")) {
                exception = new Exception("No gift data was returned from server.");
                this.callback.onFailure(exception);
            } else {
                this.callback.onSuccess(GiftListLoader.parseGifts(json.getJSONArray("data_list")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Exception exception = new Exception("Server returned informal json when getting gifts");
            this.callback.onFailure(exception);
        }
    }

    public void onFailure(String message) {
        Exception exception = new Exception("Accessing gift api failed. " + message);
        this.callback.onFailure(exception);
    }

}
