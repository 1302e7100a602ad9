/*
 * Reports only whether a download succeeded or failed, with no data attached.
 */
package com.raldetix.mojif.bqlive.support.api.callback;

public interface BQLDownloadCallback {
    void onSuccess();

    void onFailure();
}
