/*
 * Detects which printer the phone is set up to use and packs the result into a WwBoundDevice
 * holding a connect type, a device type and a device slot. getWwBoundDevice reads the default
 * Bluetooth adapter: the adapter's own name can mark the host as a serial-port H5, and otherwise
 * the first bonded device whose lowercased name matches a known prefix decides the result.
 * getWwWifiDevice instead matches the lowercased SSID of the joined Wi-Fi network, after checking
 * the context, the Wi-Fi adapter and the fine-location permission. Both methods are static, keep
 * no state between calls, and return an object even when nothing matches.
 */
package cn.com.ixvodor.extapi.universal;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import cn.com.ixvodor.extapi.permissions.PermissionsChecker;

import com.ixvodor.wewinprinter_utils.ixvodorPrinterNetWorkUtil;

import java.util.Set;

public class WwBoundDeviceUtils {

    /*
    获取指定已经绑定的打印机
     */
    public static WwBoundDevice getWwBoundDevice() {
        // The result starts as bluetooth/unknow/null. An enabled adapter whose bonded devices
        // match no prefix therefore still returns connect type bluetooth with device type unknow
        // and no device, so the device type, not the connect type, tells whether a printer was
        // found.
        WwBoundDevice wwBoundDevice = new WwBoundDevice();
        WwCommon.ConnectType connectType = WwCommon.ConnectType.bluetooth;
        WwCommon.DeviceType deviceType = WwCommon.DeviceType.unknow;
        BluetoothDevice bluetoothDevice = null;
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // getDefaultAdapter gives null on hardware without Bluetooth; that case and a switched-off
        // adapter both go to the else branch.
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            // When the phone's own adapter name contains h50 or ixvodor h5, the host itself is taken
            // as an H5 reached over the serial port, and bonded devices are never examined.
            if (bluetoothAdapter.getName().toLowerCase().contains("h50") || bluetoothAdapter.getName().toLowerCase().contains("ixvodor h5")) {//H5
                // The device slot stays null in this case, so only the connect and device types
                // describe the host.
                connectType = WwCommon.ConnectType.serialport;
                deviceType = WwCommon.DeviceType.h50;

                wwBoundDevice.setConnectType(connectType);
                wwBoundDevice.setDeviceType(deviceType);
                wwBoundDevice.setDevice(bluetoothDevice);
            } else {
                // Only bonded (paired) devices are examined; a printer that is in range but
                // unpaired is never found.
                Set<BluetoothDevice> list = bluetoothAdapter.getBondedDevices();//通过BluetoothAdapter获取已经绑定的蓝牙设备
                // The first device that matches any rule wins through break. The set's iteration
                // order is not fixed by this code, so with two matching printers paired, either
                // may be returned.
                for (BluetoothDevice device : list) {
                    // Bonded devices can report a null name; skipping them keeps toLowerCase from
                    // throwing.
                    if (device.getName() == null) {
                        continue;
                    }
                    // Lowercasing makes every prefix test case-insensitive, e.g. "P20-1234" and
                    // "p20-1234" both hit the p20 rule.
                    String devicename = device.getName().toLowerCase();
                    if (devicename.startsWith("p1200")) {//p1200
                        connectType = WwCommon.ConnectType.bluetooth;
                        deviceType = WwCommon.DeviceType.p1200;
                        bluetoothDevice = device;
                        break;
                    }
                    // This check must stay ahead of the plain h50 rule below. "h50 printer x" also
                    // starts with "h50" and would otherwise be taken as h50_old with no device.
                    if (devicename.startsWith("h50 printer") || devicename.contains("ixvodor h5")) {//H5
                        connectType = WwCommon.ConnectType.bluetooth;
                        deviceType = WwCommon.DeviceType.h50;
                        bluetoothDevice = device;
                        break;
                    }
                    // Any other name starting with h50 selects the h50_old connect type. Like the
                    // w10 rule, it returns no BluetoothDevice, so the result carries only the two
                    // types.
                    if (devicename.startsWith("h50")) {//H50
                        connectType = WwCommon.ConnectType.h50_old;
                        deviceType = WwCommon.DeviceType.h50;
                        bluetoothDevice = null;
                        break;
                    }
                    // p20, p30 and p31 are distinct three-character prefixes, so a name such as
                    // "p31-01" fails the p30 test and reaches its own rule.
                    if (devicename.startsWith("p20")) {//P20
                        connectType = WwCommon.ConnectType.bluetooth;
                        deviceType = WwCommon.DeviceType.p20;
                        bluetoothDevice = device;
                        break;
                    }
                    if (devicename.startsWith("p30")) {//P30
                        connectType = WwCommon.ConnectType.bluetooth;
                        deviceType = WwCommon.DeviceType.p30;
                        bluetoothDevice = device;
                        break;
                    }
                    if (devicename.startsWith("p31")) {//P31
                        connectType = WwCommon.ConnectType.bluetooth;
                        deviceType = WwCommon.DeviceType.p31;
                        bluetoothDevice = device;
                        break;
                    }
                    // Any name starting with ixvodor counts as W10 unless it already contained ixvodor
                    // h5 above, so this branch must stay after the H5 check.
                    if (devicename.startsWith("w10") || devicename.startsWith("ixvodor")) {//W10
                        connectType = WwCommon.ConnectType.w10;
                        deviceType = WwCommon.DeviceType.w10;
                        // As with h50_old, the device slot is cleared even though a bonded device
                        // matched.
                        bluetoothDevice = null;
                        break;
                    }
                    if (devicename.startsWith("p50")) {//P50
                        connectType = WwCommon.ConnectType.bluetooth;
                        deviceType = WwCommon.DeviceType.p50;
                        bluetoothDevice = device;
                        break;
                    }
                    if (devicename.startsWith("p51")) {//P51
                        connectType = WwCommon.ConnectType.bluetooth;
                        deviceType = WwCommon.DeviceType.p51;
                        bluetoothDevice = device;
                        break;
                    }
                    // The p70s exclusion makes this test independent of order: "p70s-2" fails here
                    // and reaches the p70s rule, while "p70-2" stops here.
                    if (devicename.startsWith("p70") && !devicename.startsWith("p70s")) {//P70
                        connectType = WwCommon.ConnectType.bluetooth;
                        deviceType = WwCommon.DeviceType.p70;
                        bluetoothDevice = device;
                        break;
                    }
                    if (devicename.startsWith("p70s")) {//p70s
                        connectType = WwCommon.ConnectType.bluetooth;
                        deviceType = WwCommon.DeviceType.p70s;
                        bluetoothDevice = device;
                        break;
                    }
                    // Both prefixes map to the one hs50 device type. "ds51" does not start with
                    // "ds50", so the DS51 rule never collides with this one.
                    if (devicename.startsWith("ds50") || devicename.startsWith("hs50")) {//HS50/DS50
                        connectType = WwCommon.ConnectType.bluetooth;
                        deviceType = WwCommon.DeviceType.hs50;
                        bluetoothDevice = device;
                        break;
                    }
                    if (devicename.startsWith("ds51")) {//DS51
                        connectType = WwCommon.ConnectType.bluetooth;
                        deviceType = WwCommon.DeviceType.ds51;
                        bluetoothDevice = device;
                        break;
                    }
                    // Both prefixes report the tp60 device type.
                    if (devicename.startsWith("tb60") || devicename.startsWith("tp60")) {//Tp60/Tb60
                        connectType = WwCommon.ConnectType.bluetooth;
                        deviceType = WwCommon.DeviceType.tp60;
                        bluetoothDevice = device;
                        break;
                    }
                    if (devicename.startsWith("ds60")) {//DS60
                        connectType = WwCommon.ConnectType.bluetooth;
                        deviceType = WwCommon.DeviceType.ds60;
                        bluetoothDevice = device;
                        break;
                    }
                    if (devicename.startsWith("cp50")) {//CP50
                        connectType = WwCommon.ConnectType.bluetooth;
                        deviceType = WwCommon.DeviceType.cp50;
                        bluetoothDevice = device;
                        break;
                    }
                }
            }
        } else {
            // Unlike the bluetooth default set above, an absent or disabled adapter reports
            // connect type unknow. This lets callers tell "no Bluetooth" apart from "Bluetooth on
            // but no match".
            connectType = WwCommon.ConnectType.unknow;
            deviceType = WwCommon.DeviceType.unknow;

            wwBoundDevice.setConnectType(connectType);
            wwBoundDevice.setDeviceType(deviceType);
            wwBoundDevice.setDevice(bluetoothDevice);
        }

