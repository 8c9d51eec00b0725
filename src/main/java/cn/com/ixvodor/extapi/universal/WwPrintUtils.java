/*
 * A singleton front end that turns caller data into label print jobs and sends them to the right
 * printer path. asyncPrint rejects the call if the API is busy, builds a list of Label and Bitmap
 * items with createLabelList, then picks a path: Wi-Fi if a non-empty SSID is stored, otherwise
 * the bound device's own type. W10 and old H50 print synchronously on their own objects; serial,
 * Bluetooth and Wi-Fi go through commonPrint and operateApi's listeners. syncPrint and
 * previewPrint wrap asyncPrint. The static context is replaced on every getInstance call. The
 * darkness, cut, connect and print paths each register their own connection listener on the one
 * operateApi.
 */
package cn.com.ixvodor.extapi.universal;

import android.content.Context;
import android.graphics.Bitmap;

import cn.com.ixvodor.extapi.bitmap.BitmapUtils;
import cn.com.ixvodor.extapi.crash.CrashHandler;
import cn.com.ixvodor.extapi.declare.PrinterH50;
import cn.com.ixvodor.extapi.declare.PrinterW10;
import cn.com.ixvodor.extapi.imp.IPrintLabelCallback;
import cn.com.ixvodor.extapi.imp.IPrintPieceLabelCallback;
import cn.com.ixvodor.extapi.imp.IPrintPreviewCallback;
import cn.com.ixvodor.extapi.imp.IPrintSetCallback;
import cn.com.ixvodor.extapi.imp.OperatePrinterThreadClass;
import cn.com.ixvodor.extapi.imp.SetLabelParamThreadClass;
import cn.com.ixvodor.extapi.imp.SyncPrintLabelCallbackClass;
import cn.com.ixvodor.extapi.imp.SyncPrinterConnectionClass;
import cn.com.ixvodor.extapi.model.Label;
import cn.com.ixvodor.extapi.permissions.PermissionsChecker;
import cn.com.ixvodor.extapi.toast.ApplicationUtil;
import cn.com.ixvodor.extapi.toast.ToastUtils;
import cn.com.ixvodor.extapi.ui.PreviewDialog;
import cn.com.ixvodor.extapi.ui.UIUtils;

import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI;
import com.ixvodor.wewinprinter_connect.bluetooth.BluetoothSearchHelper;
import com.ixvodor.wewinprinter_connect.wifi.WifiSearchHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * WwPrintUtils类，通用打印工具类
 */
public class WwPrintUtils {
    public static boolean ifDebug = false;                          //是否输出调试信息
    public static boolean previewFollowPaperDirection = true;       //预览与打印纸张的方向是否一致
    public static boolean cancelAlignmentAutoSwitch = true;         //取消对齐方式关联的策略开关

    /**
     * In seconds; every doOpenConnection call that passes a timeout multiplies it by 1000, giving
     * 5000 ms.
     */
    private static final int CONNECT_DEVICE_TIMEOUT = 5;            //连接打印机的超时时间（秒）

    private static final String version = "0.1.8";                  //SDK版本

    /**
     * Static and overwritten by every getInstance call, even after the singleton exists, so each
     * method uses the context passed most recently.
     */
    private static Context context;
    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a reference
     * to a half-built object.
     */
    private static volatile WwPrintUtils instance = null;           //单例模式
    private ixvodorPrinterOperateAPI operateApi;                      //API对象
    private PrinterW10 w10;                                         //T-W10
    private PrinterH50 h50;                                         //T-H50(旧版)
    /**
     * Read only when commonPrint builds the operation listener, so it must be set before a serial,
     * Bluetooth or Wi-Fi print starts to take effect for that job.
     */
    private IPrintPieceLabelCallback iPrintPieceLabelCallback;      //逐张标签打印回调接口

    public void setiPrintPieceLabelCallback(IPrintPieceLabelCallback iPrintPieceLabelCallback) {
        this.iPrintPieceLabelCallback = iPrintPieceLabelCallback;
    }

    /**
     * 获取SDK的版本号
     * @return SDK版本号
     */
    public String getVersion() {
        return version;
    }

