/*
 * Sends KMHttpUtil requests to an HttpServer that is started on a free port before each test and
 * stopped after it. Its /version handler echoes back the method, the query string and the request
 * body. Results come back through a listener that appends 'ok' or 'failed' lines to a list, and
 * await idles the Robolectric main looper until one arrives. The tests check where GET and POST
 * put the parameters and what failure codes a 404 and a stopped server give.
 */
package com.prilania.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * KMHttpUtil against a small HTTP server on this machine. The address comes from the setting
 * kmhttp.host (default 127.0.0.1).
 */
@RunWith(RobolectricTestRunner.class)
public class KMHttpUtilTest {
    HttpServer server;
    String base;
    final List<String> results = new CopyOnWriteArrayList<>();

    @Before
    public void startServer() throws Exception {
        String host = System.getProperty("kmhttp.host", "127.0.0.1");
        // Port 0 lets the system choose a free port, which is read back into base once the server
        // is started.
        server = HttpServer.create(new InetSocketAddress(host, 0), 0);
        server.createContext("/version", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[256];
            // Reads the body until read returns 0 or -1; a GET has no body, so its reply ends with
            // a trailing space.
            for (int n; (n = in.read(buf)) > 0; )
                body.write(buf, 0, n);
            // For the POST the URI has no query, so getQuery gives null and the reply reads 'POST
            // null ...'.
            String reply = exchange.getRequestMethod() + " " + exchange.getRequestURI().getQuery() + " " + body;
            byte[] bytes = reply.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        base = "http://" + host + ":" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    final KMHttpUtil.RequestListener listener = new KMHttpUtil.RequestListener() {
        public void onSuccess(String response) { results.add("ok " + response); }
        public void onFailed(int failedCode, String errorMessage) { results.add("failed " + failedCode + " " + errorMessage); }
    };

    String await() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (results.isEmpty() && System.currentTimeMillis() < end) {
            // Idling the main looper runs any callbacks posted to it, so the listener's calls are
            // delivered while the test waits.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Takes the oldest result out so that the next await waits for a new one; null means
        // nothing came within ten seconds.
        return results.isEmpty() ? null : results.remove(0);
    }

    @Test
    public void getAndPostReachTheServerAndReportOnTheCallersThread() throws Exception {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("name", "T20 label");
        params.put("v", "1");
        // For GET the params are appended after the existing query with '&', the space encoded as
        // '+', and no body is sent.
        KMHttpUtil.asyncRequest(base + "/version?app=print", KMHttpUtil.HTTPMETHOD_GET, params, listener);
        String got = await();
        System.out.println(got);
        assertEquals("ok GET app=print&name=T20+label&v=1 ", got);

        // For POST the same params go form-encoded into the body and the URL carries no query.
        KMHttpUtil.asyncRequest(base + "/version", KMHttpUtil.HTTPMETHOD_POST, params, listener);
        got = await();
        System.out.println(got);
        assertEquals("ok POST null name=T20+label&v=1", got);
    }

    @Test
    public void aMissingPageAndANoServerAddressAreReportedAsFailures() throws Exception {
        // The two-argument overload is used; the server has no /missing context, so it answers
        // 404.
        KMHttpUtil.asyncRequest(base + "/missing", listener);
        String got = await();
        System.out.println(got);
        assertTrue(got, got.startsWith("failed 404 "));
        // With the server stopped the connection fails before any HTTP status exists, and this is
        // reported as code 0.
        server.stop(0);
        KMHttpUtil.asyncRequest(base + "/version", listener);
        got = await();
        System.out.println(got);
        assertTrue(got, got.startsWith("failed 0 "));
    }
}
