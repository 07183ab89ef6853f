/*
 * Works through queued download intents one at a time on the service's worker thread, copying the
 * response body to a file and reporting each stage as a broadcast limited to this package.
 * onStartCommand runs on the main thread as each intent arrives and can set cancelledURI. The copy
 * loop reads that field between buffers, and volatile carries the value across the two threads.
 */
package com.SolsaZa.HatemEraqi;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH with an HTTP GET, and broadcasts DOWNLOADING, then DOWNLOADED,
 * CANCELLED or ERROR. A content type on the UNACCEPTABLE_MIME_TYPES list is an error. CANCEL
 * for the URI being downloaded is taken in onStartCommand, so it does not wait its turn.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA = "com.SolsaZa.HatemEraqi.extra.";
    private static final String BROADCAST = "com.SolsaZa.HatemEraqi.FileDownloader.broadcast.";

    /**
     * Holds one URI at a time; a second CANCEL sent before the first is used replaces it.
     */
    private volatile String cancelledURI;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.SolsaZa.HatemEraqi.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // The cancel is recorded before the intent is queued, so a download already running
            // sees it at its next buffer.
            cancelledURI = intent.getStringExtra(EXTRA + "FROM_URI");
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // CANCEL intents still reach the queue, and any intent with an action is dropped here
        // because its work was done in onStartCommand.
        if (intent.getAction() != null) {
            return;
        }
        String fromURI = intent.getStringExtra(EXTRA + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        Intent result = broadcast("DOWNLOADING", fromURI);
        result.putExtra(EXTRA + "TO_PATH", toPath);
        sendBroadcast(result);
        File file = new File(toPath);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection)new URL(fromURI).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            // getContentType connects and reads the headers, so the Accept header has to be set
            // before this call.
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Parameters are stripped before the lookup: "audio/mpeg; charset=x" is compared as
            // "audio/mpeg".
            if (type != null && refused != null && refused.contains(type.split(";")[0].trim())) {
                throw new IOException("Unacceptable content type " + type);
            }
            file.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    // The check comes before each write, so after a cancel only the buffers
                    // already written remain, and the delete below removes them.
                    if (fromURI.equals(cancelledURI)) {
                        break;
                    }
                    out.write(buffer, 0, n);
                }
            }
            // The field is cleared only when it matched, so a cancel aimed at a URI still in the
            // queue stays in place.
            if (fromURI.equals(cancelledURI)) {
                cancelledURI = null;
                file.delete();
                result = broadcast("CANCELLED", fromURI);
            } else {
                result = broadcast("DOWNLOADED", fromURI);
                result.putExtra(EXTRA + "TO_PATH", toPath);
                result.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
            }
        } catch (IOException e) {
            // Any IO failure, including a refused content type, deletes the partial file and
            // reports the exception message.
            file.delete();
            result = broadcast("ERROR", fromURI);
            result.putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        sendBroadcast(result);
    }

    /**
     * The action is BROADCAST plus the stage name, for example BROADCAST + "ERROR", and FROM_URI
     * is always set.
     */
    private Intent broadcast(String name, String fromURI) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA + "FROM_URI", fromURI);
        return intent;
    }
}