    /**
     * 获取连接类型（废弃）
     * @see WwPrintUtils#autoConnectType()
     * @return unknow
     */
    @Deprecated
    public WwCommon.ConnectType getConnectType() {
        return WwCommon.ConnectType.unknow;
    }

    /**
     * 设置指定连接类型（废弃）
     * @param connectType   连接类型
     * @see WwPrintUtils#autoConnectType()
     * @return WwPrintUtils（废弃）
     */
    @Deprecated
    public WwPrintUtils setConnectType(WwCommon.ConnectType connectType) {
        // The argument is ignored and nothing is stored; the path is always chosen by
        // autoConnectType and the bound device at print time.
        return instance;
    }

    //常规初始化
    private WwPrintUtils(Context context) {
        if (operateApi == null) {
            operateApi = ixvodorPrinterOperateAPI.getInstance(context);
            operateApi.setOutputDebugMessage(false);
        }
        if (w10 == null) {
            w10 = new PrinterW10();
        }
        if (h50 == null) {
            h50 = new PrinterH50();
        }

        //模块默认初始化
        CrashHandler.getInstance().init(context);
        PermissionsChecker.getInstance().init(context);
        ToastUtils.init(ApplicationUtil.application());
    }

    /**
     * 获取WwPrintUtils实例对象
     * @param _context  上下文
     * @return  WwPrintUtils对象
     */
    public static WwPrintUtils getInstance(Context _context) {
        // Assigned before the singleton check so a later call with a fresh Activity context
        // replaces a stale one used by previews, Wi-Fi lookup and doOperatePrinter.
        context = _context;
        // Double-checked locking: the unsynchronized test skips the lock once the instance exists,
        // and the second test inside the lock stops two racing threads from both constructing it.
        if (instance == null) {
            synchronized (WwPrintUtils.class) {
                if (instance == null) {
                    instance = new WwPrintUtils(_context);
                }
            }
        }
        return instance;
    }

    //获取当前连接的设备类型，优先级：网络设备>蓝牙设备
    private WwCommon.ConnectType autoConnectType() {
        // Wi-Fi is returned only when the stored Wi-Fi device is a non-empty String; null, an
        // empty string or any non-String object all give bluetooth, so this method never returns
        // unknow.
        WwCommon.ConnectType connectType;
        Object obj = WwBoundDeviceUtils.getWwWifiDevice(context).getDevice();
        if (obj instanceof String) {
            String ssid = (String) obj;
            if (ssid != null && !ssid.equals("")) {
                System.out.println("使用WIFI连接，进行打印");
                connectType = WwCommon.ConnectType.wifi;
            } else {
                System.out.println("使用蓝牙连接，进行打印");
                connectType = WwCommon.ConnectType.bluetooth;
            }
        } else {
            System.out.println("使用蓝牙连接，进行打印");
            connectType = WwCommon.ConnectType.bluetooth;
        }
        return connectType;
    }

