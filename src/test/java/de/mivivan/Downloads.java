package de.mivivan;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves the app's downloads from a server on loopback: inside this JVM every https address is
 * fetched from it, under /host/path. The app's own addresses stay as they are.
 */
public final class Downloads {

    private static final Map<String, byte[]> FILES = new ConcurrentHashMap<String, byte[]>();
    private static HttpServer server;

    private Downloads() {
    }

    /** Serves the text at the address; null takes it away again. */
    public static synchronized void serve(String address, String text) throws IOException {
        if (server == null) {
            start();
        }
        URL url = new URL(address);
        String key = "/" + url.getHost() + url.getPath();
        if (text == null) {
            FILES.remove(key);
        } else {
            FILES.put(key, text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = FILES.get(exchange.getRequestURI().getRawPath());
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        final int port = server.getAddress().getPort();
        System.setProperty("test.downloads.port", String.valueOf(port));
        try {
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    return new URL("http", "127.0.0.1", Integer.getInteger("test.downloads.port"), "/" + u.getHost() + u.getFile()).openConnection();
                }
            });
        } catch (Error alreadySet) {
            // set by an earlier sandbox of this JVM: it reads the port from the system property
        }
    }
}