        // These writes run on every path and record the loop's choice; in the serial-port and
        // no-adapter branches they repeat the values already set there.
        wwBoundDevice.setConnectType(connectType);
        wwBoundDevice.setDeviceType(deviceType);
        wwBoundDevice.setDevice(bluetoothDevice);

        return wwBoundDevice;
    }

    /**
     * Matches the lowercased SSID prefix against the same printer names as the Bluetooth rules,
     * minus the h50, w10 and ixvodor ones. Every match reports connect type wifi.
     */
    public static WwBoundDevice getWwWifiDevice(Context context){
        WwBoundDevice wwBoundDevice = new WwBoundDevice();
        WwCommon.ConnectType connectType = WwCommon.ConnectType.unknow;
        WwCommon.DeviceType deviceType = WwCommon.DeviceType.unknow;
        // The device slot holds a String here, the SSID, whereas the Bluetooth method stores a
        // BluetoothDevice or null.
        String device = "";
        try {
            // The unknown defaults are stored before any check, so each early return below hands
            // back unknow types with an empty device string. So does an exception caught at the
            // end.
            wwBoundDevice.setConnectType(connectType);
            wwBoundDevice.setDeviceType(deviceType);
            wwBoundDevice.setDevice(device);

            // Each failed precondition prints a message to standard output and returns the
            // defaults rather than throwing.
            if (context == null)
            {
                System.out.println("Context为null");
                return wwBoundDevice;
            }

            boolean isWifEnabled = ixvodorPrinterNetWorkUtil.isEnableWIFIAdapter(context);
            if(!isWifEnabled){
                System.out.println("WiFi未打开");
                return wwBoundDevice;
            }

            // Android withholds the real SSID from apps lacking location permission, so a missing
            // permission is handled like Wi-Fi being off.
            if (PermissionsChecker.getInstance().lacksPermissions("android.permission.ACCESS_FINE_LOCATION")) {
                System.out.println("未获得定位权限");
                return wwBoundDevice;
            }

            // A null SSID becomes "", which starts with none of the prefixes, so the chain falls
            // through and both types stay unknow.
            String devicename = ixvodorPrinterNetWorkUtil.getWifiSSID(context) == null ? "" : ixvodorPrinterNetWorkUtil.getWifiSSID(context).toLowerCase();
            // In this else-if chain only the first matching prefix applies, and the p70s exclusion
            // keeps "p70s…" names out of the p70 branch.
            if (devicename.startsWith("p1200")) {//p1200
                deviceType = WwCommon.DeviceType.p1200;
                connectType = WwCommon.ConnectType.wifi;
                device = devicename;
            }else if (devicename.startsWith("p20")) {//P20
                deviceType = WwCommon.DeviceType.p20;
                connectType = WwCommon.ConnectType.wifi;
                device = devicename;
            }else if (devicename.startsWith("p30")) {//P30
                deviceType = WwCommon.DeviceType.p30;
                connectType = WwCommon.ConnectType.wifi;
                device = devicename;
            }else if (devicename.startsWith("p31")) {//P31
                deviceType = WwCommon.DeviceType.p31;
                connectType = WwCommon.ConnectType.wifi;
                device = devicename;
            }else if (devicename.startsWith("p50")) {//P50
                deviceType = WwCommon.DeviceType.p50;
                connectType = WwCommon.ConnectType.wifi;
                device = devicename;
            }else if (devicename.startsWith("p51")) {//P51
                deviceType = WwCommon.DeviceType.p51;
                connectType = WwCommon.ConnectType.wifi;
                device = devicename;
            }else if (devicename.startsWith("p70") && !devicename.startsWith("p70s")) {//P70
                deviceType = WwCommon.DeviceType.p70;
                connectType = WwCommon.ConnectType.wifi;
                device = devicename;
            }else if (devicename.startsWith("p70s")) {//p70s
                deviceType = WwCommon.DeviceType.p70s;
                connectType = WwCommon.ConnectType.wifi;
                device = devicename;
            }else if (devicename.startsWith("ds50") || devicename.startsWith("hs50")) {//HS50/DS50
                deviceType = WwCommon.DeviceType.hs50;
                connectType = WwCommon.ConnectType.wifi;
                device = devicename;
            }else if (devicename.startsWith("ds51")) {//DS51
                deviceType = WwCommon.DeviceType.ds51;
                connectType = WwCommon.ConnectType.wifi;
                device = devicename;
            }else if (devicename.startsWith("tb60") || devicename.startsWith("tp60")) {//Tp60/Tb60
                deviceType = WwCommon.DeviceType.tp60;
                connectType = WwCommon.ConnectType.wifi;
                device = devicename;
            }else if (devicename.startsWith("ds60")) {//DS60
                deviceType = WwCommon.DeviceType.ds60;
                connectType = WwCommon.ConnectType.wifi;
                device = devicename;
            }else if (devicename.startsWith("cp50")) {//CP50
                deviceType = WwCommon.DeviceType.cp50;
                connectType = WwCommon.ConnectType.wifi;
                device = devicename;
            }

            wwBoundDevice.setConnectType(connectType);
            wwBoundDevice.setDeviceType(deviceType);
            // The SSID was lowercased for matching, so the stored name is the uppercased form, not
            // the original. SSID "P50-1a2B" is matched as "p50-1a2b" and stored as "P50-1A2B"; an
            // unmatched SSID leaves "".
            wwBoundDevice.setDevice(device.toUpperCase());
        }catch (Exception e){
            // The exception is only printed; the method still returns the object, so callers never
            // see it thrown.
            e.printStackTrace();
        }
        return wwBoundDevice;
    }

}