    //设置黑度操作，若未连接打印机则先自动连接到打印机
    public void singleSetDarkness(int darkness, IPrintSetCallback iPrintSetCallback) {
        // When not connected, the command is deferred into a connection listener that runs once
        // the connection result arrives; the listener is registered before doOpenConnection so the
        // result reaches it. Success is reported right after the command call, without checking
        // any outcome.
        if (!operateApi.isConnected()) {
            operateApi.setIPrinterConnectionInterface(new ixvodorPrinterOperateAPI.IPrinterConnectionInterface() {
                @Override
                public void OnPrinterConnectionChangeListener(boolean isConnected, Object device) {
                    if (isConnected) {
                        operateApi.doOperatePrinterCommand(ixvodorPrinterOperateAPI.OperatePrinterType.operateDarkness, darkness);
                        if (iPrintSetCallback != null) {
                            iPrintSetCallback.OnSetResultEvent(WwCommon.SetResult.darknessSetSuccess);
                        }
                    } else {
                        ToastUtils.show("打印机连接失败");
                        if (iPrintSetCallback != null) {
                            iPrintSetCallback.OnSetResultEvent(WwCommon.SetResult.darknessSetfailed);
                        }
                    }
                }
                @Override
                public void OnPrinterDisconnectChangeListener(ixvodorPrinterOperateAPI.PrinterDisconnectReason printerDisconnectReason) {
                    ToastUtils.show("连接断开，原因:" + printerDisconnectReason);
                }
            });
            // autoConnectType yields only bluetooth or wifi, so the failure branch is reached only
            // for Wi-Fi with a null context.
            WwCommon.ConnectType connectType = autoConnectType();
            if (connectType == WwCommon.ConnectType.bluetooth) {
                operateApi.doOpenConnection(ixvodorPrinterOperateAPI.ixvodorPrinterOperatePrinterType.bluetooth, WwBoundDeviceUtils.getWwBoundDevice().getDevice(), CONNECT_DEVICE_TIMEOUT * 1000);
            } else if (connectType == WwCommon.ConnectType.wifi && context != null) {
                operateApi.doOpenConnection(ixvodorPrinterOperateAPI.ixvodorPrinterOperatePrinterType.wifi, WwBoundDeviceUtils.getWwWifiDevice(context).getDevice(), CONNECT_DEVICE_TIMEOUT * 1000);
            } else {
                ToastUtils.show("黑度设置失败");
                if (iPrintSetCallback != null) {
                    iPrintSetCallback.OnSetResultEvent(WwCommon.SetResult.darknessSetfailed);
                }
            }
        } else {
            operateApi.doOperatePrinterCommand(ixvodorPrinterOperateAPI.OperatePrinterType.operateDarkness, darkness);
            if (iPrintSetCallback != null) {
                iPrintSetCallback.OnSetResultEvent(WwCommon.SetResult.darknessSetSuccess);
            }
        }
    }

    //设置切刀选项操作，若未连接打印机则先自动连接到打印机
    public void singleSetCutOption(WwCommon.CutOption cutOption, IPrintSetCallback iPrintSetCallback) {
        // Option0 sends the tear-paper command and Option1 the manual-cut command. Any other value
        // sends nothing but still reports cutOptionSetSuccess, both here and in the connected
        // branch.
        if (!operateApi.isConnected()) {
            operateApi.setIPrinterConnectionInterface(new ixvodorPrinterOperateAPI.IPrinterConnectionInterface() {
                @Override
                public void OnPrinterConnectionChangeListener(boolean isConnected, Object device) {
                    if (isConnected) {
                        if (cutOption == WwCommon.CutOption.Option0) {
                            operateApi.doOperatePrinterCommand(ixvodorPrinterOperateAPI.OperatePrinterType.operateTearPaper, 0);
                        } else if (cutOption == WwCommon.CutOption.Option1) {
                            operateApi.doOperatePrinterCommand(ixvodorPrinterOperateAPI.OperatePrinterType.operateManualCuttingPaper, 0);
                        }
                        if (iPrintSetCallback != null) {
                            iPrintSetCallback.OnSetResultEvent(WwCommon.SetResult.cutOptionSetSuccess);
                        }
                    } else {
                        ToastUtils.show("打印机连接失败");
                        if (iPrintSetCallback != null) {
                            iPrintSetCallback.OnSetResultEvent(WwCommon.SetResult.cutOptionSetfailed);
                        }
                    }
                }
                @Override
                public void OnPrinterDisconnectChangeListener(ixvodorPrinterOperateAPI.PrinterDisconnectReason printerDisconnectReason) {
                    ToastUtils.show("连接断开，原因:" + printerDisconnectReason);
                }
            });
            // Same device selection as singleSetDarkness: the bound device for Bluetooth, the
            // stored Wi-Fi device when a context exists, otherwise an immediate failure callback.
            WwCommon.ConnectType connectType = autoConnectType();
            if (connectType == WwCommon.ConnectType.bluetooth) {
                operateApi.doOpenConnection(ixvodorPrinterOperateAPI.ixvodorPrinterOperatePrinterType.bluetooth, WwBoundDeviceUtils.getWwBoundDevice().getDevice(), CONNECT_DEVICE_TIMEOUT * 1000);
            } else if (connectType == WwCommon.ConnectType.wifi && context != null) {
                operateApi.doOpenConnection(ixvodorPrinterOperateAPI.ixvodorPrinterOperatePrinterType.wifi, WwBoundDeviceUtils.getWwWifiDevice(context).getDevice(), CONNECT_DEVICE_TIMEOUT * 1000);
            } else {
                ToastUtils.show("切刀设置失败");
                if (iPrintSetCallback != null) {
                    iPrintSetCallback.OnSetResultEvent(WwCommon.SetResult.cutOptionSetfailed);
                }
            }
        } else {
            if (cutOption == WwCommon.CutOption.Option0) {
                operateApi.doOperatePrinterCommand(ixvodorPrinterOperateAPI.OperatePrinterType.operateTearPaper, 0);
            } else if (cutOption == WwCommon.CutOption.Option1) {
                operateApi.doOperatePrinterCommand(ixvodorPrinterOperateAPI.OperatePrinterType.operateManualCuttingPaper, 0);
            }
            if (iPrintSetCallback != null) {
                iPrintSetCallback.OnSetResultEvent(WwCommon.SetResult.cutOptionSetSuccess);
            }
        }
    }

