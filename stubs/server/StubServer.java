/*
 * The port is picked by the system when the constructor binds port 0, and drmUrl and mediaUrl read
 * it back through base(), so their addresses are usable only between construction and stop. Both
 * contexts read the request body to its end before answering.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;

/**
 * STAND-IN for the DRM licence server and a media server, for the tests and the example. One JDK
 * HTTP server on 127.0.0.1 and a free port:
 * <ul>
 * <li>/drm: the licence server; it refuses every licence request with 403.</li>
 * <li>/NAME: the file NAME of the media folder, to GET and HEAD, with Range (206 and
 * Content-Range); /moved/NAME answers 302 to /NAME.</li>
 * </ul>
 */
public final class StubServer {
    private final HttpServer server;
    private final File mediaDir;

    public StubServer(File mediaDir) throws IOException {
        this.mediaDir = mediaDir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/drm", exchange -> {
            drain(exchange);
            exchange.sendResponseHeaders(403, -1);
            exchange.close();
        });
        server.createContext("/", this::serveMedia);
        server.start();
    }

    public String drmUrl() {
        return base() + "/drm";
    }

    public String mediaUrl(String name) {
        return base() + "/" + name;
    }

    public void stop() {
        server.stop(0);
    }

    private String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void serveMedia(HttpExchange exchange) throws IOException {
        drain(exchange);
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/moved/")) {
            exchange.getResponseHeaders().set("Location", base() + path.substring("/moved".length()));
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
            return;
        }
        File file = new File(mediaDir, path.substring(1));
        boolean head = exchange.getRequestMethod().equals("HEAD");
        if (path.length() < 2 || path.contains("..") || !file.isFile()
                || !(head || exchange.getRequestMethod().equals("GET"))) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            long total = in.length();
            long start = 0;
            long end = total - 1;
            String range = exchange.getRequestHeaders().getFirst("Range");
            boolean ranged = range != null && range.startsWith("bytes=");
            if (ranged) {
                String[] bounds = range.substring("bytes=".length()).split("-", -1);
                start = Long.parseLong(bounds[0].trim());
                if (bounds.length > 1 && !bounds[1].trim().isEmpty()) {
                    end = Math.min(end, Long.parseLong(bounds[1].trim()));
                }
                if (start > end) {
                    exchange.getResponseHeaders().set("Content-Range", "bytes */" + total);
                    exchange.sendResponseHeaders(416, -1);
                    exchange.close();
                    return;
                }
                exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + total);
            }
            long length = end - start + 1;
            exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
            exchange.getResponseHeaders().set("Content-Type", "video/mp4");
            if (head) {
                exchange.getResponseHeaders().set("Content-Length", Long.toString(length));
            }
            exchange.sendResponseHeaders(ranged ? 206 : 200, head ? -1 : length);
            if (!head) {
                in.seek(start);
                byte[] buf = new byte[8192];
                try (OutputStream out = exchange.getResponseBody()) {
                    while (length > 0) {
                        int n = in.read(buf, 0, (int) Math.min(buf.length, length));
                        if (n < 0) {
                            break;
                        }
                        out.write(buf, 0, n);
                        length -= n;
                    }
                }
            }
        }
        exchange.close();
    }

    private static void drain(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            in.readAllBytes();
        }
    }
}
