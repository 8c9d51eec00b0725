/*
 * Scans the adapter's bonded devices in iteration order and prints on the first one whose name and
 * address pass the T10 check. Later matches are never tried, even when that first device fails to
 * connect, and devices with a null name are skipped.
 */
package com.brabevia.kmlib.renvivelSync;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.brabevia.kmlib.kmcommon.bluetooth.PrinterT10Sync;
import com.brabevia.kmlib.kmcommon.device.PrinterDevice;
import com.brabevia.kmlib.kmcommon.device.SupportedPrinters;

/**
 * 在已配对的 T10 打印机上同步打印一张位图：连接、打印、断开。
 */
public class RenviVelT10Sync {

    /**
     * @param bmp    位图
     * @param params 打印参数 (见 PrinterT10Sync.printSynchronous)，可为 null
     * @return 打印数据已发出返回 true；没有已配对的 T10 或连接失败返回 false
     */
    public boolean doPrint(Bitmap bmp, Bundle params) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || bmp == null)
            return false;
        for (BluetoothDevice dev : adapter.getBondedDevices()) {
            String name = dev.getName();
            if (name != null && SupportedPrinters.isT10Printer(name, dev.getAddress())) {
                PrinterT10Sync printer = new PrinterT10Sync(null, null);
                if (!printer.connectSynchronous(new PrinterDevice(name, dev.getAddress())))
                    return false;
                // The finally disconnects whether printSynchronous returns or throws, so the
                // connection is closed before the result leaves doPrint.
                try {
                    return printer.printSynchronous(bmp, params);
                } finally {
                    printer.disconnectSynchronous();
                }
            }
        }
        return false;
    }
}
