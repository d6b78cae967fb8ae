// Stand-in for the podcasts' feed server, whose address is not known: it serves the files of a
// folder (the sample RSS feeds and short audio files of stubs/feeds) over HTTP on this machine, at
// the port that the track arrays' feed entries name.
package pope.francis.news.dubapps;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public final class FeedServer {
    public static final int PORT = 8765;

    private FeedServer() {
    }

    public static HttpServer start(final File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/", exchange -> {
            File file = new File(folder, exchange.getRequestURI().getPath());
            if (file.isFile()) {
                exchange.getResponseHeaders().set("Content-Type", file.getName().endsWith(".xml") ? "application/rss+xml" : "audio/wav");
                exchange.sendResponseHeaders(200, file.length());
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(file.toPath(), out);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    /** Serves the folder given, stubs/feeds by default, until stopped. */
    public static void main(String[] args) throws IOException {
        start(new File(args.length > 0 ? args[0] : "stubs/feeds"));
    }
}
