package com.evrerel.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Loads the statistics of a live stream from its server's status page, the SHOUTcast v1 page
 * http://host:port/7.html of the host and port the stream is served from. Its body is one line
 * CURRENTLISTENERS,STATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE (the song
 * title may hold commas: it is all after the sixth). The listener hears on the main thread, either
 * the parsed TrackMetadata or an error with a code:
 * ERROR_PARSE (-1) the page was read but is not such a line, ERROR_READ (-2) the page could not be
 * read, ERROR_HTTP (-3) the server answered with an HTTP error. For -1 and -3, which the same server
 * will answer again, the error's string is the stream url: the screens keep it (lastBadHtml) and
 * do not ask that stream's server again. For -2 it is null. After an error the listener gets the
 * empty metadata, so that the track info shows without statistics.
 */
public class MetadataLoader extends TrackInfoTask<String, TrackMetadata> {
    static final int ERROR_PARSE = -1;
    static final int ERROR_READ = -2;
    static final int ERROR_HTTP = -3;

    private static final int TIMEOUT_MILLIS = 10000;

    /** Receives the result of a MetadataLoader on the main thread. */
    public interface Listener {
        void onResult(TrackMetadata metadata);

        void onError(String html, int code);
    }

    private final Listener listener;
    private String errorHtml;
    private int errorCode;

    public MetadataLoader(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        String streamUrl = urls[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(streamUrl);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // A SHOUTcast server sends its stream instead of the page to clients that are not
            // browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            int responseCode = connection.getResponseCode();
            if (isCancelled()) {
                return null;
            }
            if (responseCode >= 400) {
                return fail(streamUrl, ERROR_HTTP);
            }
            TrackMetadata metadata = parse(read(connection.getInputStream()));
            return metadata != null ? metadata : fail(streamUrl, ERROR_PARSE);
        } catch (IOException e) {
            return fail(null, ERROR_READ);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (metadata != null) {
            listener.onResult(metadata);
        } else {
            listener.onError(errorHtml, errorCode);
            listener.onResult(TrackMetadata.empty());
        }
    }

    private TrackMetadata fail(String html, int code) {
        errorHtml = html;
        errorCode = code;
        return null;
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /** The metadata of a status page, or null when the page is not one. */
    private static TrackMetadata parse(String page) {
        String lower = page.toLowerCase(Locale.US);
        int start = lower.lastIndexOf("<body>");
        int end = lower.indexOf("</body>", start);
        if (start < 0 || end < 0) {
            return null;
        }
        String[] values = page.substring(start + "<body>".length(), end).split(",", 7);
        if (values.length < 7) {
            return null;
        }
        TrackMetadata metadata = new TrackMetadata(values[6].trim());
        try {
            metadata.currentListeners = Integer.parseInt(values[0].trim());
            metadata.status = Integer.parseInt(values[1].trim());
            metadata.peakListeners = Integer.parseInt(values[2].trim());
            metadata.maxListeners = Integer.parseInt(values[3].trim());
            metadata.uniqueListeners = Integer.parseInt(values[4].trim());
            metadata.bitrate = Integer.parseInt(values[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        return metadata;
    }
}
