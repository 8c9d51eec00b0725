/*
 * Recognises supported printers among Bluetooth devices by parsing their advertised names, and
 * wraps adapter and device calls for lookup, bonding and socket cleanup. Each name goes through
 * parsePrinterName, which checks an optional letter prefix against resource-loaded prefix rules
 * and verifies a check character. It then derives the link type, plus optional flags and
 * resolution, into a ParseResult. findPrinters combines that test with a NameFilter built from a
 * query to list bonded printers as PrinterAddress entries. The old-device name set and the prefix
 * rules are each loaded from KMResource on first use and kept in static fields. Wrappers such as
 * getBondedDevices, getRemoteDevice, createBond and getBondStateOf catch any Throwable and return
 * an empty, null, false or BOND_NONE value instead of throwing.
 */
package com.syrovia.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.text.TextUtils;

import com.prilania.common.KMString;
import com.prilania.printer.AddressType;
import com.prilania.printer.IKMPrinter;
import com.prilania.printer.PrinterAddress;
import com.prilania.printer.RenviVel_2;
import com.prilania.view.KMResource;
import com.syrovia.common.Logger;
import com.syrovia.common.PrinterAddressList;
import com.syrovia.common.StringUtils;
import com.syrovia.printer.PrinterResKeys;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Lint permission checks are suppressed for the whole class, so callers must already hold the
 * Bluetooth permissions the adapter and device calls need.
 */
@SuppressLint("MissingPermission")
public class BluetoothUtils2 {

    private static Logger log = Logger.getLogger("DzPrinter.BluetoothUtils");

    /**
     * 蓝牙设备SPP统一UUID
     */
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * 是否是支持的打印机名称
     */
    public static boolean isPrinterName(String deviceName) {
        // A name counts as a printer when parsePrinterName yields anything but None; no
        // ParseResult is filled.
        return parsePrinterName(deviceName, true, null) != ParsedType.None;
    }

    public static boolean isDeviceMatch(BluetoothDevice device, String queryKey) {
        // A null device passes a null name, which parses as None, so the result is false.
        return isNameMatch(device == null ? null : device.getName(), queryKey);
    }

    public static boolean isNameMatch(String deviceName, String queryKey) {
        // Both tests must pass: the name must parse as a printer type and the query filter must
        // accept it.
        return parsePrinterName(deviceName, true, null) != ParsedType.None && new NameFilter(queryKey).accepts(deviceName);
    }

    /**
     * Returns an empty list when there is no adapter, no bonded device, or no device passing both
     * tests; the address comes from getAddressString and the type from the name, not from
     * BluetoothDevice.getType().
     */
    public static List<PrinterAddress> findPrinters(String queryKey) {
        PrinterAddressList<PrinterAddress> ret = new PrinterAddressList<PrinterAddress>();
        Set<BluetoothDevice> allDevices = getBondedDevices();
        Set<BluetoothDevice> devices = new HashSet<BluetoothDevice>();
        if (allDevices != null) {
            for (BluetoothDevice device : allDevices) {
                // Bonded devices are first narrowed to those whose names parse as printers, and
                // only then checked against the query.
                if (isPrinterDevice(device)) {
                    devices.add(device);
                }
            }
        }
        if (devices != null && !devices.isEmpty()) {
            NameFilter filter = new NameFilter(queryKey);
            for (BluetoothDevice device : devices) {
                String deviceName = device.getName();
                if (filter.accepts(deviceName)) {
                    ret.add(new PrinterAddress(deviceName, getAddressString(device), getAddressTypeByName(deviceName)));
                }
            }
            // Sorting runs only when at least one printer-named device was found.
            ret.sortWith(new AddressComparator());
        }
        return ret;
    }

