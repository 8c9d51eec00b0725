/*
 * Exercises KMHttpUtil's asynchronous GET, POST and download against a local HttpServer. The
 * single handler at / serves a 10000-byte file for /app.apk and otherwise echoes the method, the
 * query and the body, so each reply shows where the parameters went. The listener writes every
 * progress, success and failure as a line into results. await pumps the main looper while scanning
 * results for a prefix, and results is cleared between requests so each await sees only its own
 * reply.
 */
package com.brabevia.kmlib.kmcommon.net;

import static org.junit.Assert.assertArrayEquals;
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
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * kmcommon.net.KMHttpUtil against a small HTTP server on this machine (setting kmhttp.host,
 * default 127.0.0.1): a GET and a POST with parameters, a download with progress.
 */
@RunWith(RobolectricTestRunner.class)
public class KMHttpUtilTest {
    HttpServer server;
    String base;
    /**
     * Filled with (byte) i, so the values repeat every 256 bytes and any lost or shifted byte
     * changes the content.
     */
    final byte[] file = new byte[10000];
    final List<String> results = new CopyOnWriteArrayList<>();

    final KMHttpUtil.RequestListener listener = new KMHttpUtil.RequestListener() {
        public void onProgress(long progress, long max) { results.add("progress " + progress + "/" + max); }
        public void onSuccess(String response) { results.add("ok " + response); }
        public void onFailed(int failCode, String failMessage) { results.add("failed " + failCode); }
    };

    @Before
    public void startServer() throws Exception {
        String host = System.getProperty("kmhttp.host", "127.0.0.1");
        for (int i = 0; i < file.length; i++)
            file[i] = (byte) i;
        server = HttpServer.create(new InetSocketAddress(host, 0), 0);
        // The echo reads the body with KMHttpUtil.readByteArray itself; a GET has no body, so its
        // echo ends in a space.
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestURI().getPath().equals("/app.apk") ? file
                    : (exchange.getRequestMethod() + " " + exchange.getRequestURI().getQuery() + " "
                    + new String(KMHttpUtil.readByteArray(exchange.getRequestBody()), "UTF-8")).getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Built from the port the server actually bound.
        base = "http://" + host + ":" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Returns the first result starting with the prefix, or null after 10 s, idling the main
     * looper each pass so posted listener calls run.
     */
    String await(String prefix) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String r : results)
                if (r.startsWith(prefix))
                    return r;
            Thread.sleep(10);
        }
        return null;
    }

    @Test
    public void getsAndPostsWithParametersAndDownloadsAFile() throws Exception {
        // The parameters are joined to a URL that carries a query already.
        KMHttpUtil.asyncRequest(base + "/version?app=demo", KMHttpUtil.HTTPMETHOD_GET, Collections.singletonMap("v", "1"), listener);
        // v=1 is appended with & because the URL already has a query; the trailing space is the
        // GET's empty body.
        assertEquals("ok GET app=demo&v=1 ", await("ok"));
        results.clear();
        KMHttpUtil.asyncRequest(base + "/version", KMHttpUtil.HTTPMETHOD_POST, Collections.singletonMap("v", "1"), listener);
        // For POST the parameter goes in the body, and the missing query echoes as "null".
        assertEquals("ok POST null v=1", await("ok"));

        results.clear();
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "dl");
        // The target is a dl folder under the app cache dir, and the file is compared byte for
        // byte afterwards.
        KMHttpUtil.asyncDownload(base + "/app.apk", dir.getPath(), "app.apk", listener);
        assertEquals("ok ", await("ok"));
        assertArrayEquals(file, Files.readAllBytes(new File(dir, "app.apk").toPath()));
        // The max of 10000 matches the length the server passes to sendResponseHeaders, and the
        // final progress reaches it.
        assertTrue(results.toString(), results.contains("progress 10000/10000"));
    }
}
