/*
 * Runs a real HTTP server on the loopback address, downloads from it through HttpUtils and checks
 * both the returned body and the Cookie header the server received. The handler records every
 * Cookie header value and answers a fixed body, and the server is stopped in finally whatever the
 * assertions do.
 */
package norrolio.common.utils;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;

/** A download sends the caller's cookies and gives back the body. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HttpUtilsTest {

    @Test
    public void everyCookieOfTheMapIsSent() throws Exception {
        final List<String> received = new ArrayList<String>();
        // Port 0 lets the system choose a free port, read back through getAddress when the request
        // URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            received.addAll(exchange.getRequestHeaders().get("Cookie"));
            byte[] body = "ok".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // A LinkedHashMap keeps insertion order, which fixes the expected header to session
            // first, then lang.
            Map<String, String> cookies = new LinkedHashMap<String, String>();
            cookies.put("session", "abc");
            cookies.put("lang", "en");
            HttpUtils.HttpDownloadResult<String> result = HttpUtils.downloadDataAsString(
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/", null, HttpUtils.HttpRequestType.GET,
                    null, null, cookies, null, 5000);
            assertEquals("ok", result.getResult());
            // Both cookies must arrive in a single Cookie header, joined by a semicolon and a
            // space, rather than as two headers.
            assertEquals(Collections.singletonList("session=abc; lang=en"), received);
        } finally {
            server.stop(0);
        }
    }
}
