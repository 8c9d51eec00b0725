/*
 * Runs KMCheckUpdate.check against a local HttpServer whose /android/ handler logs each request
 * and answers with the current version string as its body. The test points kmcheckupdate.url at
 * the server and reads the installed versionCode. It serves a code one higher first, then an equal
 * one. Each check shows a "checking" dialog at once, and awaitDialogMessage pumps the main looper
 * until a different dialog shows, returning its message. tearDown stops the server and clears the
 * property.
 */
package com.brabevia.kmlib.kmcommon.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.TextView;

import com.brabevia.kmlib.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * KMCheckUpdate.check against a small HTTP server on this machine: the setting kmcheckupdate.url
 * points it there (host from the setting kmhttp.host, default 127.0.0.1).
 */
@RunWith(RobolectricTestRunner.class)
public class KMCheckUpdateTest {
    HttpServer server;
    final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Volatile because the server's handler thread reads it while the test thread replaces it
     * between checks.
     */
    volatile String version;

    @After
    public void tearDown() {
        server.stop(0);
        System.clearProperty("kmcheckupdate.url");
    }

    /**
     * Polls for up to 10 s and compares by identity, so the dialog passed in never counts; returns
     * null if no newer dialog shows.
     */
    String awaitDialogMessage(AlertDialog before) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            if (latest != before && latest != null && latest.isShowing())
                return ((TextView) latest.findViewById(android.R.id.message)).getText().toString();
            Thread.sleep(10);
        }
        return null;
    }

    @Test
    public void aHigherVersionOnTheServerIsOfferedAnEqualOneIsNot() throws Exception {
        String host = System.getProperty("kmhttp.host", "127.0.0.1");
        // Port 0 lets the system choose a free port, which is read back when the URL property is
        // built.
        server = HttpServer.create(new InetSocketAddress(host, 0), 0);
        // The handler answers every path with the same body; the recorded method and path show
        // which file the checker asked for.
        server.createContext("/android/", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
            byte[] body = version.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.setProperty("kmcheckupdate.url", "http://" + host + ":" + server.getAddress().getPort() + "/android/");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Served codes are set relative to the installed versionCode, so the test holds whatever
        // the build's number is.
        int installed = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;

        // One above the installed code, e.g. installed 3 gives 4, so an update should be offered.
        version = "{\"versionCode\":" + (installed + 1) + ",\"versionName\":\"1.1\",\"description\":\"fix\"}";
        new KMCheckUpdate().check(activity, "demo");
        AlertDialog checking = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.kmview_msg_check_update),
                ((TextView) checking.findViewById(android.R.id.message)).getText().toString());
        String offer = awaitDialogMessage(checking);
        // Exactly one request is made: the name "demo" becomes demo_V.html under the configured
        // URL.
        assertEquals("[GET /android/demo_V.html]", requests.toString());
        // On a mobile network it asks about Wi-Fi first (是 goes on); on Wi-Fi it offers the download.
        if (offer.equals(activity.getString(R.string.kmview_msg_check_wifi))) {
            AlertDialog wifi = ShadowAlertDialog.getLatestAlertDialog();
            wifi.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            offer = awaitDialogMessage(wifi);
        }
        assertEquals(activity.getString(R.string.kmview_msg_updateInfo), offer);
        // The offer must equal the resource text and carry no unfilled %1$s placeholder.
        assertFalse(offer, offer.contains("%1$s"));

        // An equal code, with no description, must lead to the no-update message.
        version = "{\"versionCode\":" + installed + ",\"versionName\":\"1.0\"}";
        new KMCheckUpdate().check(activity, "demo");
        assertEquals(activity.getString(R.string.kmview_msg_no_update),
                awaitDialogMessage(ShadowAlertDialog.getLatestAlertDialog()));
    }
}
