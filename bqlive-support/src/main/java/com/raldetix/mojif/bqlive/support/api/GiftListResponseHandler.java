/*
 * Turns the raw text from the gift API into a callback result: a reply with error_code 0 and a
 * data_list array is parsed by GiftListLoader.parseGifts and passed to onSuccess, and every other
 * outcome becomes onFailure with an Exception describing it.
 */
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
            // A missing or null error_code counts as an error, as does any nonzero value.
            if (json.isNull("error_code") || json.getInt("error_code") != 0) {
                if (!json.isNull("error_code") && !json.isNull("message")) {
                    // The server's code and message are quoted only when both are present, so code
                    // 5 with message "bad" gives "Getting gifts resulted in error code 5: bad";
                    // otherwise the generic message below is used.
                    this.callback.onFailure(new Exception("Getting gifts resulted in error code " + json.getInt("error_code") + ": " + json.getString("message")));
                    return;
                }
                this.callback.onFailure(new Exception("Unknown error encountered when getting gifts."));
            } else if (json.isNull("data_list")) {
                this.callback.onFailure(new Exception("No gift data was returned from server."));
            } else {
                // data_list is known to be non-null here, so parseGifts returns a list, not null.
                this.callback.onSuccess(GiftListLoader.parseGifts(json.getJSONArray("data_list")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Also covers a data_list that is not an array or an entry that is not an object.
            this.callback.onFailure(new Exception("Server returned informal json when getting gifts"));
        }
    }

    public void onFailure(String message) {
        // Transport failures keep the message from Http, appended to a fixed prefix.
        this.callback.onFailure(new Exception("Accessing gift api failed. " + message));
    }

}
