/*
 * Gives the app a static entry point for animated gifts stored under an "animationdemo" folder in
 * the app's files directory, with each gift in a subfolder named by its id. Each id-based method
 * first checks, through canonical paths, that the id resolves to a folder strictly inside that
 * root. A gift counts as stored only once its folder holds a ".fin" file, whose JSON getLocalGift
 * turns back into a BQLGift. Downloads and the remote list are handed to GiftDownloader and
 * GiftListLoader, which answer through callbacks.
 */
package com.raldetix.mojif.bqlive.support;

import com.raldetix.mojif.bqlive.BQLive;
import com.raldetix.mojif.bqlive.support.api.GiftDownloader;
import com.raldetix.mojif.bqlive.support.api.GiftListLoader;
import com.raldetix.mojif.bqlive.support.api.callback.BQLDownloadCallback;
import com.raldetix.mojif.bqlive.support.api.callback.BQLGetGiftsCallback;
import com.raldetix.mojif.bqlive.support.model.BQLGift;
import com.raldetix.mojif.bqlive.support.util.FileDeleter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class BQLiveSupport {

    /**
     * Every path in this class derives from this root, which is read from BQLive's application
     * context on each call rather than cached.
     */
    private static String getGiftRootPath() {

        return BQLive.getApplicationContext().getFilesDir().getPath() + File.separator +"animationdemo";
    }


    /**
     * Canonicalising both paths resolves ".", ".." and symbolic links before comparing, so an id
     * such as "../x" lands beside the root and gives false. Requiring a separator after the root
     * also rejects an id that resolves to the root itself, and a sibling folder whose name merely
     * starts with the root's name. A null id or any failure to resolve a path gives false too.
     */
    private static boolean isInsideGiftRoot(String id) {
        if (id == null) {
            return false;
        }
        try {
            String rootPath = new File(getGiftRootPath()).getCanonicalPath();
            String targetPath = new File(getLocalGiftPath(id)).getCanonicalPath();
            return targetPath.startsWith(rootPath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    public static void deleteGiftByID(String id) {
        // Ids outside the root are ignored silently; FileDeleter is given the gift folder itself.
        if (!isInsideGiftRoot(id)) {
            return;
        }
        File file = new File(getGiftRootPath(), id);
        FileDeleter.delete(file);
    }

    public static void downloadGift(BQLGift gift, BQLDownloadCallback callback) {
        // An invalid guid is reported through the callback at once, on the caller's thread, before
        // any network work.
        if (!isInsideGiftRoot(gift.getGuid())) {
            callback.onFailure();
            return;
        }
        String url = gift.getAnimatedData();
        // No separator is added, so the temp file sits beside the root folder as
        // "animationdemotemp" rather than inside it; every gift uses this one file, and downloads
        // run one at a time on GiftDownloader's single thread.
        String localPath = getGiftRootPath() + "temp";
        GiftDownloader.startDownload(url, localPath, new GiftDownloadHandler(localPath, gift.getGuid(), gift, callback));
    }

    public static BQLGift getLocalGift(String giftId) {
        if (!isInsideGiftRoot(giftId)) {
            return null;
        }
        // GiftDownloadHandler writes ".fin" last, so its absence means the gift was never fully
        // stored.
        File finFile = new File(getLocalGiftPath(giftId), ".fin");
        if (finFile.isDirectory() || !finFile.exists()) {
            return null;
        }
        try {
            InputStream is = new FileInputStream(finFile);
            try {
                // available() is taken as the whole file size; a read that returns fewer bytes
                // gives null instead of parsing partial JSON.
                int size = is.available();
                byte[] buffer = new byte[size];
                if (is.read(buffer) == size) {
                    return new BQLGift(new JSONObject(new String(buffer)));
                }
                return null;
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Reached after an IOException or JSONException, once the stream has been closed.
            return null;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String getLocalGiftPath(String id) {
        // The id is appended as is, with no containment check.
        return getGiftRootPath() + File.separator + id;
    }

    public static void getRemoteGiftList(BQLGetGiftsCallback callback) {
        GiftListLoader.fetchGifts(callback);
    }

    public static boolean localGiftExists(String id) {
        if (!isInsideGiftRoot(id)) {
            return false;
        }
        File localGiftFolder = new File(getGiftRootPath(), id);
        // Both the directory and its ".fin" marker must exist, so a half-unpacked folder does not
        // count.
        return localGiftFolder.isDirectory() && new File(localGiftFolder, ".fin").exists();
    }
}
