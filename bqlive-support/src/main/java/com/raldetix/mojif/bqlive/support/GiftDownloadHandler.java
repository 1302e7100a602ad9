/*
 * Finishes a gift download once the raw file is at the temporary path: it unpacks it into the
 * gift's folder, writes the ".fin" marker holding the gift's JSON, removes the temporary file and
 * then reports success. Every failure, including a failed fetch, reaches the caller as one
 * onFailure with no detail. FileDownloadTask.run calls it, so this work happens on the downloader
 * thread.
 */
package com.raldetix.mojif.bqlive.support;

import com.raldetix.mojif.bqlive.BQLive;
import com.raldetix.mojif.bqlive.support.api.GiftDownloader;
import com.raldetix.mojif.bqlive.support.api.callback.BQLDownloadCallback;
import com.raldetix.mojif.bqlive.support.model.BQLGift;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

final class GiftDownloadHandler implements GiftDownloader.DownloadListener {
    final BQLDownloadCallback callback;
    final BQLGift gift;
    final String guid;
    final String tempPath;

    GiftDownloadHandler(String tempPath, String guid, BQLGift gift, BQLDownloadCallback callback) {
        this.tempPath = tempPath;
        this.guid = guid;
        this.gift = gift;
        this.callback = callback;
    }

    @Override
    public void onFailure() {
        this.callback.onFailure();
    }

    @Override
    public void onSuccess() {
        // If unpacking fails, the temp file stays and no marker is written, so the gift still
        // counts as not stored.
        if (!BQLive.unpack(this.tempPath, BQLiveSupport.getLocalGiftPath(this.guid))) {
            this.callback.onFailure();
            return;
        }
        try {
            // the .fin file marks a finished download and stores the gift's metadata
            Writer writer = new BufferedWriter(new FileWriter(new File(BQLiveSupport.getLocalGiftPath(this.guid), ".fin")));
            try {
                writer.write(this.gift.toJSON().toString());
            } finally {
                writer.close();
            }
            new File(this.tempPath).delete();
            // The gift is marked current only once the marker is on disk, so the in-memory flag
            // matches what getLocalGift would read.
            this.gift.setNeedingUpdate(false);
            this.callback.onSuccess();
        } catch (IOException e) {
            e.printStackTrace();
            this.callback.onFailure();
        }
    }
}
