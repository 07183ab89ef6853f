/*
 * Stand-in for the stream server that album 5's live track and every album's file track point
 * at (http://localhost:8000/). It is not part of the app and is kept out of its build: start it in
 * its own terminal, before the app, with
 *
 *     java stubs/StreamServer.java [title on air] [folder] [listener limit] [tone]
 *
 * (defaults: "On the air", src/main/assets, 32, tone_a.wav). It serves
 *   /live     an endless WAV stream made from the tone, counting its listeners;
 *   /7.html   the SHOUTcast-style statistics line that StreamInfo.parse reads:
 *             current listeners,status,peak listeners,listener limit,unique listeners,bitrate,title;
 *   /NAME     the file NAME from the folder, with an audio content type, or 404.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

public final class StreamServer {
    private final String title;
    private final Path folder;
    private final int listenerLimit;
    private final byte[] format;
    private final byte[] samples;
    private final int byteRate;
    private final Set<String> uniqueListeners = new HashSet<>();
    private int currentListeners;
    private int peakListeners;

    private StreamServer(String title, Path folder, int listenerLimit, byte[] tone) {
        this.title = title;
        this.folder = folder;
        this.listenerLimit = listenerLimit;
        ByteBuffer wav = ByteBuffer.wrap(tone).order(ByteOrder.LITTLE_ENDIAN);
        byte[] format = null;
        byte[] samples = null;
        for (int at = 12; at + 8 <= tone.length; at += 8 + ((wav.getInt(at + 4) + 1) & ~1)) {
            String id = new String(tone, at, 4, StandardCharsets.US_ASCII);
            int end = Math.min(tone.length, at + 8 + wav.getInt(at + 4));
            if (id.equals("fmt ")) {
                format = Arrays.copyOfRange(tone, at, end);
            } else if (id.equals("data")) {
                samples = Arrays.copyOfRange(tone, at + 8, end);
            }
        }
        if (format == null || samples == null || samples.length == 0) {
            throw new IllegalArgumentException("The tone is not a PCM WAV file");
        }
        this.format = format;
        this.samples = samples;
        this.byteRate = ByteBuffer.wrap(format).order(ByteOrder.LITTLE_ENDIAN).getInt(16);
    }

    public static void main(String[] args) throws IOException {
        Path folder = Paths.get(args.length > 1 ? args[1] : "src/main/assets").toAbsolutePath().normalize();
        StreamServer server = new StreamServer(args.length > 0 ? args[0] : "On the air", folder,
            args.length > 2 ? Integer.parseInt(args[2]) : 32,
            Files.readAllBytes(folder.resolve(args.length > 3 ? args[3] : "tone_a.wav")));
        HttpServer http = HttpServer.create(new InetSocketAddress("localhost", 8000), 0);
        http.createContext("/live", server::stream);
        http.createContext("/7.html", server::statistics);
        http.createContext("/", server::file);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        System.out.println("Stream server on http://localhost:8000/ (live, 7.html, files from " + folder + ")");
    }

    private synchronized boolean connect(String address) {
        if (currentListeners >= listenerLimit) {
            return false;
        }
        currentListeners++;
        peakListeners = Math.max(peakListeners, currentListeners);
        uniqueListeners.add(address);
        return true;
    }

    private synchronized void leave() {
        currentListeners--;
    }

    private synchronized String statisticsLine() {
        // The status field is always 1 here, unlike a SHOUTcast server, which reports 0 while no
        // source is connected. The bitrate comes from the tone's WAV byte rate, so a 44,100 Hz
        // 16-bit stereo tone (176,400 bytes a second) gives 176400 * 8 / 1000 = 1411.
        return currentListeners + ",1," + peakListeners + "," + listenerLimit + "," + uniqueListeners.size()
            + "," + byteRate * 8 / 1000 + "," + title;
    }

    private void stream(HttpExchange exchange) throws IOException {
        if (!connect(exchange.getRemoteAddress().getAddress().getHostAddress())) {
            send(exchange, 503, "text/plain", "Server full".getBytes(StandardCharsets.UTF_8));
            return;
        }
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.getResponseHeaders().set("icy-name", title);
            exchange.sendResponseHeaders(200, 0);
            // A WAV header whose sizes say "as long as there is": the stream has no end.
            ByteBuffer header = ByteBuffer.allocate(12 + format.length + 8).order(ByteOrder.LITTLE_ENDIAN);
            header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(-1);
            header.put("WAVE".getBytes(StandardCharsets.US_ASCII)).put(format);
            header.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(-1);
            out.write(header.array());
            // Sent at the tone's own pace, a tenth of a second at a time, the tone over and over.
            byte[] chunk = new byte[Math.max(1, byteRate / 10)];
            long start = System.currentTimeMillis();
            for (long sent = 0; ; sent += chunk.length) {
                for (int i = 0; i < chunk.length; i++) {
                    chunk[i] = samples[(int)((sent + i) % samples.length)];
                }
                out.write(chunk);
                out.flush();
                long due = start + (sent + chunk.length) * 1000 / byteRate;
                Thread.sleep(Math.max(0, due - System.currentTimeMillis()));
            }
        } catch (IOException | InterruptedException e) {
            // The listener left.
        } finally {
            leave();
            exchange.close();
        }
    }

    private void statistics(HttpExchange exchange) throws IOException {
        send(exchange, 200, "text/html", ("<html><body>" + statisticsLine() + "</body></html>")
            .getBytes(StandardCharsets.UTF_8));
    }

    private void file(HttpExchange exchange) throws IOException {
        Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        if (!folder.equals(file.getParent()) || !Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String name = file.getFileName().toString();
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        send(exchange, 200, "audio/" + (extension.equals("mp3") ? "mpeg" : extension), Files.readAllBytes(file));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
