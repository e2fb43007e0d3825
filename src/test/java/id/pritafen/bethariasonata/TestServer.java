package id.pritafen.bethariasonata;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A web server on 127.0.0.1 for the tests. The app's http URLs keep their host names: the JVM's
 * http.proxyHost/http.proxyPort point every plain http request at this server, which answers by
 * path.
 */
final class TestServer implements AutoCloseable
{
    private final HttpServer server;
    /**
     * Maps path to {content type, body}. It is concurrent because the server's handler reads it on
     * its own thread while tests call serve.
     */
    private final Map<String, Object[]> pages = new ConcurrentHashMap<String, Object[]>();

    TestServer() throws IOException
    {
        // Port 0 lets the system pick a free port, which is read back below for the proxy setting.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", exchange -> {
            Object[] page = pages.get(exchange.getRequestURI().getPath());
            byte[] body = page == null ? new byte[0] : (byte[]) page[1];
            if (page != null)
            {
                exchange.getResponseHeaders().set("Content-Type", (String) page[0]);
            }
            // A length of -1 tells HttpServer there is no body, so a 404 and an empty page both
            // send headers only.
            exchange.sendResponseHeaders(page == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        });
        server.start();
        // Set after start() so that the actual bound port is known.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    TestServer serve(String path, String contentType, byte[] body)
    {
        // put replaces any earlier page at the path, which tests use to change a response
        // mid-test.
        pages.put(path, new Object[] {contentType, body});
        return this;
    }

    TestServer serve(String path, String contentType, String body)
    {
        return serve(path, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void close()
    {
        // stop(0) does not wait for open exchanges. Clearing the properties keeps later requests
        // from going to a closed port.
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }
}
