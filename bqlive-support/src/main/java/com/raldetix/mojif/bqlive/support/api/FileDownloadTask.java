/*
 * Runs one HTTP or HTTPS GET on the downloader thread, streams the response body into a local file
 * and then tells its listener whether the file is complete. Only a 200 response whose byte count
 * matches the declared content length, or a 200 response of unknown length, reports success;
 * everything else ends in onFailure.
 */
package com.raldetix.mojif.bqlive.support.api;

import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

final class FileDownloadTask implements Runnable {
    final GiftDownloader.DownloadListener listener;
    final String localPath;
    final String url;

    FileDownloadTask(String url, String localPath, GiftDownloader.DownloadListener listener) {
        this.url = url;
        this.localPath = localPath;
        this.listener = listener;
    }

    @Override
    public void run() {
        try {
            // The URL is percent-encoded first, and only http and https are fetched; any other
            // scheme skips the block and falls to the onFailure at the end.
            URL url = new URL(GiftDownloader.encodeUrl(this.url));
            if (TextUtils.equals(url.getProtocol(), "http") || TextUtils.equals(url.getProtocol(), "https")) {
                InputStream inputStream = null;
                OutputStream outputStream = null;
                try {
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestMethod("GET");
                    // Redirects are followed, so the 200 check applies to the final response.
                    urlConnection.setInstanceFollowRedirects(true);
                    urlConnection.connect();
                    if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        int fileSize = urlConnection.getContentLength();
                        inputStream = new BufferedInputStream(urlConnection.getInputStream());
                        outputStream = new FileOutputStream(this.localPath);
                        // Copies at most 4096 bytes per read while counting them, so the total can
                        // be compared with the declared length; a 10000-byte body may take reads
                        // of 4096, 4096 and 1808.
                        byte[] buffer = new byte[4096];
                        int totalBytesRead = 0;
                        while (true) {
                            int bytesRead = inputStream.read(buffer);
                            if (bytesRead == -1) {
                                break;
                            }
                            totalBytesRead += bytesRead;
                            outputStream.write(buffer, 0, bytesRead);
                        }
                        // an unknown content length (-1) counts as complete
                        if (fileSize < 0 || totalBytesRead == fileSize) {
                            // Returning here still runs the finally block, which closes both
                            // streams.
                            this.listener.onSuccess();
                            return;
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    this.listener.onFailure();
                    return;
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.listener.onFailure();
                        }
                    }
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.listener.onFailure();
                        }
                    }
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            this.listener.onFailure();
            return;
        }
        // Reached for non-http schemes, non-200 responses and byte counts that differ from the
        // declared length.
        this.listener.onFailure();
    }
}
