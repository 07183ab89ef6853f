/*
 * Derives the statistics page from the scheme and host of a stream URL, reads the whole body into
 * memory and parses it on the background thread. onPostExecute then receives either a StreamInfo
 * or null on the main thread. On null, errorCode, which was set in the background, decides which
 * failure the listener hears about.
 */
package com.SolsaZa.HatemEraqi;

import android.net.Uri;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's statistics from the /7.html page of its server, off the main thread.
 * The listener gets the StreamInfo; on failure it gets the stream's URL with ERROR_CONNECTION or
 * ERROR_BAD_PAGE, then StreamInfo.empty(). Nothing is delivered after cancel.
 */
public final class StreamMetadataTask extends AsyncTask implements TrackInfoTask {
    static final int ERROR_CONNECTION = -1;
    static final int ERROR_BAD_PAGE = -3;

    private final AudioEventListener listener;
    private String url;
    /**
     * Written only on failure in doInBackground, and read in onPostExecute only when the result is
     * null.
     */
    private int errorCode;

    public StreamMetadataTask(AudioEventListener listener) {
        this.listener = listener;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        url = (String)params[0];
        Uri stream = Uri.parse(url);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection)new URL(stream.getScheme() + "://"
                + stream.getEncodedAuthority() + "/7.html").openConnection();
            // SHOUTcast servers give the statistics page to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Ten seconds for connecting and ten for each read, so a stalled server ends in an
            // IOException instead of holding the task open.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                page.write(buffer, 0, n);
            }
            in.close();
            // A NumberFormatException from parse falls into the IllegalArgumentException branch
            // below, so malformed numbers count as ERROR_BAD_PAGE.
            return StreamInfo.parse(page.toString("UTF-8"));
        } catch (IOException e) {
            errorCode = ERROR_CONNECTION;
        } catch (IllegalArgumentException e) {
            errorCode = ERROR_BAD_PAGE;
        } finally {
            // connection is still null only when openConnection itself threw.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    @Override
    protected final void onPostExecute(Object result) {
        // A lookup the screen has cancelled must neither record an error nor fill a dialog.
        if (isCancelled()) {
            return;
        }
        if (result == null) {
            // The error comes first and the empty statistics follow, so the listener records the
            // URL before the screen shows the empty result.
            listener.onError(url, errorCode);
            result = StreamInfo.empty();
        }
        listener.onStreamInfo((StreamInfo)result);
    }
}
