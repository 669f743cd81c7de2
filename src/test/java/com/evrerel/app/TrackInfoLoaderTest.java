/*
 * Runs the two track-info loaders against controlled inputs and records what they report back. The
 * stream loader reads a status page from a small local HTTP server that the test owns, and the
 * file loader reads tags through Robolectric's metadata retriever. The tests check the parsed
 * fields, the error codes -1, -2 and -3, and that a cancelled loader reports nothing. A shared
 * helper also checks that each finished loader made exactly one report, delivered on the main
 * thread.
 */
package com.evrerel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The track info loaders: stream status page, its error codes, cancel, an unreadable file. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoLoaderTest {

    /** Records what a loader reports, and whether it came on the main thread. */
    static class Recorder implements MetadataLoader.Listener, TrackInfoCallback {
        int calls;
        boolean onMainThread = true;
        TrackMetadata metadata;
        String html;
        int code;
        TrackData data;

        private void called() {
            calls++;
            // Stays true only if every counted call came on the main looper's thread.
            onMainThread &= Looper.myLooper() == Looper.getMainLooper();
        }

        @Override
        public void onResult(TrackMetadata metadata) {
            called();
            this.metadata = metadata;
        }

        /**
         * Does not count as a call, so finish's check for exactly one call also needs a result
         * report when there is an error.
         */
        @Override
        public void onError(String html, int code) {
            this.html = html;
            this.code = code;
        }

        @Override
        public void onTrackInfo(TrackData trackData) {
            called();
            data = trackData;
        }
    }

    private HttpServer server;
    /**
     * Written by the test thread and read on the server's handler thread, so each request sees the
     * latest page.
     */
    private volatile int pageStatus;
    private volatile String pageBody;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Runs a started loader to its end and delivers its result on the main looper. */
    private static Recorder finish(AsyncTask<?, ?, ?> task, Recorder recorder) throws Exception {
        // Waits for the background part; the result reaches the recorder only once the main looper
        // is idled.
        task.get(15, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, recorder.calls);
        assertTrue(recorder.onMainThread);
        return recorder;
    }

    private Recorder loadStream(String url) throws Exception {
        Recorder recorder = new Recorder();
        return finish(new MetadataLoader(recorder).execute(url), recorder);
    }

    /** A server of the test's own whose /7.html answers pageStatus with pageBody. */
    private String startPageServer(final CountDownLatch arrived, final CountDownLatch release)
            throws Exception {
        // Port 0 lets the system choose any free port on the loopback address.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                try {
                    arrived.countDown();
                    // Holds the answer until the test releases it, or for at most 15 seconds.
                    release.await(15, TimeUnit.SECONDS);
                    byte[] body = pageBody.getBytes(StandardCharsets.UTF_8);
                    exchange.sendResponseHeaders(pageStatus, body.length);
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(body);
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
        // Only /7.html is served, so the loader, given this /live url, has to fetch the status
        // page at /7.html on the same host and port.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
    }

    @Test
    public void statusPageParsingAndErrorCodes() throws Exception {
        // Latches already at zero, so every request is answered at once.
        String url = startPageServer(new CountDownLatch(0), new CountDownLatch(0));

        // The page of a real server has a head; the song title is all after the sixth comma.
        pageStatus = 200;
        pageBody = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<BODY>3,1,7,100,5,128,Artist - Song, Part 2</BODY></HTML>";
        TrackMetadata metadata = loadStream(url).metadata;
        // The fields come in order: current listeners, status, peak, maximum, unique, then
        // bitrate.
        assertEquals(3, metadata.currentListeners);
        assertEquals(1, metadata.status);
        assertEquals(7, metadata.peakListeners);
        assertEquals(100, metadata.maxListeners);
        assertEquals(5, metadata.uniqueListeners);
        assertEquals(128, metadata.bitrate);
        assertEquals("Artist - Song, Part 2", metadata.getSongTitle());

        // Read but not a status line: -1, with the stream's url for the screen to remember.
        pageBody = "<html><body>Station offline</body></html>";
        Recorder recorder = loadStream(url);
        assertEquals(-1, recorder.code);
        assertEquals(url, recorder.html);
        assertSame(TrackMetadata.empty(), recorder.metadata);
        pageBody = "<html><body>3,1,7,x,5,128,Song</body></html>";
        // A non-number in the fourth field also counts as unreadable.
        assertEquals(-1, loadStream(url).code);

        // An HTTP error: -3, with the url too.
        pageStatus = 500;
        pageBody = "<html><body>Internal error</body></html>";
        recorder = loadStream(url);
        assertEquals(-3, recorder.code);
        assertEquals(url, recorder.html);

        // Nothing answers: -2, nothing to remember.
        server.stop(0);
        server = null;
        recorder = loadStream(url);
        assertEquals(-2, recorder.code);
        assertNull(recorder.html);
    }

    @Test
    public void cancelledStreamLoaderReportsNothing() throws Exception {
        CountDownLatch arrived = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        String url = startPageServer(arrived, release);
        pageStatus = 200;
        pageBody = "<html><body>1,1,1,10,1,64,Song</body></html>";
        Recorder recorder = new Recorder();
        // Kept as the shared task type, so that cancel is called the way the screens call it.
        TrackInfoTask task = new MetadataLoader(recorder);
        ((MetadataLoader) task).execute(url);
        // The loader is now blocked inside the request, so the cancel happens while it is in
        // flight.
        assertTrue(arrived.await(15, TimeUnit.SECONDS));

        assertTrue(task.cancel(true));
        // Lets the blocked request finish, so the loader can run to its end after the cancel.
        release.countDown();
        // execute() runs tasks one after another: once this one has run, the loader has ended.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }
        }.execute().get(15, TimeUnit.SECONDS);
        // Delivers anything that the loader posted; the recorder must still show no calls.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(task.isCancelled());
        assertEquals(0, recorder.calls);
    }

    @Test
    public void fileLoaderGivesNoTagsForAFileTheRetrieverCannotOpen() throws Exception {
        // The shadow retriever throws for this path, as it would for a file that it cannot read.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/bad.wav"),
                new IllegalArgumentException("not audio"));
        Recorder recorder = new Recorder();
        assertNull(finish(new FileInfoLoader(recorder).execute("/sdcard/bad.wav"), recorder).data);
    }
}
