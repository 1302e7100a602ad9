package com.raldetix.mojif.bqlive.support.api;

import android.os.Handler;
import android.os.HandlerThread;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class GiftDownloader {
    private static Handler downloadHandler;
    private static HandlerThread downloadThread;

    public interface DownloadListener {
        void onFailure();

        void onSuccess();
    }

    static {
        downloadThread = new HandlerThread("BQL_Downloader");
    }

    // percent-encodes CJK characters, spaces and the multiplication sign
    public static String encodeUrl(String url) {
        String result = url;
        int i = 0;
        while (i < result.length()) {
            char c = result.charAt(i);
            String ch;
            if (c < '\u4e00' || c > 171941) {
                ch = result;
            } else {
                try {
                    ch = result.replace(String.valueOf(c), URLEncoder.encode(String.valueOf(c), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    return "";
                }
            }
            if (c == ' ') {
                ch = ch.replace(String.valueOf(c), "%20");
            }
            if (c != '×') {
                result = ch;
            } else {
                result = ch.replace(String.valueOf(c), "%C3%97");
            }
            i++;
        }
        return result;
    }

    public static void startDownload(String url, String localPath, DownloadListener listener) {
        if (!downloadThread.isAlive()) {
            downloadThread.start();
        }
        if (downloadHandler == null) {
            downloadHandler = new Handler(downloadThread.getLooper());
        }
        downloadHandler.post(new FileDownloadTask(url, localPath, listener));
    }
}