    private static Set<BluetoothDevice> getBondedDevices() {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null)
                return adapter.getBondedDevices();
        } catch (Throwable e) {
            log.d("BluetoothUtils.getBondedDevices() failed for %s", e.toString());
        }
        // Reached on a null adapter or an exception, giving an empty set rather than null so
        // callers can iterate directly.
        return new HashSet<BluetoothDevice>();
    }

    /**
     * Returns null when there is no default adapter or the lookup throws.
     */
    public static BluetoothDevice getDeviceByAddress(String address) {
        BluetoothDevice ret = null;
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null)
                ret = getRemoteDevice(adapter, address);
        } catch (Throwable e) {
            log.d("BluetoothUtils.getRemoteDevice(%s) failed for %s", address, e.toString());
        }
        return ret;
    }

    public static BluetoothDevice getRemoteDevice(BluetoothAdapter adapter, String address) {
        BluetoothDevice ret = null;
        if (adapter != null) {
            try {
                // A malformed address makes getRemoteDevice throw IllegalArgumentException, which
                // is caught here and yields null.
                ret = adapter.getRemoteDevice(address);
            } catch (Throwable e) {
                log.d("BluetoothUtils.getRemoteDevice(.., %s) failed for %s", address, e.toString());
            }
        }
        return ret;
    }

    public static String getNameByAddress(String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return getNameOf(adapter, address);
    }

    /**
     * Yields an empty string when the device cannot be resolved or a call throws; otherwise
     * whatever getName() returns.
     */
    private static String getNameOf(BluetoothAdapter adapter, String address) {
        String ret = "";
        try {
            BluetoothDevice device = getRemoteDevice(adapter, address);
            ret = device == null ? "" : device.getName();
        } catch (Throwable e) {
        }
        return ret;
    }

    public static String getAddressString(BluetoothDevice device) {
        String ret = null;
        if (device != null) {
            try {
                // The address is passed through KMString.toKey; a null device or a failure gives
                // null.
                ret = KMString.toKey(device.getAddress());
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    public static AddressType getAddressType(BluetoothDevice device) {
        if (device == null) {
            return null;
        }
        // DUAL and LE map directly, and every other reported type, including classic and unknown,
        // falls back to SPP.
        switch (device.getType()) {
            case BluetoothDevice.DEVICE_TYPE_DUAL:
                return AddressType.Dual;
            case BluetoothDevice.DEVICE_TYPE_LE:
                return AddressType.BLE;
        }
        return AddressType.SPP;
    }

    public static AddressType getAddressTypeByName(String name) {
        // Uses the name only: old LSPP names and SPP names both map to SPP, and a name parsing as
        // None gives null.
        switch (parsePrinterName(name, true, null)) {
            case Dual:
                return AddressType.Dual;
            case SPP:
            case LSPP:
                return AddressType.SPP;
            case BLE:
                return AddressType.BLE;
        }
        return null;
    }

    public static PrinterAddress toPrinterAddress(BluetoothDevice device) {
        // Unlike findPrinters, the raw getAddress() string is stored and no query filter applies;
        // a null or non-printer device gives null.
        return parseDeviceType(device) == ParsedType.None ? null : new PrinterAddress(device.getName(), device.getAddress(), getAddressTypeByName(device.getName()));
    }

    public static int getBondStateByAddress(String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return getBondStateOf(adapter, address);
    }

    private static int getBondStateOf(BluetoothAdapter adapter, String address) {
        // Stays BOND_NONE when the adapter is null, the address does not resolve or a call throws,
        // so these cases look the same as an unbonded device.
        int ret = BluetoothDevice.BOND_NONE;
        try {
            BluetoothDevice device = adapter == null ? null : getRemoteDevice(adapter, address);
            if (device != null)
                ret = device.getBondState();
        } catch (Throwable e) {
        }
        return ret;
    }

    public static boolean createBond(BluetoothDevice device) {
        boolean ret = false;
        try {
            // createBond is looked up by reflection on the device's runtime class; a null device
            // or any lookup, access or invocation failure makes the result false.
            Method m = device.getClass().getMethod("createBond");
            ret = ((Boolean) m.invoke(device)).booleanValue();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return ret;
    }

    public static boolean setPin(BluetoothDevice device, String PinStr) {
        try {
            // The PIN is sent as its UTF-8 bytes; a null PIN throws here and the method returns
            // false.
            byte[] pinByte = PinStr.getBytes("UTF-8");
            return setPinBytes(device, pinByte);
        } catch (Throwable e) {
        }
        return false;
    }

    private static boolean setPinBytes(BluetoothDevice device, byte[] pinByte) {
        boolean ret = false;
        try {
            // setPin(byte[]) is reached by reflection in the same way as createBond, with false on
            // any failure.
            Method m = device.getClass().getMethod("setPin", byte[].class);
            ret = ((Boolean) m.invoke(device, pinByte)).booleanValue();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * The input stream, output stream and socket are closed in separate try blocks so one failure
     * does not stop the others; a null socket is ignored.
     */
    public static void closeSocket(BluetoothSocket btSocket) {
        if (btSocket != null) {
            try {
                btSocket.getInputStream().close();
            } catch (Throwable e) {
            }
            try {
                btSocket.getOutputStream().close();
            } catch (Throwable e) {
            }
            try {
                btSocket.close();
            } catch (Throwable e) {
            }
        }
    }

    public static void cancelDiscovery() {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // Cancels only a discovery that is running; errors are printed and swallowed.
            if (adapter != null && adapter.isDiscovering()) {
                adapter.cancelDiscovery();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Cuts at the last '-' when it is past the first character: "ABC-12345678" becomes "ABC",
     * "A-B-C" becomes "A-B", while "-ABC", a name without '-', null and empty come back unchanged.
     */
    public static String stripSuffix(String deviceName) {
        if (!TextUtils.isEmpty(deviceName)) {
            int idx = deviceName.lastIndexOf('-');
            if (idx > 0) {
                deviceName = deviceName.substring(0, idx);
            }
        }
        return deviceName;
    }

    // 蓝牙类型
    public enum ParsedType {
        None, // 不是打印机蓝牙设备
        LSPP, // 老的SPP设备
        SPP,  // SPP设备
        BLE,  // 低功耗的BLE设备
        Dual, // 混合模式的设备，既有SPP又有BLE。
    }

    /**
     * Output holder for parseName; each default below stays in place when parsing does not reach
     * the step that sets that field.
     */
    public static final class ParseResult implements Cloneable {
        public short reserved1 = (short) 0x9999;
        public short reserved2 = 0;
        /** 蓝牙类型，参见 ParsedType 定义 */
        public ParsedType type;
        /** 打印机板端PIN */
        public String pin = "0000";
        /** 打印机属性标记 */
        public int flags = 0;
        /** 打印分辨率（DPI） */
        public int speed = 203;
        /** 打印机名称前缀 */
        public String prefix;

        /**
         * super.clone() copies the fields shallowly; the catch branch cannot be reached while the
         * class implements Cloneable, but it would return null.
         */
        private ParseResult cloneOptions() {
            ParseResult clone = null;
            try {
                clone = (ParseResult) super.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
            return clone;
        }

        @Override
        public final Object clone() {
            return cloneOptions();
        }

        /**
         * reserved1 starts at a non-zero value, so a fresh instance reports true until a caller
         * sets it to zero.
         */
        public final boolean isMarked() {
            return reserved1 != 0;
        }
    }

    public static ParsedType parseType(String deviceName) {
        return parsePrinterName(deviceName, true, null);
    }

    /**
     * ret is filled by this method only when the suffix passes the pattern, the prefix rule, the
     * check character and the type switch; other paths leave it to FallbackParser or untouched.
     */
    public static ParsedType parseName(String deviceName, ParseResult ret) {
        return parsePrinterName(deviceName, true, ret);
    }

    private static ParsedType parsePrinterName(String deviceName, boolean bUseFallback, ParseResult ret) {
        ParsedType parsed;
        if (TextUtils.isEmpty(deviceName)) {
            parsed = ParsedType.None;
        } else if (RenviVel_2.getSupportOldPackage() && isLspName(deviceName) && isNameAllowed("")) {
            // 名称在老SPP设备列表中
            parsed = ParsedType.LSPP;
        } else {
            int idx = deviceName.lastIndexOf('-');
            // The suffix after the last '-' needs at least 8 characters: "ABC-12345678" has idx = 3
            // and length 12, and 3 + 8 < 12. A name with no '-', or with '-' only at index 0, is
            // parsed whole by FallbackParser.
            if (idx <= 0 || idx + 8 >= deviceName.length()) {
                // On this path FallbackParser receives the whole device name.
                parsed = FallbackParser.parse(deviceName, ret);
            } else {
                String name = deviceName.substring(idx + 1);
                boolean bIsOld;
                int checksum;
                String prefix = "";
                // The suffix must be up to two capitals, four or five digits, two or three digits
                // or capitals, then two digits, for example "D12345678".
                if (!Pattern.matches("^[A-Z]{0,2}[0-9]{4,5}[0-9A-Z]{2,3}[0-9]{2}$", name)) {
                    // A suffix not fitting the pattern is passed alone to FallbackParser.
                    parsed = FallbackParser.parse(name, ret);
                } else {
                    // bIsOld holds only for an all-digit suffix, so any letter prefix makes it
                    // false and the checksum then uses character codes instead of digit values.
                    bIsOld = TextUtils.isDigitsOnly(name);
                    // Two leading letters become the prefix and seed the checksum with code*11 +
                    // code*13; one letter seeds code*17; none seeds zero. For "D12345678" the
                    // prefix is "D", name becomes "12345678" and the seed is 68*17 = 1156.
                    if (!Character.isDigit(name.charAt(1))) {
                        prefix = name.substring(0, 2);
                        name = name.substring(2);
                        checksum = prefix.charAt(0) * 11 + prefix.charAt(1) * 13;
                    } else if (!Character.isDigit(name.charAt(0))) {
                        prefix = name.substring(0, 1);
                        name = name.substring(1);
                        checksum = prefix.charAt(0) * 17;
                    } else {
                        checksum = 0;
                    }
                    // At least eight characters must remain after the prefix and the prefix must
                    // pass isNameAllowed; here FallbackParser receives the prefix-stripped name.
                    if (name.length() < 8 || !isNameAllowed(prefix)) {
                        parsed = FallbackParser.parse(name, ret);
                    } else {
                        // Only all-digit names shorter than nine characters with '0' at index 3
                        // take this branch.
                        if (bIsOld && name.length() < 9 && name.charAt(3) == '0') {
                            // 老系列打印机不校验
                        } else {
                            // 校验
                            if (bIsOld) {
                                // Index 3 holds the check character and is left out; indexes 0, 1,
                                // 2 weigh 2, 3, 5, and from index 4 even indexes weigh 7 and odd
                                // ones 9.
                                checksum += ((name.charAt(0) - '0') << 1) + (name.charAt(1) - '0') * 3 + (name.charAt(2) - '0') * 5;
                                for (int i = 4; i < name.length(); i++) {
                                    checksum += ((i & 1) == 0 ? 7 : 9) * (name.charAt(i) - '0');
                                }
                            } else {
                                // Same weights on character codes. For "12345678": 49*2+50*3+51*5
                                // = 503, then 53*7+54*9+55*7+56*9 = 1746, so the total is
                                // 1156+503+1746 = 3405.
                                checksum += (name.charAt(0) << 1) + name.charAt(1) * 3 + name.charAt(2) * 5;
                                for (int i = 4; i < name.length(); i++) {
                                    checksum += ((i & 1) == 0 ? 7 : 9) * name.charAt(i);
                                }
                            }
                            // checksum % 10 picks one character of the ten-character table, which
                            // must equal the character at index 3; 3405 gives index 5, compared
                            // with '4'. A mismatch returns None at once, without FallbackParser
                            // and without filling ret.
                            if ("5682904137".charAt(checksum % 10) != name.charAt(3)) {
                                parsed = ParsedType.None;
                                return parsed;
                            }
                        }
                        // Characters 1 and 2 are digits because the pattern puts four digits after
                        // any prefix; read as a number they pick the type by twenties: 00-19 SPP,
                        // 20-39 Dual, 40-59 BLE, so "23" gives Dual, and 60-99 go to
                        // FallbackParser and return before ret is filled.
                        switch (Integer.parseInt(name.substring(1, 3)) / 20) {
                            case 0:
                                parsed = ParsedType.SPP;
                                break;
                            case 1:
                                parsed = ParsedType.Dual;
                                break;
                            case 2:
                                parsed = ParsedType.BLE;
                                break;
                            default:
                                parsed = FallbackParser.parse(name, ret);
                                return parsed;
                        }

                        if (ret != null) {
                            // Example: a nine-character name with '7' at index 4 sets 0x1000, and
                            // 7 % 5 = 2 gives 203.
                            if (name.length() >= 9 && Character.isDigit(name.charAt(4))) {
                                // 第5位数字：>= 5 时置 0x1000 标记，除以5的余数决定分辨率
                                int digit = name.charAt(4) - '0';
                                ret.flags = digit >= 5 ? ret.flags | 0x1000 : ret.flags & ~0x1000;
                                switch (digit % 5) {
                                    case 0:
                                        ret.speed = 360;
                                        break;
                                    case 1:
                                        ret.speed = 180;
                                        break;
                                    case 2:
                                        ret.speed = 203;
                                        break;
                                    case 3:
                                        ret.speed = 300;
                                        break;
                                    case 4:
                                        ret.speed = 600;
                                        break;
                                }
                            } else {
                                // Names with no digit at index 4 or shorter than nine characters
                                // clear the flag and get 203 without a prefix or 300 with one.
                                ret.flags &= ~0x1000;
                                if (TextUtils.isEmpty(prefix)) {
                                    ret.speed = 203;
                                } else {
                                    ret.speed = 300;
                                }
                            }
                            // type and prefix are written only when this method chose SPP, Dual or
                            // BLE itself.
                            ret.type = parsed;
                            ret.prefix = prefix;
                        }
                    }
                }
            }
        }
        return parsed;
    }

    /**
     * Old SPP device names from the lsppNames resource, keyed through KMString.toKey and built on
     * first use.
     */
    private static HashMap<String, Boolean> lspNames = null;

    private static boolean isLspName(String deviceName) {
        if (lspNames == null) {
            synchronized (BluetoothUtils2.class) {
                // The map is filled in a local variable and published in a single assignment.
                HashMap<String, Boolean> names = new HashMap<String, Boolean>();
                String[] entries = KMString.split(KMResource.getString(PrinterResKeys.lsppNames));
                if (entries != null) {
                    for (String name : entries) {
                        name = KMString.noNull(name).trim();
                        if (!TextUtils.isEmpty(name)) {
                            names.put(KMString.toKey(name), true);
                        }
                    }
                }
                lspNames = names;
            }
        }
        // The device name goes through the same toKey call as the entries, so both sides are
        // compared in the same form.
        return lspNames.containsKey(KMString.toKey(deviceName));
    }

    /**
     * Prefix rules from the prefixRules resource, true to allow and false to deny; volatile so the
     * null check in isNameAllowed sees the map published by loadNameRules.
     */
    private static volatile HashMap<String, Boolean> nameRules = null;
    /**
     * Once any allow rule exists, prefixes not listed in nameRules are refused.
     */
    private static boolean hasAllowRules = false;

    /**
     * With an allow rule for AB and a deny rule for CD, AB passes, CD fails and XY fails because
     * an allow rule exists; with only the deny rule for CD, XY passes.
     */
    private static boolean isNameAllowed(String prefix) {
        if (nameRules == null) {
            loadNameRules(KMResource.getString(PrinterResKeys.prefixRules));
        }

        if (nameRules.isEmpty()) {
            // 规则为空的情况下，得到的一定是允许继续解析
            return true;
        }

        if (TextUtils.isEmpty(prefix)) {
            // 前缀为空的话肯定要禁止
            return false;
        }

        // D 和 O 前缀始终允许
        if ("D".equals(prefix) || "O".equals(prefix)) return true;

        if (nameRules.containsKey(prefix)) {
            return nameRules.get(prefix);
        } else if (hasAllowRules) {
            // 无法在明确的规则列表中找到，如果有允许规则，不允许
            return false;
        } else {
            return true;
        }
    }

    /**
     * Synchronized with a null re-check so concurrent first calls load the rules once; the map is
     * assigned only after it is complete.
     */
    private static synchronized void loadNameRules(String rules) {
        if (nameRules != null) {
            return;
        }
        HashMap<String, Boolean> names = new HashMap<String, Boolean>();
        hasAllowRules = false;
        String[] codes = KMString.split(rules);
        if (codes != null) {
            for (String code : codes) {
                code = KMString.toKey(KMString.noNull(code).trim());
                if (!TextUtils.isEmpty(code)) {
                    // A leading '+' or no sign adds an allow rule and sets hasAllowRules; a
                    // leading '-' adds a deny rule; a sign with nothing after it is ignored.
                    switch (code.charAt(0)) {
                        case '+':
                            code = code.substring(1).trim();
                            if (!TextUtils.isEmpty(code)) {
                                names.put(code, true);
                                hasAllowRules = true;
                            }
                            break;
                        case '-':
                            code = code.substring(1).trim();
                            if (!TextUtils.isEmpty(code)) {
                                names.put(code, false);
                            }
                            break;
                        default:
                            names.put(code, true);
                            hasAllowRules = true;
                            break;
                    }
                }
            }
        }
        nameRules = names;
    }

    private static ParsedType parseDeviceType(BluetoothDevice device) {
        return device == null ? ParsedType.None : parsePrinterName(device.getName(), true, null);
    }

    public static boolean isPrinterDevice(BluetoothDevice device) {
        return parseDeviceType(device) != ParsedType.None;
    }

    /**
     * A ':' after the first character treats the input as a MAC address compared
     * case-insensitively; otherwise each split name is checked against each printer's shownName,
     * whole or with its '-' suffix stripped. The first match wins; a null list, an empty name or
     * no match gives null.
     */
    public static PrinterAddress findPrinterAddress(String deviceName) {
        List<PrinterAddress> printers = IKMPrinter.Factory.getAllPrinters();
        PrinterAddress result = null;
        if (printers == null || TextUtils.isEmpty(deviceName)) {
        } else if (deviceName.indexOf(':') > 0) {
            for (PrinterAddress printer : printers) {
                if (deviceName.equalsIgnoreCase(printer.macAddress)) {
                    return printer;
                }
            }
        } else {
            for (String name : KMString.split(deviceName)) {
                if (TextUtils.isEmpty(name)) continue;
                for (PrinterAddress printer : printers) {
                    if (name.equalsIgnoreCase(printer.shownName) || name.equalsIgnoreCase(stripSuffix(printer.shownName))) {
                        return printer;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Include and exclude rules built from a ';'-separated query; keys with regex characters
     * become Patterns, the rest are compared as whole names ignoring case.
     */
    static final class NameFilter {
        /**
         * Matches names ending in '-O', four or five digits, two or three digits or capitals, and
         * two digits; accepts() lets these through before any exclude rule.
         */
        private static Pattern OLD_NAME_PATTERN = Pattern.compile(".*-O[0-9]{4,5}[0-9A-Z]{2,3}[0-9]{2}$");
        private List<String> includeNames = new ArrayList<String>();
        private List<Pattern> includePatterns = new ArrayList<Pattern>();
        private List<String> excludeNames = new ArrayList<String>();
        private List<Pattern> excludePatterns = new ArrayList<Pattern>();

        NameFilter(String queryKey) {
            String[] keys = KMString.split(queryKey, ';');
            if (keys != null && keys.length > 0) {
                for (String key : keys) {
                    key = KMString.noNull(key).trim();
                    if (TextUtils.isEmpty(key)) {
                        continue;
                    }
                    boolean bInclude;
                    // '+' strips its sign and falls through into default, so it and an unsigned
                    // key both become include rules; '-' makes an exclude rule. A key that is only
                    // a sign is skipped.
                    switch (key.charAt(0)) {
                        case '+':
                            key = key.substring(1).trim();
                            if (key.isEmpty()) {
                                continue;
                            }
                        default:
                            bInclude = true;
                            break;
                        case '-':
                            key = key.substring(1).trim();
                            if (key.isEmpty()) {
                                continue;
                            }
                            bInclude = false;
                            break;
                    }
                    // Any of these characters makes the key a regex; a key that fails to compile
                    // is printed and dropped, so that rule has no effect.
                    if (StringUtils.indexOfAny(key, "()[]{},^$\\/*?") >= 0) try {
                        (bInclude ? includePatterns : excludePatterns).add(Pattern.compile(key));
                    } catch (Throwable e) {
                        e.printStackTrace();
                    } else {
                        (bInclude ? includeNames : excludeNames).add(key);
                    }
                }
            }
        }

        /**
         * Order matters: the old-series pattern first, then excludes, then includes, each tried on
         * the stripped and the full name. With include ABC and exclude XYZ, "ABC-1234" is accepted
         * via its stripped name, "XYZ-1" is rejected, and "DEF-1" is rejected because include
         * rules exist.
         */
        final boolean accepts(String deviceName) {
            if (TextUtils.isEmpty(deviceName)) {
                // 无名设备不收
                return false;
            }

            if (deviceName.indexOf("-O") > 0 && OLD_NAME_PATTERN.matcher(deviceName).matches()) {
                // 老系列打印机直接接受
                return true;
            }

            String shortName = stripSuffix(deviceName);
            for (String name : excludeNames) {
                if (KMString.equalsIgnoreCase(name, shortName)) {
                    return false;
                }
                if (KMString.equalsIgnoreCase(name, deviceName)) {
                    return false;
                }
            }

            for (Pattern pattern : excludePatterns) {
                if (pattern.matcher(shortName).matches()) return false;
                if (pattern.matcher(deviceName).matches()) return false;
            }

            for (String name : includeNames) {
                if (KMString.equalsIgnoreCase(name, shortName)) {
                    return true;
                }
                if (KMString.equalsIgnoreCase(name, deviceName)) {
                    return true;
                }
            }

            for (Pattern pattern : includePatterns) {
                if (pattern.matcher(shortName).matches()) return true;
                if (pattern.matcher(deviceName).matches()) return true;
            }

            // With no include rules, every named device not excluded is accepted.
            return includeNames.isEmpty() && includePatterns.isEmpty();
        }
    }
}
