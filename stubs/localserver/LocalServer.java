// Stand-in for the remote hosts the track lists name (outside code): one small local HTTP server
// (JDK com.sun.net.httpserver) on localhost, port 8642 (system property localserver.port).
//   /audio/<name>.wav            audio files held in <localserver.dir>/audio/
//   /playlists/<name>.m3u        extended M3U playlists held in <localserver.dir>/playlists/
//   /live                        a live stream that never ends (a WAV tone sent at its real-time rate);
//                                counts its listeners, unique client addresses and the peak
//   /7.html                      Shoutcast "7.html" status of /live:
//                                CURRENTLISTENERS,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE
// Everything else is 404. <localserver.dir> is the system property localserver.dir, by default
// "stubs/localserver/files" (relative to the working directory, the project folder).
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LocalServer {

    /** Listener limit of the live stream; more listeners are refused with 503. */
    private static final int MAX_LISTENERS = 32;
    /** The live stream: unsigned 8-bit mono PCM at 8000 Hz, i.e. 64 kbit/s. */
    private static final int SAMPLE_RATE = 8000;
    private static final int BITRATE_KBPS = 64;
    /** The songs the live stream "plays", one after the other (property localserver.song fixes one). */
    private static final String[] SONGS = {
        "Local Tones - Morning Hum",
        "Local Tones - Steady A",
        "Local Tones - Evening Drone"
    };
    private static final long SONG_MILLIS = 30000;

    private static HttpServer server;
    private static ExecutorService executor;
    private static long startedAt;
    private static int listeners;
    private static int peak;
    private static final Set<String> uniqueAddresses = new HashSet<>();

    /**
     * Starts the server if it is not running; returns its port. When the port is taken by another
     * copy of this server (another test JVM or Robolectric sandbox serving the same files), that copy
     * serves.
     */
    public static synchronized int start() {
        if (server != null) {
            return server.getAddress().getPort();
        }
        int port = Integer.parseInt(System.getProperty("localserver.port", "8642"));
        try {
            HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getByName("localhost"), port), 50);
            s.createContext("/", new Handler());
            executor = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "LocalServer");
                t.setDaemon(true);
                return t;
            });
            s.setExecutor(executor);
            s.start();
            server = s;
            startedAt = System.currentTimeMillis();
            return port;
        } catch (java.net.BindException e) {
            return port;
        } catch (IOException e) {
            throw new IllegalStateException("LocalServer cannot listen on localhost:" + port, e);
        }
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
            executor = null;
        }
        synchronized (uniqueAddresses) {
            // listeners falls back to 0 by itself as the stopped streams end.
            peak = 0;
            uniqueAddresses.clear();
        }
    }

    public static void main(String[] args) throws InterruptedException {
        int port = start();
        System.out.println("LocalServer listening on http://localhost:" + port + "/");
        Thread.currentThread().join();
    }

    private static class Handler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            try {
                String path = exchange.getRequestURI().getPath();
                if (path.equals("/live")) {
                    live(exchange);
                } else if (path.equals("/7.html")) {
                    status(exchange);
                } else if (path.matches("/audio/[A-Za-z0-9_-]+\\.wav")) {
                    file(exchange, "audio" + path.substring("/audio".length()), "audio/wav");
                } else if (path.matches("/playlists/[A-Za-z0-9_-]+\\.m3u")) {
                    file(exchange, "playlists" + path.substring("/playlists".length()), "audio/x-mpegurl");
                } else {
                    notFound(exchange);
                }
            } finally {
                exchange.close();
            }
        }
    }

    private static void file(HttpExchange exchange, String relativePath, String contentType) throws IOException {
        File f = new File(System.getProperty("localserver.dir", "stubs/localserver/files"), relativePath);
        if (!f.isFile()) {
            notFound(exchange);
            return;
        }
        byte[] body = Files.readAllBytes(f.toPath());
        exchange.getResponseHeaders().set("Content-Type", contentType);
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            exchange.sendResponseHeaders(200, -1);
            return;
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void notFound(HttpExchange exchange) throws IOException {
        byte[] body = "404 Not Found".getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain");
        exchange.sendResponseHeaders(404, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void status(HttpExchange exchange) throws IOException {
        int current;
        int peakNow;
        int unique;
        synchronized (uniqueAddresses) {
            current = listeners;
            peakNow = peak;
            unique = uniqueAddresses.size();
        }
        // STATUS is always 1 here, where a Shoutcast server reports 0 while no source is
        // connected.
        String html = "<html><body>" + current + ",1," + peakNow + "," + MAX_LISTENERS + "," + unique + ","
                + BITRATE_KBPS + "," + currentSong() + "</body></html>";
        byte[] body = html.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String currentSong() {
        String fixed = System.getProperty("localserver.song");
        if (fixed != null) {
            return fixed;
        }
        long elapsed = System.currentTimeMillis() - startedAt;
        return SONGS[(int) ((elapsed / SONG_MILLIS) % SONGS.length)];
    }

    private static void live(HttpExchange exchange) throws IOException {
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        synchronized (uniqueAddresses) {
            if (listeners >= MAX_LISTENERS) {
                exchange.sendResponseHeaders(503, -1);
                return;
            }
            listeners++;
            peak = Math.max(peak, listeners);
            uniqueAddresses.add(address);
        }
        try {
            // Sends 8-bit PCM as WAV under a plain HTTP 200 status line, whereas a Shoutcast v1
            // server sends MP3 or AAC and answers a listener with ICY 200 OK.
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE_KBPS));
            exchange.getResponseHeaders().set("icy-name", "LocalServer live stream");
            // With a length of 0 the JDK server sends the body chunked, unlike a Shoutcast stream,
            // which sends raw bytes until the connection closes.
            exchange.sendResponseHeaders(200, 0);
            if (exchange.getRequestMethod().equals("HEAD")) {
                return;
            }
            // An Icy-MetaData request header is ignored: no icy-metaint and no titles are put into
            // the stream, as a Shoutcast server does on request; the title is given only by
            // /7.html.
            OutputStream out = exchange.getResponseBody();
            out.write(wavHeader());
            out.flush();
            // A tone that slowly changes pitch, sent in 100 ms pieces at the real-time rate.
            byte[] piece = new byte[SAMPLE_RATE / 10];
            double phase = 0;
            long n = 0;
            while (!Thread.currentThread().isInterrupted()) {
                double freq = 330 + 110 * Math.sin(n / 50.0);
                for (int i = 0; i < piece.length; i++) {
                    phase += 2 * Math.PI * freq / SAMPLE_RATE;
                    piece[i] = (byte) (128 + 40 * Math.sin(phase));
                }
                out.write(piece);
                out.flush();
                n++;
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // The listener went away (or the server stops).
        } finally {
            synchronized (uniqueAddresses) {
                if (listeners > 0) {
                    listeners--;
                }
            }
        }
    }

    /** RIFF/WAVE header of an endless stream (the largest sizes the fields hold). */
    private static byte[] wavHeader() {
        byte[] h = new byte[44];
        put(h, 0, "RIFF");
        putInt(h, 4, 0xFFFFFFFF);
        put(h, 8, "WAVE");
        put(h, 12, "fmt ");
        putInt(h, 16, 16);
        h[20] = 1;                          // PCM
        h[22] = 1;                          // mono
        putInt(h, 24, SAMPLE_RATE);
        putInt(h, 28, SAMPLE_RATE);         // bytes per second
        h[32] = 1;                          // block align
        h[34] = 8;                          // bits per sample
        put(h, 36, "data");
        putInt(h, 40, 0xFFFFFFFF - 36);
        return h;
    }

    private static void put(byte[] b, int at, String s) {
        for (int i = 0; i < 4; i++) {
            b[at + i] = (byte) s.charAt(i);
        }
    }

    private static void putInt(byte[] b, int at, int v) {
        for (int i = 0; i < 4; i++) {
            b[at + i] = (byte) (v >>> (8 * i));
        }
    }
}
