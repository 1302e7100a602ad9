/*
 * Runs gift downloads on one background thread named "BQL_Downloader": startDownload starts it on
 * first use, binds a Handler to its looper and posts a FileDownloadTask per request, so tasks and
 * their listener callbacks run one after another in posting order. encodeUrl percent-encodes
 * certain characters before the URL is opened.
 */
package com.raldetix.mojif.bqlive.support.api;

import android.os.Handler;
import android.os.HandlerThread;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class GiftDownloader {
    private static Handler downloadHandler;
    private static HandlerThread downloadThread;

    /**
     * Implemented by GiftDownloadHandler; both methods are invoked on the download thread.
     */
    public interface DownloadListener {
        void onFailure();

        void onSuccess();
    }

    static {
        // Created when the class loads but started only by the first startDownload.
        downloadThread = new HandlerThread("BQL_Downloader");
    }

    // percent-encodes CJK characters, spaces and the multiplication sign
    public static String encodeUrl(String url) {
        String result = url;
        int i = 0;
        // Walks the string by code point; a match replaces every occurrence of that character in
        // the whole string at once, and the inserted escapes are ASCII, below U+4E00, so later
        // steps pass them through unchanged.
        while (i < result.length()) {
            int c = result.codePointAt(i);
            String s = new String(Character.toChars(c));
            String encoded;
            // Only code points from U+4E00 up to the numeric bound go through URLEncoder as UTF-8;
            // the rest are left as they are here.
            if (c < '\u4e00' || c > 171941) {
                encoded = result;
            } else {
                try {
                    encoded = result.replace(s, URLEncoder.encode(s, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    return "";
                }
            }
            // Spaces are below U+4E00, so they never reach URLEncoder, which would turn them into
            // '+'; here "a b" becomes "a%20b".
            if (c == ' ') {
                encoded = encoded.replace(s, "%20");
            }
            if (c != '×') {
                result = encoded;
            } else {
                // '×' is also below U+4E00, so its UTF-8 escape is written out explicitly.
                result = encoded.replace(s, "%C3%97");
            }
            i += Character.charCount(c);
        }
        return result;
    }

    public static void startDownload(String url, String localPath, DownloadListener listener) {
        // getLooper waits until the started thread has its looper ready, so the Handler below
        // always gets one.
        if (!downloadThread.isAlive()) {
            downloadThread.start();
        }
        if (downloadHandler == null) {
            downloadHandler = new Handler(downloadThread.getLooper());
        }
        // Tasks queue behind each other, so one slow download delays all later ones.
        downloadHandler.post(new FileDownloadTask(url, localPath, listener));
    }
}
