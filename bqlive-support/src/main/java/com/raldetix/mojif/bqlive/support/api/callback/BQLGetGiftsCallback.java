/*
 * Delivers either the fetched gift list or the error that stopped the fetch.
 */
package com.raldetix.mojif.bqlive.support.api.callback;

import com.raldetix.mojif.bqlive.support.model.BQLGift;

import java.util.List;

public interface BQLGetGiftsCallback {
    void onSuccess(List<BQLGift> giftList);

    void onFailure(Throwable throwable);
}
