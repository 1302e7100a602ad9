/*
 * Requests the gift list from the "gift" endpoint through GiftApi and, once
 * GiftListResponseHandler has pulled the JSON array from the reply, turns each entry into a
 * BQLGift. For a gift already stored locally it compares the stored copy's last-updated time with
 * the server's and flags the gift when the server copy is newer.
 */
package com.raldetix.mojif.bqlive.support.api;

import com.raldetix.mojif.bqlive.net.GiftApi;
import com.raldetix.mojif.bqlive.support.BQLiveSupport;
import com.raldetix.mojif.bqlive.support.api.callback.BQLGetGiftsCallback;
import com.raldetix.mojif.bqlive.support.model.BQLGift;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GiftListLoader {
    public static void fetchGifts(BQLGetGiftsCallback callback) {
        GiftApi.get("gift", null, new GiftListResponseHandler(callback));
    }

    /**
     * Returns null only for a null array; null entries are skipped, so the list can be shorter
     * than the array.
     */
    static List<BQLGift> parseGifts(JSONArray arr) throws JSONException {
        if (arr == null) {
            return null;
        }
        List<BQLGift> gifts = new ArrayList<>();
        int i = 0;
        while (i < arr.length()) {
            if (!arr.isNull(i)) {
                BQLGift gift = new BQLGift(arr.getJSONObject(i));
                // Gifts without a ".fin" marker are added without setNeedingUpdate being called.
                File f = new File(BQLiveSupport.getLocalGiftPath(gift.getGuid()), ".fin");
                if (!f.isDirectory() && f.exists()) {
                    // a local gift needs an update when its stored copy is older than the remote one
                    boolean needingUpdate = false;
                    try {
                        FileInputStream fileInputStream = new FileInputStream(f);
                        try {
                            int size = fileInputStream.available();
                            byte[] buffer = new byte[size];
                            if (fileInputStream.read(buffer) == size) {
                                long lastLocalTimestamp = new BQLGift(new JSONObject(new String(buffer))).getLastUpdatedTime();
                                long lastRemoteTimestamp = gift.getLastUpdatedTime();
                                // Local 100 and remote 200 gives true; equal times give false.
                                needingUpdate = lastLocalTimestamp < lastRemoteTimestamp;
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            // A read error leaves the gift marked current, while a marker that
                            // does not parse as JSON marks it for update.
                            needingUpdate = false;
                        } catch (JSONException e) {
                            e.printStackTrace();
                            needingUpdate = true;
                        } finally {
                            fileInputStream.close();
                        }
                    } catch (IOException e) {
                        // Failures to open or close the marker are only logged; the flag then
                        // keeps whatever value it had reached.
                        e.printStackTrace();
                    }
                    gift.setNeedingUpdate(needingUpdate);
                }
                gifts.add(gift);
            }
            i++;
        }
        return gifts;
    }
}
