/*
 * Downloads a URL to a file on a background thread while callers poll its state and byte counts.
 * downloadFileFromURL sets DOWNLOADING before it starts the thread, so isBusy is already true when
 * the call returns. The thread writes the volatile state and size fields that pollers read, and
 * getState exposes the enum ordinal, so reordering the enum changes the numbers callers see.
 */
package com.tordeno.dev.raz0r;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class URLDownloader {
    private volatile UrlFileState urlFileState = UrlFileState.URLFILESTATE_IDLE;
    /**
     * Taken from getContentLength, which gives -1 when the server sends no length.
     */
    public volatile int totalSize = 0;
    public volatile int downloadedSize = 0;

    enum UrlFileState {
        URLFILESTATE_IDLE,
        URLFILESTATE_DOWNLOADING,
        URLFILESTATE_FINISHED,
        URLFILESTATE_ERROR,
        URLFILESTATE_ERROR_MALFORMEDURL
    }

    public int getState() {
        return this.urlFileState.ordinal();
    }

    public int getDownloadedSize() {
        return this.downloadedSize;
    }

    public boolean isBusy() {
        return this.urlFileState == UrlFileState.URLFILESTATE_DOWNLOADING;
    }

    public void downloadFileFromURL(final String fileURL, final String savePath) {
        this.urlFileState = UrlFileState.URLFILESTATE_DOWNLOADING;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(fileURL);
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestMethod("GET");
                    urlConnection.setDoOutput(true);
                    urlConnection.connect();
                    File cacheFile = new File(savePath);
                    // Any earlier file at the path is removed before writing the new download.
                    if (cacheFile.exists()) {
                        cacheFile.delete();
                    }
                    FileOutputStream outputStream = new FileOutputStream(cacheFile);
                    InputStream inputStream = urlConnection.getInputStream();
                    byte[] buffer = new byte[1024];
                    BufferedInputStream bInputStream = new BufferedInputStream(inputStream);
                    // The sizes are reset only after the connection and output file are open.
                    URLDownloader.this.totalSize = urlConnection.getContentLength();
                    URLDownloader.this.downloadedSize = 0;
                    int bufferLength = bInputStream.read(buffer, 0, 1024);
                    // read returns -1 at end of stream; each chunk is at most 1024 bytes, so a
                    // 2500-byte body could arrive as 1024, 1024 and 452, ending with
                    // downloadedSize 2500.
                    while (bufferLength > 0) {
                        outputStream.write(buffer, 0, bufferLength);
                        // The download thread writes this, and volatile lets a polling thread see
                        // each update.
                        URLDownloader.this.downloadedSize += bufferLength;
                        bufferLength = bInputStream.read(buffer, 0, 1024);
                    }
                    outputStream.close();
                    bInputStream.close();
                    urlConnection.disconnect();
                    // FINISHED is set only after both streams are closed and the connection is
                    // dropped.
                    URLDownloader.this.urlFileState = UrlFileState.URLFILESTATE_FINISHED;
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    URLDownloader.this.urlFileState = UrlFileState.URLFILESTATE_ERROR_MALFORMEDURL;
                } catch (Exception e) {
                    e.printStackTrace();
                    URLDownloader.this.urlFileState = UrlFileState.URLFILESTATE_ERROR;
                }
            }
        }).start();
    }
}
