package com.evrerel.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * StationServer: a stand-in for the station's server, which these machines cannot reach. It serves,
 * on this machine's loopback address only, what the app asks of the station: downloadable audio
 * files (generated WAV tones tagged with the catalogue's title, artist, album and year), the two
 * .m3u playlists that expandable screens expand, the live stream /live and its SHOUTcast-v1 style
 * status page /7.html, computed from the stream's real listeners. JDK only.
 *
 * By hand: {@code java stubs/com/evrerel/stubs/StationServer.java [port]} (default 8011).
 * From tests: {@code StationServer.start(port)} ... {@code stop()}.
 */
public final class StationServer {
    public static final int DEFAULT_PORT = 8011;

    /** The audio format of files and stream: 8 kHz, 8-bit unsigned, mono PCM. */
    static final int SAMPLE_RATE = 8000;
    static final int FILE_SECONDS = 2;
    /** The live stream ends after this long; each catalogue entry is "on air" for a slot. */
    static final int LIVE_SECONDS = 30;
    static final long SLOT_MILLIS = 10000;
    /** The status page's maximum of live listeners. */
    static final int MAX_LISTENERS = 32;
    static final String SERVER_NAME = "StationServer";

    /** The station's catalogue: file name, title, artist, album, year, tone pitch in Hz. */
    static final String[][] CATALOGUE = {
        {"morning-news", "Morning News", "Evrerel Audio", "Morning Show", "2019", "440"},
        {"weather-report", "Weather Report", "Evrerel Audio", "Morning Show", "2019", "523"},
        {"jazz-hour", "Jazz Hour", "Evrerel Audio", "Classics", "2018", "659"},
        {"interview", "Interview", "Evrerel Audio", "Podcasts", "2020", "784"},
    };

    /** The playlists: file name, then the catalogue entries they list. */
    static final String[][] PLAYLISTS = {
        {"station-picks", "morning-news", "weather-report", "jazz-hour"},
        {"podcasts", "interview", "jazz-hour"},
    };

    private final HttpServer server;
    private final ExecutorService executor;

    // Live stream state, guarded by this.
    private int currentListeners;
    private int peakListeners;
    private final Set<String> listenerAddresses = new HashSet<>();

    private StationServer(HttpServer server, ExecutorService executor) {
        this.server = server;
        this.executor = executor;
    }

    /** Starts the server on 127.0.0.1:port (0 = any free port). */
    public static StationServer start(int port) {
        HttpServer server;
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, SERVER_NAME);
                t.setDaemon(true);
                return t;
            }
        });
        final StationServer station = new StationServer(server, executor);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    station.handle(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
        server.setExecutor(executor);
        server.start();
        return station;
    }

    /** Stops the server, ending open streams. */
    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The port the server serves on. */
    public int getPort() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String base = "http://127.0.0.1:" + exchange.getLocalAddress().getPort();
        if (path.equals("/7.html")) {
            send(exchange, 200, "text/html; charset=utf-8", statusPage());
        } else if (path.equals("/live")) {
            live(exchange);
        } else if (entry(name(path, "/audio/", ".wav")) != null) {
            String[] e = entry(name(path, "/audio/", ".wav"));
            send(exchange, 200, "audio/wav", wav(e, Integer.parseInt(e[5])));
        } else if (playlist(name(path, "/playlists/", ".m3u")) != null) {
            send(exchange, 200, "audio/x-mpegurl", m3u(playlist(name(path, "/playlists/", ".m3u")), base));
        } else {
            send(exchange, 404, "text/html; charset=utf-8", "<html><body>404 Not Found</body></html>");
        }
    }

    /** The name between prefix and suffix, or null when the path is not of that form. */
    private static String name(String path, String prefix, String suffix) {
        if (!path.startsWith(prefix) || !path.endsWith(suffix) || path.length() < prefix.length() + suffix.length()) {
            return null;
        }
        return path.substring(prefix.length(), path.length() - suffix.length());
    }

    private static String[] entry(String name) {
        for (String[] e : CATALOGUE) {
            if (e[0].equals(name)) {
                return e;
            }
        }
        return null;
    }

    private static String[] playlist(String name) {
        for (String[] p : PLAYLISTS) {
            if (p[0].equals(name)) {
                return p;
            }
        }
        return null;
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        send(exchange, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.flush();
    }

    /** Extended M3U: one #EXTINF line and one absolute URL per track. */
    private static String m3u(String[] playlist, String base) {
        StringBuilder sb = new StringBuilder("#EXTM3U\n");
        for (int i = 1; i < playlist.length; i++) {
            String[] e = entry(playlist[i]);
            sb.append("#EXTINF:").append(FILE_SECONDS).append(',').append(e[1]).append('\n');
            sb.append(base).append("/audio/").append(e[0]).append(".wav\n");
        }
        return sb.toString();
    }

    /** The catalogue entry on air now: the live programme runs through the catalogue a slot each. */
    private static String[] nowPlaying() {
        return CATALOGUE[(int) ((System.currentTimeMillis() / SLOT_MILLIS) % CATALOGUE.length)];
    }

    /** CURRENTLISTENERS,STATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE */
    private synchronized String statusPage() {
        String[] e = nowPlaying();
        int bitrate = SAMPLE_RATE * 8 / 1000;
        return "<html><body>" + currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + ","
            + listenerAddresses.size() + "," + bitrate + "," + e[2] + " - " + e[1] + "</body></html>";
    }

    private synchronized void join(String address) {
        currentListeners++;
        peakListeners = Math.max(peakListeners, currentListeners);
        listenerAddresses.add(address);
    }

    private synchronized void leave() {
        currentListeners--;
    }

    /** The live stream: a WAV header, then the tone of the entry on air, paced in real time. */
    private void live(HttpExchange exchange) throws IOException {
        join(exchange.getRemoteAddress().getAddress().getHostAddress());
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            int total = LIVE_SECONDS * SAMPLE_RATE;
            out.write(header(total, new byte[0]));
            int chunk = SAMPLE_RATE / 10;
            long start = System.currentTimeMillis();
            double phase = 0;
            byte[] samples = new byte[chunk];
            for (int sent = 0; sent < total; sent += chunk) {
                double step = 2 * Math.PI * Integer.parseInt(nowPlaying()[5]) / SAMPLE_RATE;
                for (int i = 0; i < chunk; i++) {
                    samples[i] = (byte) (128 + 64 * Math.sin(phase));
                    phase += step;
                }
                out.write(samples);
                out.flush();
                long due = start + (sent + chunk) * 1000L / SAMPLE_RATE;
                long wait = due - System.currentTimeMillis();
                if (wait > 0) {
                    Thread.sleep(wait);
                }
            }
            out.close();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (IOException e) {
            // the listener went away
        } finally {
            leave();
        }
    }

    /** A whole WAV file: header with the entry's LIST/INFO tags, then a tone of the given pitch. */
    static byte[] wav(String[] entry, int hz) {
        int n = FILE_SECONDS * SAMPLE_RATE;
        ByteArrayOutputStream info = new ByteArrayOutputStream();
        info.writeBytes(ascii("INFO"));
        tag(info, "INAM", entry[1]);
        tag(info, "IART", entry[2]);
        tag(info, "IPRD", entry[3]);
        tag(info, "ICRD", entry[4]);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(header(n, info.toByteArray()));
        for (int i = 0; i < n; i++) {
            out.write((int) (128 + 64 * Math.sin(2 * Math.PI * hz * i / SAMPLE_RATE)));
        }
        return out.toByteArray();
    }

    /** RIFF/WAVE header up to the data chunk's size: fmt chunk, a LIST chunk if info is given, data. */
    private static byte[] header(int dataBytes, byte[] info) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int list = info.length == 0 ? 0 : 8 + info.length;
        out.writeBytes(ascii("RIFF"));
        int32(out, 4 + (8 + 16) + list + 8 + dataBytes);
        out.writeBytes(ascii("WAVEfmt "));
        int32(out, 16);
        int16(out, 1); // PCM
        int16(out, 1); // mono
        int32(out, SAMPLE_RATE);
        int32(out, SAMPLE_RATE); // bytes per second
        int16(out, 1); // bytes per sample frame
        int16(out, 8); // bits per sample
        if (list > 0) {
            out.writeBytes(ascii("LIST"));
            int32(out, info.length);
            out.writeBytes(info);
        }
        out.writeBytes(ascii("data"));
        int32(out, dataBytes);
        return out.toByteArray();
    }

    /** One INFO sub-chunk: id, size, text with its NUL, padded to an even length. */
    private static void tag(ByteArrayOutputStream out, String id, String text) {
        byte[] b = (text + "\0").getBytes(StandardCharsets.UTF_8);
        out.writeBytes(ascii(id));
        int32(out, b.length);
        out.writeBytes(b);
        if (b.length % 2 != 0) {
            out.write(0);
        }
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    private static void int32(ByteArrayOutputStream out, int v) {
        int16(out, v & 0xffff);
        int16(out, v >>> 16);
    }

    private static void int16(ByteArrayOutputStream out, int v) {
        out.write(v & 0xff);
        out.write((v >>> 8) & 0xff);
    }

    /** Starts the server on the given port (default 8011) and serves until killed. */
    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        StationServer station = start(port);
        System.out.println("StationServer serving http://127.0.0.1:" + station.getPort() + "/ (Ctrl-C to stop)");
        new CountDownLatch(1).await();
    }
}
