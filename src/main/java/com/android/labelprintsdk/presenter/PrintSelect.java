/*
 * Selects a bonded Bluetooth printer that a Printers instance supports and returns its type, MAC
 * address and name, looks bonded devices up by MAC address, and briefly probes a PrinterInstance
 * device. getDefaultPrinter handles none, one or several matches; for several it shows a dialog
 * and blocks in a nested Looper.loop until a listener throws PrintProgress.SelectviewException,
 * which is caught so the array can be returned. chkT20 uses the same exit: it opens a connection,
 * sends an empty byte array, and after 1000 ms closes the connection and throws its own
 * SelectviewException to end the loop. Both blocking methods prepare a Looper when the calling
 * thread has none.
 */
package com.android.labelprintsdk.presenter;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.android.labelprintsdk.utils.Printers;
import com.prilania.bluetooth.BluetoothUtils;
import com.sdk.PrinterInstance;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class PrintSelect {

    //region 打印选取器异常
    public static class SelectviewException extends RuntimeException {
        public static int id = 0;
    }
    //endregion

    Context m_context = null;

    //region 实例化打印选取器
    public PrintSelect(Context context) {
        // Used as the parent context of the selection dialog.
        m_context = context;
    }
    //endregion

    //region 获取默认打印机
    public String[] getDefaultPrinter(Printers printers) throws RuntimeException {
        // Filled as type, MAC address and name.
        String[] address = new String[3];
        List<String[]> printerlist = new ArrayList<>();
        try {
            // Only bonded devices are considered, and names are uppercased before the support
            // check.
            Set<BluetoothDevice> deviceSet = BluetoothUtils.getBondedDevices();
            //region 获取所有支持打印机列表
            for (BluetoothDevice btDevice : deviceSet) {
                String bd = btDevice.getAddress();
                String bn = btDevice.getName() == null ? "" : btDevice.getName().toUpperCase();
                if (printers.isSupportedPrinter(bn)) {
                    // Overwritten on each match, so these slots hold the last supported device
                    // unless a selection below replaces them.
                    address[1] = bd;
                    address[2] = bn;
                    printerlist.add(new String[]{bn, bd});
                }
            }
            //endregion
            //region 列表为空显示返回类型为空
            if (printerlist.size() == 0)
                address[0] = "";
            //endregion
            //region 列表为1自动选择打印并返回类型
            else if (printerlist.size() == 1) {
                // A single supported printer is chosen without showing the dialog.
                address[0] = checkPrinterType2(printerlist.get(0)[0], printerlist.get(0)[1]);
                address[1] = printerlist.get(0)[1];
                address[2] = printerlist.get(0)[0];
            }
            //endregion
            //region 打印机大于1
            else {
                // Entry indexes match printerlist, which the click listener relies on.
                String[] print = new String[printerlist.size()];
                for (int i = 0; i < print.length; i++) {
                    print[i] = printerlist.get(i)[0] + "\n" + printerlist.get(i)[1];
                }
                // Without this, creating the dialog and calling Looper.loop on a plain worker
                // thread would fail.
                if (Looper.myLooper() == null)
                    Looper.prepare();
                //region 显示一个对话框，让用户选择使用哪个打印机
                new AlertDialog.Builder(m_context).setTitle("").setCancelable(true)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                address[0] = "";
                                // PrintProgress's exception type is thrown because that is the
                                // type the catch below handles.
                                throw new PrintProgress.SelectviewException();
                            }
                        })
                        //列表
                        .setSingleChoiceItems(print, 0, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // which indexes printerlist in the same order as the dialog
                                // entries.
                                address[0] = checkPrinterType2(printerlist.get(which)[0], printerlist.get(which)[1]);
                                address[1] = printerlist.get(which)[1];
                                address[2] = printerlist.get(which)[0];
                                throw new PrintProgress.SelectviewException();
                            }
                        }).setNegativeButton("", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        address[0] = "";
                        dialog.dismiss();
                        throw new PrintProgress.SelectviewException();
                    }
                }).show();
                //endregion

                Looper.loop();
            }
            //endregion

        } catch (PrintProgress.SelectviewException e) {

        } catch (Exception e) {
            // Other failures are rethrown as a RuntimeException without a message.
            throw new RuntimeException();
        }
        return address;
    }
    //endregion

    //region 通过Mac地址返回BluetoothDevice
    public BluetoothDevice getDeviceByMacAddr(String findaddr) {
        // Exact, case-sensitive match against bonded devices only; returns null when no bonded
        // device has that address.
        Set<BluetoothDevice> deviceSet = BluetoothUtils.getBondedDevices();
        for (BluetoothDevice btDevice : deviceSet) {
            String bd = btDevice.getAddress();
            if (bd.equals(findaddr))
                return btDevice;
        }
        return null;
    }
    //endregion

    //region 获取T20返回状态
    public void chkT20(BluetoothDevice device) {
        // Blocks the calling thread in Looper.loop until the delayed task throws, about one
        // second.
        try {
            //region 创建接收回调Handle
            if (Looper.myLooper() == null)
                Looper.prepare();
            Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                }
            };
            //endregion
            //region 创建打印机实体尝试连接打印机
            PrinterInstance.getPrinterInstance(device, null, null);
            // Only after a successful open does the empty handler become the receive handler and
            // the empty byte array get sent.
            if (PrinterInstance.mPrinter.openConnection()) {
                PrinterInstance.receiveCallHandler = handler;
                PrinterInstance.mPrinter.sendBytesData(new byte[]{});
            }
            // Runs whether or not the connection opened; it closes any open connection, nulls the
            // static mPrinter, then throws so Looper.loop returns through the catch below.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (PrinterInstance.mPrinter != null) {
                        PrinterInstance.receiveCallHandler = null;
                        PrinterInstance.mPrinter.closeConnection();
                        PrinterInstance.mPrinter = null;
                    }
                    throw new SelectviewException();
                }
            }, 1000);
            //endregion
            Looper.loop();
        } catch (SelectviewException e) {

        }
    }
    //endregion

    private String checkPrinterType2(String name, String address) {
        return name.contains("") ? "" : "";
    }

    //region 检查连接打印机的类型
    private String checkPrinterType(String name, String address) {
        final String[] printerType = {""};
        //region 创建接收回调Handle
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                printerType[0] = "";
            }
        };
        //endregion
        //region 创建打印机实体尝试连接打印机
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Connects with the handler, sends an empty byte array, and schedules the close 1000 ms
        // later, while the value is returned at once, before that delay runs.
        PrinterInstance.getPrinterInstance(bluetoothAdapter.getRemoteDevice(address), null, 0, handler);
        if (PrinterInstance.mPrinter.openConnection()) {
            PrinterInstance.mPrinter.sendBytesData(new byte[]{});
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (PrinterInstance.mPrinter != null) {
                        PrinterInstance.receiveCallHandler = null;
                        PrinterInstance.mPrinter.closeConnection();
                        PrinterInstance.mPrinter = null;
                    }
                }
            }, 1000);
        } else {
            if (name.contains(""))
                printerType[0] = "";
            else
                printerType[0] = "";
        }
        //endregion
        return printerType[0];
    }
    //endregion
}
