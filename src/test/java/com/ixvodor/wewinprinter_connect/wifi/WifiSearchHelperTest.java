/*
 * Tests the Wi-Fi search helper against broadcasts from Robolectric's WifiManager. Each test
 * starts a search, waits until the helper reports it is scanning, then sends one or more
 * scan-results broadcasts and stops the search. The results come back through a recording
 * listener. The tests check three things: a network is reported only once, a second search takes
 * over the first one's listener, and a found network's state is unknown when the saved-network
 * list is null.
 */
package com.ixvodor.wewinprinter_connect.wifi;

import static cordova.plugin.qd.print.CordovaHost.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WifiSearchHelperTest {

    private Application app;
    private WifiManager wifiManager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Every test runs with the GPS provider enabled, so the search starts with location
        // services on.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** Callback record of one search; the callbacks come on the main looper. */
    static class Calls implements WifiSearchHelper.SearchWifiListener {
        /**
         * Counts onSearchWifiSuccess calls, so a test can check that a repeated network triggers
         * no second report.
         */
        int successes;
        /**
         * Stays null until onSearchWifiOver fires, so the tests await a non-null value as the sign
         * that the search has ended.
         */
        List<ScanResult> over;
        /**
         * Holds the latest failure; the second test clears it to ignore the first search's
         * failure.
         */
        WifiSearchHelper.ErrorType failed;

        @Override
        public void onSearchWifiSuccess(List<ScanResult> scanResults) {
            successes++;
        }

        @Override
        public void onSearchWifiFailed(WifiSearchHelper.ErrorType errorType) {
            failed = errorType;
        }

        @Override
        public void onSearchWifiOver(List<ScanResult> scanResults) {
            over = scanResults;
        }
    }

    /** One scan broadcast; like a device, each read of the results gives fresh objects. */
    private void broadcastScan(String bssid) {
        List<ScanResult> results = new ArrayList<>();
        // One result with SSID, BSSID, capabilities, a level of -50 dBm and a frequency of 2412
        // MHz (2.4 GHz channel 1).
        results.add(ShadowScanResult.newInstance("printer-wifi", bssid, "[WPA2-PSK-CCMP][ESS]", -50, 2412));
        shadowOf(wifiManager).setScanResults(results);
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // Idling the main looper delivers the broadcast to the helper's receiver before this
        // method returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void networkSeenInTwoScansIsReportedOnce() throws Exception {
        final WifiSearchHelper helper = new WifiSearchHelper();
        final Calls calls = new Calls();
        helper.search(app, calls);
        // Broadcasts sent before the helper is scanning could go unseen, so each test waits up to
        // 5000 ms for isScanning first.
        await("search waiting", 5000, () -> helper.isScanning());
        broadcastScan("00:11:22:33:44:55");
        // Both scans carry the same BSSID, and each read builds new ScanResult objects, so any
        // deduplication can't rely on object identity.
        broadcastScan("00:11:22:33:44:55");
        // Stopping the search ends it and delivers onSearchWifiOver with everything collected.
        helper.stopSearch();
        await("search over", 5000, () -> calls.over != null);
        assertEquals(1, calls.over.size());
        assertEquals(1, calls.successes);
    }

    @Test
    public void searchStartedWhileAnotherWaitsGetsItsScanResults() throws Exception {
        final WifiSearchHelper helper = new WifiSearchHelper();
        helper.search(app, new Calls());
        await("first search waiting", 5000, () -> helper.isScanning());
        // the second search takes over the listener, so the first one's end (a failure) comes here too
        final Calls calls = new Calls();
        helper.search(app, calls);
        // The first search ends in a failure that arrives at the new listener, so the test waits
        // for it before going on.
        await("first search ended", 5000, () -> calls.failed != null);
        await("second search waiting", 5000, () -> helper.isScanning());
        // Clearing the first search's failure means any later failure can only come from the
        // second search.
        calls.failed = null;
        Thread.sleep(100);
        broadcastScan("00:11:22:33:44:55");
        helper.stopSearch();
        // The wait ends on either outcome, so a failure shows up as an assertion instead of a
        // timeout.
        await("second search ended", 5000, () -> calls.over != null || calls.failed != null);
        assertEquals(null, calls.failed);
        assertEquals(1, calls.over.size());
    }

    /** Wi-Fi whose saved-network list is unavailable, as the platform reports while Wi-Fi is off. */
    @Implements(WifiManager.class)
    public static class NoConfiguredNetworksWifiManager extends ShadowWifiManager {
        @Implementation
        protected List<WifiConfiguration> getConfiguredNetworks() {
            // A null list, rather than an empty one, makes the helper unable to look the network
            // up among the saved ones.
            return null;
        }
    }

    @Test
    @Config(shadows = NoConfiguredNetworksWifiManager.class)
    public void stateOfAFoundNetworkWithoutSavedListIsUnknown() throws Exception {
        final WifiSearchHelper helper = new WifiSearchHelper();
        final Calls calls = new Calls();
        helper.search(app, calls);
        await("search waiting", 5000, () -> helper.isScanning());
        broadcastScan("00:11:22:33:44:55");
        helper.stopSearch();
        await("search over", 5000, () -> calls.over != null);
        // With no saved-network list, getScanResultState reports the found network as unknown.
        assertEquals(WifiSearchHelper.StateType.unknown, helper.getScanResultState(calls.over.get(0)));
    }
}