    /**
     * 关闭打印机连接和各个初始化端口
     */
    public void closeConnection() {
        // Closes the shared API connection and also the W10 and H50 objects, since those paths
        // print through their own ports.
        operateApi.doCloseConnection();
        w10.Close();
        h50.Close();
    }

    /**
     * 搜索蓝牙设备
     * @param searchBluetoothListener   蓝牙搜索结果
     */
    public void searchDevice(BluetoothSearchHelper.SearchBluetoothListener searchBluetoothListener) {
        // Without fine location permission the search is not started and the listener is never
        // called; only a toast is shown.
        if (PermissionsChecker.getInstance().lacksPermissions("android.permission.ACCESS_FINE_LOCATION")) {
            ToastUtils.show("蓝牙搜索，需要开启定位权限");
            return;
        }
        operateApi.doSearchBluetooth(context, searchBluetoothListener);
    }

    /**
     * 搜索网络设备
     * @param searchWifiListener    网络搜索结果
     */
    public void searchDevice(WifiSearchHelper.SearchWifiListener searchWifiListener) {
        if (PermissionsChecker.getInstance().lacksPermissions("android.permission.ACCESS_FINE_LOCATION")) {
            ToastUtils.show("WIFI搜索，需要开启定位权限");
            return;
        }
        operateApi.doSearchWifi(context, searchWifiListener);
    }

    /**
     * 连接设备
     */
    public void connectDevice(
            ixvodorPrinterOperateAPI.ixvodorPrinterOperatePrinterType operatePrinterType,       //连接的设备类型
            Object deviceObject,                                                            //连接的设备
            ixvodorPrinterOperateAPI.IPrinterConnectionInterface iPrinterConnectionInterface   //连接的结果回调
    ) {
        // Same permission guard as the searches. The caller's listener is registered before
        // opening. Any type other than bluetooth or wifi, such as serialport, does nothing and
        // never calls the listener. No timeout is passed here, unlike the automatic connections.
        if (PermissionsChecker.getInstance().lacksPermissions("android.permission.ACCESS_FINE_LOCATION")) {
            ToastUtils.show("连接打印机，需要开启定位权限");
            return;
        }
        if (operatePrinterType.equals(ixvodorPrinterOperateAPI.ixvodorPrinterOperatePrinterType.bluetooth)) {
            operateApi.setIPrinterConnectionInterface(iPrinterConnectionInterface);
            operateApi.doOpenConnection(operatePrinterType, deviceObject);
        } else if (operatePrinterType.equals(ixvodorPrinterOperateAPI.ixvodorPrinterOperatePrinterType.wifi)) {
            operateApi.setIPrinterConnectionInterface(iPrinterConnectionInterface);
            operateApi.doOpenConnection(operatePrinterType, deviceObject);
        }
    }

