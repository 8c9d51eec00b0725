/*
 * Handles connection results for a print task. The constructor shows a non-cancelable connecting
 * dialog when the context exists and the callback is not a SyncPrintLabelCallbackClass, and the
 * connection listener dismisses it under the same test. On success, a serial port already working
 * closes the connection and reports printingError. Otherwise a toast names the Wi-Fi or Bluetooth
 * target and doOperatePrinter starts. A failed connection reports connectError.
 */
package cn.com.ixvodor.extapi.imp;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.os.Handler;
import android.os.Looper;

import cn.com.ixvodor.extapi.toast.ToastUtils;
import cn.com.ixvodor.extapi.ui.AsyncProgressDialog;
import cn.com.ixvodor.extapi.ui.UIUtils;
import cn.com.ixvodor.extapi.universal.WwCommon;

import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI;

/**
 * 打印任务连接打印机回调
 */
public final class SyncPrinterConnectionClass implements ixvodorPrinterOperateAPI.IPrinterConnectionInterface {

    private ixvodorPrinterOperateAPI operateApi;
    private Context context;
    private IPrintLabelCallback iPrintLabelCallback;
    /**
     * Created only when the constructor's conditions hold; otherwise it stays null, which the
     * dismiss check guards against.
     */
    private ProgressDialog progressDialog;

    public SyncPrinterConnectionClass(ixvodorPrinterOperateAPI operateApi,Context context, IPrintLabelCallback iPrintLabelCallback) {
        this.operateApi = operateApi;
        this.context = context;
        this.iPrintLabelCallback = iPrintLabelCallback;
        if(null != context && UIUtils.isContextExisted(context) && !(iPrintLabelCallback instanceof SyncPrintLabelCallbackClass))
        {
            progressDialog = AsyncProgressDialog.initProcessDialog(context, "连接打印机...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    @Override
    public void OnPrinterConnectionChangeListener(boolean connectSuccess, Object object) {
        if(null != progressDialog && UIUtils.isContextExisted(context) && null != context && !(iPrintLabelCallback instanceof SyncPrintLabelCallbackClass))
        {
            progressDialog.dismiss();
        }
        if(connectSuccess) {
            // A busy serial link is treated as a printer already printing: this connection is
            // closed and printingError reported.
            if (operateApi.isSerialWorking()) {
                operateApi.doCloseConnection();
                if (iPrintLabelCallback != null) {
                    iPrintLabelCallback.OnPrintErrorEvent(WwCommon.PrintResult.printingError);
                }
            } else {
                if (null != object) {
                    if (object instanceof WifiInfo) {
                        WifiInfo wifiInfo = (WifiInfo) object;
                        ToastUtils.show("WIFI连接(" + wifiInfo.getSSID() + ")成功");
                    } else if (object instanceof BluetoothDevice) {
                        BluetoothDevice bluetoothPrinter = (BluetoothDevice) object;
                        ToastUtils.show("蓝牙连接(" + bluetoothPrinter.getName() + ")成功");
                    }
                }
                // A SyncPrintLabelCallbackClass runs doOperatePrinter on the listener's own
                // thread; any other callback has it posted to the main looper.
                if (iPrintLabelCallback instanceof SyncPrintLabelCallbackClass) {
                    operateApi.doOperatePrinter(context);
                } else {
                    // The posted Runnable runs on the UI thread after this listener returns, not
                    // inline.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            operateApi.doOperatePrinter(context);
                        }
                    });
                }
            }
        }
        else
        {
            ToastUtils.show("打印机连接失败");
            if (iPrintLabelCallback != null) {
                iPrintLabelCallback.OnPrintErrorEvent(WwCommon.PrintResult.connectError);
            }
        }
    }

    @Override
    public void OnPrinterDisconnectChangeListener(ixvodorPrinterOperateAPI.PrinterDisconnectReason printerDisconnectReason) {
        // A disconnect only shows a toast; no callback is notified.
        ToastUtils.show("连接断开，原因:" + printerDisconnectReason);
    }
}
