/*
 * Runnable that starts a BLE scan through the helper's doSearchBluetoothBLE with the listener
 * given at construction, so the scan starts on whichever thread runs it and searchMode becomes
 * bluetooth_ble.
 */
package com.ixvodor.wewinprinter_api;

import android.os.Handler;

import com.ixvodor.wewinprinter_connect.bluetooth.BluetoothBLESearchHelper;

class ixvodorPrinterConnectionHelperBleSearch implements Runnable {

    final ixvodorPrinterConnectionHelper helper;
    private final Handler mHandler;
    private final BluetoothBLESearchHelper.SearchBluetoothBLEListener searchBluetoothBLEListener;

    ixvodorPrinterConnectionHelperBleSearch(ixvodorPrinterConnectionHelper inst, Handler handler, BluetoothBLESearchHelper.SearchBluetoothBLEListener listener) {
        helper = inst;
        mHandler = handler;
        searchBluetoothBLEListener = listener;
    }

    public void run() {
        helper.doSearchBluetoothBLE(this.searchBluetoothBLEListener);
    }
}