    /**
     * 传入待打印数据进行打印
     * 注：同步方法，会阻塞至打印结束，请放入子线程使用
     * @param object        待打印的数据
     * @return 打印结果
     */
    public WwCommon.PrintResult syncPrint(Object object) {
        // Zero permits, so acquire blocks until the callback object releases one. A Semaphore
        // keeps a permit released earlier, so a result delivered synchronously inside asyncPrint,
        // such as on the busy or empty-list paths, is not lost before acquire runs.
        Semaphore mSemaphore = new Semaphore(0);
        SyncPrintLabelCallbackClass syncPrintLabelCallbackClass = new SyncPrintLabelCallbackClass(mSemaphore);
        asyncPrint(object, syncPrintLabelCallbackClass);
        try {
            mSemaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
            ToastUtils.show("未知异常" + e.getMessage());
            // An interrupt while waiting abandons the wait and returns unknowError; the print
            // itself may still be running.
            return WwCommon.PrintResult.unknowError;
        }
        return syncPrintLabelCallbackClass.getPrintResult();
    }

    /**
     * 传入待打印数据进行预览后打印
     * 注：异步方法，结果通过回调接口返回
     * @param object                待打印的数据
     * @param iPrintLabelCallback   打印结果回调接口
     */
    public void previewPrint(Object object, IPrintLabelCallback iPrintLabelCallback) {
        // This list is built only to validate and show the preview. On confirmation asyncPrint
        // rebuilds it from the original object, so changes made to that object in between are
        // printed.
        List<Object> labelList = createLabelList(object);
        if (context != null && UIUtils.isContextExisted(context) && labelList != null) {
            PreviewDialog.getInstance(context).preview(labelList, new IPrintPreviewCallback() {
                @Override
                public void OnPrintAction() {
                    asyncPrint(object, iPrintLabelCallback);
                }
                @Override
                public void OnCancelAction() {
                    //Empty Do Nothing
                }
            });
        } else {
            ToastUtils.show("预览异常-context或者labelList为null");
            if (iPrintLabelCallback != null) {
                iPrintLabelCallback.OnPrintErrorEvent(WwCommon.PrintResult.previewError);
            }
        }
    }

    /**
     * 传入待打印数据进行打印
     * 注：异步方法，结果通过回调接口返回
     * @param object                待打印的数据
     * @param iPrintLabelCallback   打印结果回调接口
     */
    public void asyncPrint(Object object, IPrintLabelCallback iPrintLabelCallback) {
        // Busy is checked first, so a second request during printing or serial work gets
        // printingError before any list is built or connection is touched.
        if (!operateApi.isPrinting() && !operateApi.isSerialWorking()) {
            List<Object> labelList = createLabelList(object);
            if (labelList == null) {
                ToastUtils.show("创建标签异常-labelList为null");
                if (iPrintLabelCallback != null) {
                    iPrintLabelCallback.OnPrintErrorEvent(WwCommon.PrintResult.createLabelError);
                }
                return;
            }
            // Wi-Fi takes priority. Any other result is replaced by the bound device's own type,
            // which may be w10, h50_old, serialport, bluetooth or unknow. For example, with no
            // SSID stored and a bound W10 device, the job goes to w10Print.
            WwCommon.ConnectType connectType = autoConnectType();
            if (connectType != WwCommon.ConnectType.wifi) {
                connectType = WwBoundDeviceUtils.getWwBoundDevice().getConnectType();
            }
            // unknow means neither a stored SSID nor a recognised bound device, so the user is
            // told to connect a printer in system settings first.
            if (connectType == WwCommon.ConnectType.unknow) {
                ToastUtils.show("连接设备异常-未知设备，请先在系统设置连接打印机");
                if (iPrintLabelCallback != null) {
                    iPrintLabelCallback.OnPrintErrorEvent(WwCommon.PrintResult.connectDeviceError);
                }
            } else if (connectType == WwCommon.ConnectType.w10) {
                w10Print(labelList, iPrintLabelCallback);
            } else if (connectType == WwCommon.ConnectType.h50_old) {
                h50OldPrint(labelList, iPrintLabelCallback);
            } else if (connectType == WwCommon.ConnectType.serialport) {
                serialportPrint(labelList, iPrintLabelCallback);
            } else if (connectType == WwCommon.ConnectType.bluetooth) {
                bluetoothSppPrint(labelList, iPrintLabelCallback);
            } else if (connectType == WwCommon.ConnectType.wifi) {
                wifiPrint(labelList, iPrintLabelCallback);
            }
        } else {
            ToastUtils.show("打印机被占用（或正在打印）");
            if (iPrintLabelCallback != null) {
                iPrintLabelCallback.OnPrintErrorEvent(WwCommon.PrintResult.printingError);
            }
        }
    }

