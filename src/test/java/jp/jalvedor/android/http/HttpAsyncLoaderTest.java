/*
 * Runs HttpAsyncLoader.loadInBackground against a local JDK HttpServer to check that it returns
 * the body on status 200 and null on any other status. The server binds port 0 so the system picks
 * a free port, which load() reads back to build the URL.
 */
package jp.jalvedor.android.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpAsyncLoaderTest {
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The body holds a non-ASCII character, so the equality check also shows the loader
            // decodes the body as UTF-8.
            byte[] body = "{\"status\":\"200\",\"data\":\"駅\"}".getBytes(StandardCharsets.UTF_8);
            // Only /ok gets 200; any other path gets 404 with the same body, so a null result
            // shows that the status, not the body, decides.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/ok") ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private Object load(String path) {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + path;
        return new HttpAsyncLoader(RuntimeEnvironment.getApplication(), url).loadInBackground();
    }

    @Test
    public void bodyOf200AndNullForOtherStatus() {
        assertEquals("{\"status\":\"200\",\"data\":\"駅\"}", load("/ok"));
        assertNull(load("/missing"));
    }
}
