/*
 * Extends the printer interface with device discovery, bonding, NFC handling and reading or
 * setting printer parameters, plus a second callback interface that reports each of these through
 * GeneralProgress values. A nested converter maps address types to and from integer codes.
 */
package com.prilania.printer;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;

import com.prilania.common.KMInteger;

@SuppressLint({"DefaultLocale"})
public interface IKMPrinter2 extends IKMPrinter {
    public static final String DEFAULT_BOND_PASSWORD = "0000";

    /**
     * 扫描设备（BLE、SPP）初始化功能
     * @param eAddrType  SPP代表经典蓝牙 ，BLE代表低功耗蓝牙
     * @return  返回值是true表示功能成功启动，失败返回false
     */
    boolean startDeviceDiscovery(AddressType eAddrType);

    void do_cancel(int actions); // 停止一切searching, bonding, 连接中的打印机等

    boolean do_bond(String printerAddr);

    boolean do_bond(String printerAddr, String password);

    boolean onNfcDiscovery(Intent intent);

    boolean setPrinterParam(Bundle data);



    PrinterParam getPrinterParam();

    public enum GeneralProgress{
        Start,
        Success,
        Success2,
        Failed,
        Cancelled,
        Timeout,
        Info,
    }

    public interface IKMPrinterCallback2 extends  IKMPrinterCallback{
        void onDeviceDiscovery(GeneralProgress progress, Object device);

        void onBondProgress(PrinterAddress addr, GeneralProgress Progress);

        void onPrinterParamChanged(PrinterAddress addr, PrinterParam oldParam, PrinterParam newParam);

        void onSetParamProgress(PrinterAddress addr, GeneralProgress Progress);

    }


    interface PrinterParamName extends PrintParamName {
        public static final String LANGUAGE = "LANGUAGE";
        public static final String MOTOR_MODE = "MOTOR_MODE";
        public static final String AUTO_POWEROFF = "AUTO_POWEROFF";
    }


    public static abstract class DeviceAddrTypeConverter {

        /**
         * Converts the byte through KMInteger, then applies the bit tests of the int overload
         * below.
         */
        public static AddressType type(byte nType) {
            return type(KMInteger.toInteger(nType));
        }


        /**
         * Maps by enum position rather than by constant: ordinal 2 gives 20, ordinal 3 gives 240,
         * and every other ordinal gives 16, so reordering AddressType changes the result; a null
         * argument throws on ordinal().
         */
        public static int type(AddressType nType) {
            int value;
            switch (nType.ordinal()) {
                case 2:
                    value = 20;
                    break;
                case 3:
                    value = 240;
                    break;
                default:
                    value = 16;
                    break;
            }
            return value;
        }



        /**
         * WiFi is tested first, so a code matching the WiFi mask is WiFi even when the value-4 bit
         * is set; otherwise that bit means BLE and anything else SPP, e.g. 16 has it clear and
         * yields SPP unless the WiFi test matches.
         */
        public static AddressType type(int nType) {
            // 高4位全1为WiFi，第2位为1为BLE，否则为SPP
            return (nType & Command.DEVICE_ADDRTYPE_WIFI_MASK) == Command.DEVICE_ADDRTYPE_WIFI_TYPE ? AddressType.WiFi : (nType & 4) == 4 ? AddressType.BLE : AddressType.SPP;
        }




    }

}