    //创建打印数据转为List操作
    private List<Object> createLabelList(Object object) {
        // Only an ArrayList is unpacked. Any other object, such as a single Label or another List
        // type, leaves the list empty, so the method returns null. Callers treat null as an error.
        List<Object> labelList;
        if (object == null) {
            ToastUtils.show("初始调用===============>null");
            labelList = null;
        } else {
            labelList = new ArrayList<>();
            if (object instanceof ArrayList<?>) {
                ArrayList<Object> temp = (ArrayList<Object>) object;
                for (Object o : temp) {
                    if (o instanceof Label) {
                        Label l = (Label) o;
                        // Labels need both sizes positive. For example, [Label 40x30, Label 0x30,
                        // "text"] keeps one label: the second fails this check and the String hits
                        // the unsupported-type toast.
                        if (!(l.getLabelWidth() > 0.0F && l.getLabelHeight() > 0.0F)) {
                            ToastUtils.show("有标签宽度或者高度<=0");
                            continue;
                        }
                        labelList.add(l);
                    } else if (o instanceof  Bitmap) {
                        if (o != null) {
                            labelList.add(o);
                        } else {
                            ToastUtils.show("有空图片");
                        }
                    } else {
                        ToastUtils.show("打印模块支持bitmap和Label数组");
                    }
                }
            }
            // An empty result becomes null so callers have a single failure check.
            if (labelList.size() < 1) {
                ToastUtils.show("初始调用===============> 数量 0");
                labelList = null;
            }
        }
        return labelList;
    }

    private void w10Print(List<Object> labelList, IPrintLabelCallback iPrintLabelCallback) {
        // Each Label or Bitmap is rendered to a bitmap at the Dots8 DPI value before being handed
        // to the W10 object.
        List<Bitmap> labelBitmapList = BitmapUtils.createLabelBitmap(labelList, WwCommon.DPIDots.Dots8.getValue(), false);
        if (labelBitmapList == null || labelBitmapList.size() < 1) {
            ToastUtils.show("W10创建标签异常");
            if (iPrintLabelCallback != null) {
                iPrintLabelCallback.OnPrintErrorEvent(WwCommon.PrintResult.createLabelError);
            }
            return;
        }
        // Only a return of 3 counts as success; every other value is reported as printError. With
        // a null callback the result is not reported at all.
        int reBack = w10.LabelPrint(labelBitmapList, 1);
        if (iPrintLabelCallback != null) {
            if (reBack == 3) {
                iPrintLabelCallback.OnPrintSuccessEvent();
            } else {
                ToastUtils.show("W10打印异常");
                iPrintLabelCallback.OnPrintErrorEvent(WwCommon.PrintResult.printError);
            }
        }
    }

    private void h50OldPrint(List<Object> labelList, IPrintLabelCallback iPrintLabelCallback) {
        // Same rendering as the W10 path; each bitmap is then wrapped in the map form
        // PrintContent_H50 takes.
        List<Bitmap> labelBitmapList = BitmapUtils.createLabelBitmap(labelList, WwCommon.DPIDots.Dots8.getValue(), false);
        if (labelBitmapList != null && labelBitmapList.size() >= 1) {
            ArrayList<HashMap<String, Object>> listHash = new ArrayList<>();
            int width = 0;
            int height = 0;
            // width and height end up holding the last bitmap's size, and that one pair is passed
            // for the whole list.
            for (Bitmap bitmap : labelBitmapList) {
                width = bitmap.getWidth();
                height = bitmap.getHeight();
                HashMap<String, Object> newMap = PrinterH50.GetPrintHashMap(bitmap);
                listHash.add(newMap);
            }
            // The gap comes from operateApi even though printing goes through h50. As with W10,
            // only a return of 3 is reported as success.
            int reBack = h50.PrintContent_H50(listHash, 1, context, width, height, operateApi.getDdfGap());
            if (iPrintLabelCallback != null) {
                if (reBack == 3) {
                    iPrintLabelCallback.OnPrintSuccessEvent();
                } else {
                    ToastUtils.show("H50打印异常");
                    iPrintLabelCallback.OnPrintErrorEvent(WwCommon.PrintResult.printError);
                }
            }
        } else {
            ToastUtils.show("H50创建标签异常");
            if (iPrintLabelCallback != null) {
                iPrintLabelCallback.OnPrintErrorEvent(WwCommon.PrintResult.createLabelError);
            }
        }
    }

