/*
 * Declares the asynchronous printer-control API: init with a callback, device discovery, bonding,
 * connecting, printing, cancelling and state queries. Nested helpers convert between address-type
 * bytes and AddressType and define enums for progress, print failure reasons and adapter events.
 * Factory hands out the implementation from RenviVelAsync and checks through BluetoothUtils
 * whether a device or name is a supported printer.
 */
package com.brabevia.kmlib.renvivelAsync;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.brabevia.kmlib.kmapi.IKMLabel;
import com.brabevia.kmlib.kmcommon.bluetooth.BluetoothUtils;
import com.brabevia.kmlib.kmcommon.common.KMInteger;
import com.brabevia.kmlib.kmcommon.device.RenviVelInfo;
import com.brabevia.kmlib.kmcommon.device.PrinterDevice;
import com.brabevia.kmlib.kmcommon.device.PrinterParam;
import com.brabevia.kmlib.kmcommon.helper.AddressType;
import com.brabevia.kmlib.kmcommon.helper.PrinterConnStatus;
import com.brabevia.kmlib.renvivel.IKMPrinterCallback;

public interface IKMPrinterAsync
{
    /**
     * As an interface field, this is implicitly public static final.
     */
    String DEFAULT_BOND_PASSWORD = "0000";

    /**
     * 初始化
     * @param context 上下文
     * @param listener 异步监听回调接口
     * @return 是否成功
     */
    boolean do_init(Context context, IKMPrinterCallback listener);

    /**
     * 设置打印机参数
     * @param bundle 打印机参数包
     * @return 是否下发成功
     */
    boolean setPrinterParam(Bundle bundle);


    /**
     * 启动发现打印机设备
     * @return 是否启动扫描成功
     */
    boolean do_startDeviceDiscovery(AddressType type, String namePrefix);

    /**
     * 处理NFC发现的设备
     */
    boolean onNfcDiscovery(Intent intent);

    /**
     * 配对打印机设备
     * @param addr 地址
     * @param password 配对密码
     * @return 是否启动配对成功
     */
    boolean do_bond(String addr, String password);
    boolean do_bond(String addr);

    /**
     * 连接打印机设备
     * @param addr 地址
     * @return 是否启动连接成功
     */
    boolean do_connect(String addr);
    boolean do_connectSync(String addr);
    /**
     * 连接打印机设备
     * @param printer 打印机设备
     * @return 是否启动连接成功
     */
    boolean do_connect(PrinterDevice printer);
    boolean do_connectSync(PrinterDevice printer);

    /**
     * 断开当前连接的打印机设备
     */
    void do_disconnect();
    boolean do_refresh();// 刷新当前状态
    boolean do_reconnect();// 重新连接
    boolean do_reconnectSync();// 重新连接
    boolean do_waitPrinterConnStatus(PrinterConnStatus expectStatus, long timeoutMs);// 等待打印机达到指定连接状态

    boolean do_print(Bitmap bitmap, Bundle printParam);
    boolean do_print(IKMLabel label, Bundle printParam);

    /**
     * 取消当前打印任务
     * @param action 指定请求退出的ACTION_参数
     */
     void do_cancel(int action);
     void do_cancel();    // 取消当前打印任务

    /**
     * 结束所有请求
     */
    void do_quit();

    /**
     * 获取当前打印机连接状态
     */
    PrinterConnStatus getPrinterConnStatus();

    RenviVelInfo getPrinterInfo();
    PrinterParam getPrinterParam();
    String getPrinterName();


    abstract class DeviceAddrTypeConverter
    {
        public static AddressType type(byte addrType)
        {
            return type(KMInteger.toInteger(addrType));
        }
        /**
         * WiFi is chosen when the masked bits equal Command's WiFi type. Otherwise bit 0x04
         * decides, so a non-WiFi 0x14 gives BLE and 0x10 gives SPP.
         */
        public static AddressType type(int addrType)
        {
            return (addrType & Command.DEVICE_ADDRTYPE_WIFI_MASK) == Command.DEVICE_ADDRTYPE_WIFI_TYPE ? AddressType.WiFi : (addrType & 0x04) == 0x04 ? AddressType.BLE : AddressType.SPP;
        }
        /**
         * Switches on the ordinal, so reordering AddressType's constants changes the result.
         * Ordinal 2 gives 0x14, ordinal 3 gives 0xF0, and every other ordinal gives 0x10.
         */
        public static int type(AddressType type)
        {
            int ret = 0x10;
            switch (type.ordinal())
            {
                case 2: ret = 0x14; break;
                case 3: ret = 0xF0; break;
            }
            return ret;
        }
    }

    enum GeneralProgress
    {
        Start,
        Success, Success2,
        Failed, Cancelled, Timeout,
        Info,
    }

    /**
     * toString returns the Chinese description, so logging or concatenating a value shows that
     * text instead of the constant name.
     */
    enum PrintFailReason
    {
        OK("正常"),
        IsPrinting("正在打印"),
        IsRotating("正在旋转"),
        VolTooLow("电量太低"),
        VolTooHigh("电量太高"),
        TphNotFound("打印头未找到"),
        TphTooHot("打印头发热"),
        TphOpened("打印头打开了"),
        CoverOpened("盖子打开"),
        NoPaper("缺纸"),
        Cancelled("已取消"),
        Timeout("超时"),
        Other("其他状况")
        ;

        private String desp;
        PrintFailReason(String desp)
        {
            this.desp = desp;
        }

        @Override
        public String toString() {
            return desp;
        }
    }

    /**
     * 蓝牙适配器信息
     */
    enum AdapterInfo
    {
        AdapterEnabling,
        AdapterEnabled,
        AdapterDisabled,
        DeviceBonding,
        DeviceBonded,
        DeviceUnbonded,
    }

    class Factory
    {
        /**
         * Delegates to RenviVelAsync.getInstance, so callers depend only on this interface.
         */
        public static IKMPrinterAsync getInstance()
        {
            return RenviVelAsync.getInstance();
        }

        /**
         * A device counts as supported whenever BluetoothUtils reports any address type other than
         * None. The String overload applies the same test to a name.
         */
        public static boolean isPrinterSupported(BluetoothDevice device)
        {
            return BluetoothUtils.getPrinterType(device) != AddressType.None;
        }

        public static boolean isPrinterSupported(String name)
        {
            return BluetoothUtils.getPrinterType(name) != AddressType.None;
        }
    }
}
