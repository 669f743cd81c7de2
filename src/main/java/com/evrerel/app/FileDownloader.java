package com.evrerel.app;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads a file over HTTP into the cache, one request at a time on its worker thread, and
 * reports DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR as local broadcasts that carry
 * the request's extras. A CANCEL request is seen at once, on the main thread: it stops the
 * running download of its url, or a queued one, requested before it.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.evrerel.app.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.evrerel.app.FileDownloader.broadcast.";
    private static final String EXTRA = "com.evrerel.app.extra.";
    /** The time of the latest CANCEL of each url, kept until that CANCEL leaves the queue. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (fromUri != null)
                cancelTimes.put(fromUri, intent.getLongExtra(EXTRA + "TIMESTAMP", Long.MAX_VALUE));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Every request queued before this CANCEL has been seen: it has no more to stop.
            if (fromUri != null)
                cancelTimes.remove(fromUri, intent.getLongExtra(EXTRA + "TIMESTAMP",
                    Long.MAX_VALUE));
        } else if (fromUri != null && fromUri.length() > 0) {
            download(intent, fromUri);
        }
    }

    private boolean isCancelled(String fromUri, long requested) {
        Long cancelled = cancelTimes.get(fromUri);
        return cancelled != null && requested <= cancelled;
    }

    private void download(Intent request, String fromUri) {
        long requested = request.getLongExtra(EXTRA + "TIMESTAMP", 0);
        if (isCancelled(fromUri, requested)) {
            broadcast(request, "CANCELLED");
            return;
        }
        String toPath = request.getStringExtra(EXTRA + "TO_PATH");
        String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
        ArrayList<String> unacceptable = request.getStringArrayListExtra(
            EXTRA + "UNACCEPTABLE_MIME_TYPES");
        broadcast(request, "DOWNLOADING");
        File file = new File(toPath);
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        String result = "ERROR";
        String message = null;
        try {
            connection = (HttpURLConnection)new URL(fromUri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            String type = connection.getContentType();
            if (type != null)
                type = type.split(";")[0].trim().toLowerCase(Locale.US);
            if (code != HttpURLConnection.HTTP_OK) {
                message = getString(R.string.download_error_http, fromUri, code);
            } else if (type != null && unacceptable != null && unacceptable.contains(type)) {
                message = getString(R.string.download_error_type, fromUri, type);
            } else {
                long total = Math.max(connection.getContentLength(), 0);
                // A report for about every hundredth of a known length, else every 16 KB.
                long step = total > 0 ? Math.max(total / 100, 1) : 16384;
                file.getParentFile().mkdirs();
                in = connection.getInputStream();
                out = new FileOutputStream(file);
                byte[] buffer = new byte[8192];
                long count = 0, reported = 0;
                int n;
                result = "DOWNLOADED";
                while ((n = in.read(buffer)) != -1) {
                    if (isCancelled(fromUri, requested)) {
                        result = "CANCELLED";
                        break;
                    }
                    out.write(buffer, 0, n);
                    count += n;
                    if (count - reported >= step || count == total) {
                        reported = count;
                        Intent progress = new Intent();
                        progress.putExtra(EXTRA + "PROGRESS_BYTES", count);
                        progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                        broadcast(request, "PROGRESS", progress);
                    }
                }
                out.close();
                out = null;
            }
        } catch (IOException e) {
            result = "ERROR";
            message = getString(R.string.download_error_io, fromUri, String.valueOf(e));
        } finally {
            close(in);
            close(out);
            if (connection != null)
                connection.disconnect();
        }
        // A cancelled or failed download leaves no part of the file behind.
        if (!"DOWNLOADED".equals(result))
            file.delete();
        Intent extras = new Intent();
        if (message != null)
            extras.putExtra(EXTRA + "ERROR_MESSAGE", message);
        broadcast(request, result, extras);
    }

    private void broadcast(Intent request, String what) {
        broadcast(request, what, null);
    }

    /** Sends BROADCAST + what with the request's extras, then the given ones. */
    private void broadcast(Intent request, String what, Intent extras) {
        Intent intent = new Intent(BROADCAST + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        if (extras != null)
            intent.putExtras(extras);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
            }
        }
    }
}