    private void serialportPrint(List<Object> labelList, IPrintLabelCallback iPrintLabelCallback) {
        // Serial printing needs no device object, so null is passed through to doOpenConnection.
        commonPrint(labelList, ixvodorPrinterOperateAPI.ixvodorPrinterOperatePrinterType.serialport, null, iPrintLabelCallback);
    }

    private void bluetoothSppPrint(List<Object> labelList, IPrintLabelCallback iPrintLabelCallback) {
        // Fails early with connectError when no paired device is bound, rather than letting
        // doOpenConnection receive null.
        if (WwBoundDeviceUtils.getWwBoundDevice().getDevice() == null) {
            ToastUtils.show("连接蓝牙操作异常-未获取配对打印机");
            if (iPrintLabelCallback != null) {
                iPrintLabelCallback.OnPrintErrorEvent(WwCommon.PrintResult.connectError);
            }
        } else {
            commonPrint(labelList, ixvodorPrinterOperateAPI.ixvodorPrinterOperatePrinterType.bluetooth, WwBoundDeviceUtils.getWwBoundDevice().getDevice(), iPrintLabelCallback);
        }
    }

    private void wifiPrint(List<Object> labelList, IPrintLabelCallback iPrintLabelCallback) {
        // The Wi-Fi device is looked up through the context, so a null context is reported as
        // connectError before any connection attempt.
        if (context == null) {
            ToastUtils.show("连接WIFI操作异常-context为null");
            if (iPrintLabelCallback != null) {
                iPrintLabelCallback.OnPrintErrorEvent(WwCommon.PrintResult.connectError);
            }
        } else {
            commonPrint(labelList, ixvodorPrinterOperateAPI.ixvodorPrinterOperatePrinterType.wifi, WwBoundDeviceUtils.getWwWifiDevice(context).getDevice(), iPrintLabelCallback);
        }
    }

    //串口、蓝牙和WIFI打印统一操作
    private void commonPrint(List<Object> labelList, ixvodorPrinterOperateAPI.ixvodorPrinterOperatePrinterType operatePrinterType, Object device, final IPrintLabelCallback iPrintLabelCallback) {
        // The job size is the number of validated labels, each printed once, with the API's own
        // print button hidden.
        operateApi.setPrintListCount(labelList.size());
        operateApi.setPrintCounts(1);
        operateApi.setHiddenPrintButton(true);

        // Both listeners are registered before connecting or starting, so the API finds them in
        // place when it asks for label parameters and reports progress. The label list is handed
        // to the parameter listener here.
        operateApi.setIPrinterOperationInterface(new OperatePrinterThreadClass(iPrintLabelCallback, iPrintPieceLabelCallback));
        operateApi.setIPrinterSetLabelParamInterface(new SetLabelParamThreadClass(operateApi, labelList, iPrintLabelCallback));

        // If disconnected, a connection listener holding the context and callback is registered
        // before opening, with the 5000 ms timeout; otherwise the print starts at once.
        if (!operateApi.isConnected()) {
            operateApi.setIPrinterConnectionInterface(new SyncPrinterConnectionClass(operateApi, context, iPrintLabelCallback));
            operateApi.doOpenConnection(operatePrinterType, device, CONNECT_DEVICE_TIMEOUT * 1000);
        } else {
            operateApi.doOperatePrinter(context);
        }
    }
}
