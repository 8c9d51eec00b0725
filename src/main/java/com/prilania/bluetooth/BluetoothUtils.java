/*
 * Wraps the default Android Bluetooth adapter for device lookups, bonding and socket cleanup, and
 * recognises printers by parsing device names. Adapter helpers fall back to null, false, an empty
 * string or BOND_NONE instead of throwing, and the bonding calls reach BluetoothDevice methods
 * looked up by name through reflection. getPrinterType is the core: it sorts a name into a type
 * either from the static LegacyPrinterNames list (when the RenviVel_2 setting allows it) or from
 * the digit ID after the last hyphen, and it can fill a PrinterCapability. getBondedPrinters,
 * isPrinterDevice and isNameMatched all build on it; isNameMatched also decodes a six-character
 * mark with getMarkCapability and adds check characters of its own. decodeScannedURL and
 * getPrinterByName turn scanned or typed text into path parts or a saved PrinterAddress.
 */
package com.prilania.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.text.TextUtils;

import com.prilania.common.KMLog;
import com.prilania.common.KMString;
import com.prilania.printer.AddressType;
import com.prilania.printer.IKMPrinter;
import com.prilania.printer.RenviVel_2;
import com.prilania.printer.PrinterAddress;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * 蓝牙实用特性
 * 
 */
public class BluetoothUtils {
	/** Log instance */
	public static final KMLog Log = KMLog.getLog("Bluetooth.Utils");
	/**
	 * 发起配对请求
	 */
	public static final int BOND_PAIRING_REQUEST = 10000;
	/**
	 * 常量 - 标记当前接收的动作是发起配对请求
	 * 
	 * @see BluetoothDevice#ACTION_PAIRING_REQUEST
	 */
	public static final String ACTION_PAIRING_REQUEST = "android.bluetooth.device.action.PAIRING_REQUEST";
	/**
	 * 用于不支持新规范的打印机名称列表
	 */
	public static String LegacyPrinterNames = null;
	/**
	 * BlueTooth SerialPort UUID
	 */
	public static final UUID BLUETOOTH_SERIAL_UUID = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");

	/**
	 * 检测蓝牙配接器是否打开
	 * 
	 * @return
	 */
	public static boolean isAdapterEnabled() {
		// Starts false so that a missing adapter or any thrown error reports Bluetooth as
		// disabled.
		boolean result = false;
		try {
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			if (adapter != null)
				result = adapter.isEnabled();
		} catch (Throwable e) {
			Log.e("", "BluetoothUtils.isAdapterEnabled() failed for %s",
					e.toString());
		}
		return result;
	}

	/**
	 * 获取已关联的所有设备
	 * 
	 * @return
	 */
	public static Set<BluetoothDevice> getBondedDevices() {
		// Stays null when there is no adapter or the call throws, so callers must check for null;
		// getBondedPrinters does.
		Set<BluetoothDevice> result = null;
		try {
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			if (adapter != null)
				result = adapter.getBondedDevices();
		} catch (Throwable e) {
			Log.e("", "BluetoothUtils.getBondedDevices() failed for %s",
					e.toString());
		}
		return result;
	}

	/**
	 * 获取已关联的打印机设备
	 * 
	 * @return
	 */
	public static Set<BluetoothDevice> getBondedPrinters() {
		// Unlike getBondedDevices, this always returns a set, which is empty when nothing is
		// bonded or the adapter is unavailable.
		Set<BluetoothDevice> result = new HashSet<BluetoothDevice>();
		Set<BluetoothDevice> devices = getBondedDevices();
		if (devices != null) {
			for (BluetoothDevice tmp : devices) {
				// Classifies by device name through getPrinterType with old-package support on, so
				// names on LegacyPrinterNames count as printers too.
				if (isPrinterDevice(tmp))
					result.add(tmp);
			}
		}
		return result;
	}

	/**
	 * 获取指定的设备
	 * 
	 * @param address
	 *            设备地址(XX:XX:XX:XX:XX:XX)
	 * @return
	 */
	public static BluetoothDevice getRemoteDevice(String address) {
		BluetoothDevice result = null;
		try {
			// Delegates to the two-argument overload; the outer catch also covers errors from
			// getDefaultAdapter itself.
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			if (adapter != null)
				result = BluetoothUtils.getRemoteDevice(adapter, address);
		} catch (Throwable e) {
			Log.e("", "BluetoothUtils.getRemoteDevice(%s) failed for %s",
					address, e.toString());
		}
		return result;
	}

	/**
	 * 获取指定的设备
	 * 
	 * @param adapter
	 *            蓝牙配接器
	 * @param address
	 *            设备地址（XX:XX:XX:XX:XX:XX）
	 * @return
	 */
	public static BluetoothDevice getRemoteDevice(BluetoothAdapter adapter,
			String address) {
		BluetoothDevice result = null;

		if (adapter != null) {
			try {
				// The adapter throws for an address not in XX:XX:XX:XX:XX:XX form; that error is
				// logged here and turned into a null result.
				result = adapter.getRemoteDevice(address);
			} catch (Exception e) {
				Log.e("",
						"BluetoothUtils.getRemoteDevice(.., %s) failed for %s",
						address, e.toString());
			}
		}

		return result;
	}

	/**
	 * 获取指定设备的名称
	 * 
	 * @param address
	 *            设备地址（XX:XX:XX:XX:XX:XX）
	 * @return
	 */
	public static String getDeviceName(String address) {
		return getDeviceName(BluetoothAdapter.getDefaultAdapter(), address);
	}

	/**
	 * 获取指定设备的名称
	 * 
	 * @param adapter
	 *            蓝牙配接器
	 * @param address
	 *            设备地址（XX:XX:XX:XX:XX:XX）
	 * @return
	 */
	public static String getDeviceName(BluetoothAdapter adapter, String address) {
		try {
			BluetoothDevice device = getRemoteDevice(adapter, address);
			// Returns "" when the address yields no device or anything throws.
			return device == null ? "" : device.getName();
		} catch (Throwable e) {
		}
		return "";
	}

	/**
	 * 获取指定设备的配对状态
	 * 
	 * @param address
	 *            设备地址（XX:XX:XX:XX:XX:XX）
	 * @return
	 */
	public static int getDeviceBondState(String address) {
		return getDeviceBondState(BluetoothAdapter.getDefaultAdapter(), address);
	}

	/**
	 * 获取指定设备的配对状态
	 * 
	 * @param adapter
	 *            蓝牙配接器
	 * @param address
	 *            设备地址（XX:XX:XX:XX:XX:XX）
	 * @return
	 */
	public static int getDeviceBondState(BluetoothAdapter adapter, String address) {
		try {
			BluetoothDevice device = getRemoteDevice(adapter, address);
			// BOND_NONE also stands for a missing adapter, a bad address or a failure, so callers
			// cannot tell those cases from a real unbonded device.
			return device != null ? device.getBondState()
					: BluetoothDevice.BOND_NONE;
		} catch (Throwable e) {
		}
		return BluetoothDevice.BOND_NONE;
	}

	/**
	 * 创建蓝牙配对请求
	 * 
	 * @param btDevice
	 * @return
	 */
	public static boolean createBond(BluetoothDevice btDevice) {
		boolean returnValue = false;
		try {
			// createBond is looked up by name through reflection and invoked with no arguments;
			// each reflective failure is printed and reported as false.
			Method createBondMethod = btDevice.getClass().getMethod(
					"createBond");
			Boolean rc = (Boolean) createBondMethod.invoke(btDevice);
			returnValue = rc.booleanValue();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		return returnValue;
	}

	/**
	 * 删除蓝牙配对
	 * 
	 * @param btDevice
	 * @return
	 */
	public static boolean removeBond(BluetoothDevice btDevice) {
		boolean returnValue = false;
		try {
			// Same reflective pattern as createBond, calling a no-argument removeBond.
			Method removeBondMethod = btDevice.getClass().getMethod(
					"removeBond");
			Boolean rc = (Boolean) removeBondMethod.invoke(btDevice);
			returnValue = rc.booleanValue();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		return returnValue;
	}

	/**
	 * 设置配对码
	 * 
	 * @param btDevice
	 * @param pin
	 * @return
	 */
	public static boolean setPin(BluetoothDevice btDevice, String pin) {
		boolean returnValue = false;
		try {
			// The string is encoded as UTF-8 bytes and passed to the byte-array overload; an
			// encoding failure yields false.
			returnValue = setPin(btDevice, pin.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
		}
		return returnValue;
	}

	/**
	 * 设置配对码
	 * 
	 * @param btDevice
	 * @param pin
	 * @return
	 */
	public static boolean setPin(BluetoothDevice btDevice, byte[] pin) {
		boolean returnValue = false;
		try {
			// Looks up setPin(byte[]) by reflection and passes the byte array as its single
			// argument.
			Method setPinMethod = btDevice.getClass().getMethod("setPin",
					byte[].class);
			Boolean rc = (Boolean) setPinMethod.invoke(btDevice, pin);
			returnValue = rc.booleanValue();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		return returnValue;
	}

	/**
	 * 取消用户操作配对请求
	 * 
	 * @param device
	 * @return
	 */
	public static boolean cancelPairingUserInput(BluetoothDevice device) {
		boolean returnValue = false;
		try {
			// Reflective call of the no-argument cancelPairingUserInput; failures print a stack
			// trace and return false.
			Method cancelPairingUserInputMethod = device.getClass().getMethod(
					"cancelPairingUserInput");
			Boolean rc = (Boolean) cancelPairingUserInputMethod.invoke(device);
			returnValue = rc.booleanValue();
		} catch (SecurityException e1) {
			e1.printStackTrace();
		} catch (NoSuchMethodException e1) {
			e1.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return returnValue;
	}

	/**
	 * 取消配对过程
	 * 
	 * @param device
	 * @return
	 */
	public static boolean cancelBondProcess(BluetoothDevice device) {
		boolean returnValue = false;
		try {
			// Same reflective pattern for a no-argument cancelBondProcess.
			Method cancelBondProcessMethod = device.getClass().getMethod(
					"cancelBondProcess");
			Boolean rc = (Boolean) cancelBondProcessMethod.invoke(device);
			returnValue = rc.booleanValue();
		} catch (SecurityException e1) {
			e1.printStackTrace();
		} catch (NoSuchMethodException e1) {
			e1.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return returnValue;
	}

	/**
	 * 关闭Socket
	 * 
	 * @param socket
	 */
	public static void closeSocket(BluetoothSocket socket) {
		if (socket != null) {
			try {
				// Each close sits in its own try, so a failure on the input stream still lets the
				// output stream and the socket be closed; all errors are swallowed.
				socket.getInputStream().close();
			} catch (Throwable e) {
			}
			try {
				socket.getOutputStream().close();
			} catch (Throwable e) {
			}
			try {
				socket.close();
			} catch (Throwable e) {
			}
		}
	}

	/**
	 * 取消蓝牙搜索
	 */
	public static void cancelDiscovery() {
		try {
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			// Cancels only while a discovery is running; errors, including a missing adapter, are
			// ignored.
			if (adapter != null && adapter.isDiscovering())
				adapter.cancelDiscovery();
		} catch (Throwable e) {
		}
	}

	private String getDevStyle(BluetoothDevice dev) {
		// Maps the major device class to a Chinese label; a major class not listed keeps the
		// default label set below.
		int majorClass = dev.getBluetoothClass().getMajorDeviceClass();
		String devClsName = "未知....";

		switch (majorClass) {
		case BluetoothClass.Device.Major.COMPUTER: {
			devClsName = "电脑";
			break;
		}

		case BluetoothClass.Device.Major.IMAGING: {
			devClsName = "镜像";
			break;
		}

		case BluetoothClass.Device.Major.MISC: {
			devClsName = "麦克风";
			break;
		}

		case BluetoothClass.Device.Major.WEARABLE: {
			devClsName = "穿戴设备";
			break;
		}

		case BluetoothClass.Device.Major.AUDIO_VIDEO: {
			devClsName = "音配设备";
			break;
		}

		case BluetoothClass.Device.Major.HEALTH: {
			devClsName = "健康状况";
			break;
		}

		case BluetoothClass.Device.Major.NETWORKING: {
			devClsName = "网络";
			break;
		}

		case BluetoothClass.Device.Major.PERIPHERAL: {
			devClsName = "外部设备";
			break;
		}

		case BluetoothClass.Device.Major.PHONE: {
			devClsName = "电话";
			break;
		}

		case BluetoothClass.Device.Major.TOY: {
			devClsName = "玩具";
			break;
		}

		case BluetoothClass.Device.Major.UNCATEGORIZED: {
			devClsName = "未知的";
			break;
		}

		default: {
			break;
		}
		}

		return devClsName;
	}

	private String getDevClassName(BluetoothDevice dev) {
		String devClsName = null;
		// Switches on the full device class, which includes the major part, so the Major.* cases
		// here match devices whose minor part carries no further type; any class not listed gives
		// null.
		int devClass = dev.getBluetoothClass().getDeviceClass();
		switch (devClass) {
		case BluetoothClass.Device.Major.COMPUTER: {
			devClsName = "未知的电脑设备";
			break;
		}
		case BluetoothClass.Device.COMPUTER_DESKTOP: {
			devClsName = "电脑桌面";
			break;
		}
		case BluetoothClass.Device.COMPUTER_HANDHELD_PC_PDA: {
			devClsName = "手提电脑或Pad";
			break;
		}
		case BluetoothClass.Device.COMPUTER_LAPTOP: {
			devClsName = "便携式电脑";
			break;
		}
		case BluetoothClass.Device.COMPUTER_PALM_SIZE_PC_PDA: {
			devClsName = "微型电脑";
			break;
		}
		case BluetoothClass.Device.COMPUTER_SERVER: {
			devClsName = "电脑服务";
			break;
		}
		case BluetoothClass.Device.COMPUTER_WEARABLE: {
			devClsName = "可穿戴的电脑";
			break;
		}
		case BluetoothClass.Device.Major.PHONE: {
			devClsName = "未知手机";
			break;
		}
		case BluetoothClass.Device.PHONE_CELLULAR: {
			devClsName = "手机";
			break;
		}
		case BluetoothClass.Device.PHONE_CORDLESS: {
			devClsName = "无线电设备";
			break;
		}
		case BluetoothClass.Device.PHONE_SMART: {
			devClsName = "手机卫星";
			break;
		}
		case BluetoothClass.Device.PHONE_MODEM_OR_GATEWAY: {
			devClsName = "手机调节器";
			break;
		}
		case BluetoothClass.Device.PHONE_ISDN: {
			devClsName = "手机服务数据网";
			break;
		}
		case BluetoothClass.Device.Major.AUDIO_VIDEO: {
			devClsName = "未知的";
			break;
		}
		case BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET: {
			devClsName = "可穿戴设备";
			break;
		}
		case BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE: {
			devClsName = "蓝牙耳机";
			break;
		}
		case BluetoothClass.Device.AUDIO_VIDEO_MICROPHONE: {
			devClsName = "麦克风";
			break;
		}
		case BluetoothClass.Device.AUDIO_VIDEO_LOUDSPEAKER: {
			devClsName = "扬声器";
			break;
		}
		case BluetoothClass.Device.AUDIO_VIDEO_PORTABLE_AUDIO: {
			devClsName = "打印机";
			break;
		}
		case BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO: {
			devClsName = "车载设备";
			break;
		}
		case BluetoothClass.Device.AUDIO_VIDEO_SET_TOP_BOX: {
			devClsName = "BOX";
			break;
		}
		case BluetoothClass.Device.AUDIO_VIDEO_VCR: {
			devClsName = "录像机";
			break;
		}
		case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_CAMERA: {
			devClsName = "照相机录像机";
			break;
		}
		case BluetoothClass.Device.AUDIO_VIDEO_CAMCORDER: {
			devClsName = "录像机";
			break;
		}
		case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_MONITOR: {
			devClsName = "显示器";
			break;
		}
		case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_DISPLAY_AND_LOUDSPEAKER: {
			devClsName = "显示器和扬声器";
			break;
		}
		case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_CONFERENCING: {
			devClsName = "conferencing";
			break;
		}
		case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_GAMING_TOY: {
			devClsName = "游戏";
			break;
		}
		case BluetoothClass.Device.Major.WEARABLE: {
			devClsName = "未知的可穿戴设备";
			break;
		}
		case BluetoothClass.Device.WEARABLE_WRIST_WATCH: {
			devClsName = "手腕监听设备";
			break;
		}
		case BluetoothClass.Device.WEARABLE_PAGER: {
			devClsName = "客串点寻呼机";
			break;
		}
		case BluetoothClass.Device.WEARABLE_JACKET: {
			devClsName = "可穿戴上衣";
			break;
		}
		case BluetoothClass.Device.WEARABLE_HELMET: {
			devClsName = "可穿戴头盔";
			break;
		}
		case BluetoothClass.Device.WEARABLE_GLASSES: {
			devClsName = "可穿戴眼睛";
			break;
		}
		case BluetoothClass.Device.Major.TOY: {
			devClsName = "玩具未知设备";
			break;
		}
		case BluetoothClass.Device.TOY_ROBOT: {
			devClsName = "玩具遥控器";
			break;
		}
		case BluetoothClass.Device.TOY_VEHICLE: {
			devClsName = "vehicle";
			break;
		}
		case BluetoothClass.Device.TOY_DOLL_ACTION_FIGURE: {
			devClsName = "玩具doll_action_figure";
			break;
		}
		case BluetoothClass.Device.TOY_CONTROLLER: {
			devClsName = "可穿戴设备";
			break;
		}
		case BluetoothClass.Device.TOY_GAME: {
			devClsName = "游戏";
			break;
		}
		case BluetoothClass.Device.Major.HEALTH: {
			devClsName = "未知健康状态设备";
			break;
		}
		case BluetoothClass.Device.HEALTH_BLOOD_PRESSURE: {
			devClsName = "健康状态-血压";
			break;
		}
		case BluetoothClass.Device.HEALTH_THERMOMETER: {
			devClsName = "健康状态体温计";
			break;
		}
		case BluetoothClass.Device.HEALTH_WEIGHING: {
			devClsName = "健康状态体重";
			break;
		}
		case BluetoothClass.Device.HEALTH_GLUCOSE: {
			devClsName = "健康状态葡萄糖";
			break;
		}
		case BluetoothClass.Device.HEALTH_PULSE_OXIMETER: {
			devClsName = "健康状态脉搏血氧计";
			break;
		}
		case BluetoothClass.Device.HEALTH_PULSE_RATE: {
			devClsName = "健康状态脉搏速率";
			break;
		}
		case BluetoothClass.Device.HEALTH_DATA_DISPLAY: {
			devClsName = "健康状态数据";
			break;
		}
		default: {
			devClsName = null;
			break;
		}
		}

		return devClsName;
	}

	/**
	 * 获取打印机的型号
	 * 
	 * @param name
	 *            打印机编号
	 * @return 型号
	 */
	public static String getPrinterModel(String name) {
		// Null or empty names are returned unchanged.
		if (!TextUtils.isEmpty(name)) {
			// Drops everything from the last hyphen on, e.g. "AB-12-345" gives "AB-12"; a name
			// with no hyphen, or with one only at index 0, is returned whole.
			int idx = name.lastIndexOf('-');
			if (idx > 0)
				name = name.substring(0, idx);
		}
		return name;
	}

	/**
	 * 获取给定名称打印机类型
	 * 
	 * @param dev
	 *            蓝牙设备
	 * @return AddressType
	 */
	public static AddressType getPrinterType(BluetoothDevice dev) {
		// A null device is None without reaching the name parser; otherwise the device name is
		// classified with old-package support on and no capability output.
		return dev == null ? AddressType.None : getPrinterType(dev.getName(),
				true, null);
	}

	/**
	 * 获取给定名称打印机类型
	 * 
	 * @param dev
	 *            蓝牙设备
	 * @param cap
	 *            打印机特征
	 * @return AddressType
	 */
	public static AddressType getPrinterType(BluetoothDevice dev,
			PrinterCapability cap) {
		// Same as the one-argument form, but also fills cap when the name carries a numeric ID.
		return dev == null ? AddressType.None : getPrinterType(dev.getName(),
				true, cap);
	}

	/**
	 * Defaults to old-package support on and no capability output.
	 */
	public static AddressType getPrinterType(String name) {
		return getPrinterType(name, true, null);
	}

	public static AddressType getPrinterType(String name,
			boolean supportOldPackage) {
		return getPrinterType(name, supportOldPackage, null);
	}

	public static AddressType getPrinterType(String name, PrinterCapability cap) {
		return getPrinterType(name, true, cap);
	}

	/**
	 * 获取给定名称打印机类型
	 * 
	 * @param name
	 *            打印机名称
	 * @param supportOldPackage
	 *            是否支持旧的数据包格式
	 * @param cap
	 *            打印机特征
	 * @return AddressType
	 */
	public static AddressType getPrinterType(String name,
			boolean supportOldPackage, PrinterCapability cap) {
		AddressType at = AddressType.None;
		// An empty or null name is never a printer.
		if (TextUtils.isEmpty(name))
			at = AddressType.None;
		else {

			// Both this flag and the global RenviVel_2 setting must be on. A listed name returns
			// LSPP before any ID parsing and leaves cap unfilled.
			if (supportOldPackage && RenviVel_2.getSupportOldPackage()) {
				//检测不支持新规范打印机列表
				String[] legacyNames = KMString.split(LegacyPrinterNames);
				// The list is split with KMString.split, and each entry is trimmed before a
				// case-insensitive comparison with the whole name.
				if (legacyNames != null && legacyNames.length > 0) {
					for (String tmp : legacyNames) {
						if (name.equalsIgnoreCase(tmp.trim())) {
							return AddressType.LSPP;
						}
					}
				}
			}

			// 获取最后一个“-”的位置，用来检测打印机类型信息
			int idx = name.lastIndexOf('-');
			// For "P-12345678", idx is 1 and 1 + 8 < 10, so the ID is "12345678". Any non-empty
			// name that fails this shape still ends up as SPP through the else branch.
			if (idx > 0 // 必须存在'-'分割符
					&& idx + 8 < name.length() // '-'之后的ID长度大于7
			) {
				// 获取打印机ID
				String id = name.substring(idx + 1);
				// A non-numeric ID is accepted as SPP with no further checks, and cap is left as
				// it was passed in.
				if (!TextUtils.isDigitsOnly(id)) {
					// ID不是纯数字，不做IdSum校验
					at = AddressType.SPP;
				} else {
					// An 8-digit ID whose fourth digit is '0' skips the check; every ID of 9 or
					// more digits, and every 8-digit ID with another fourth digit, must pass it.
					if (id.length() >= 9 || id.charAt(3) != '0') {
						// 校验ID，第4位为校验位
						int calc = (id.charAt(0) - '0') * 2;
						calc += (id.charAt(1) - '0') * 3;
						calc += (id.charAt(2) - '0') * 5;
						for (int i = 4; i < id.length(); ++i)
							calc += ((i & 0x1) == 0 ? 7 : 9) * (id.charAt(i) - '0');
						// A failed check rejects the name outright, even though it has the
						// printer-name shape.
						if ("5682904137".charAt(calc % 10) != id.charAt(3))
							return AddressType.None;
					}
					// 判断打印机支持的蓝牙类型
					switch (Integer.parseInt(
							id.substring(1, 3)) / 20) {
						// The second and third digits form a number from 0 to 99, which is divided
						// by 20: 0 to 19 gives SPP, 20 to 39 Dual, 40 to 59 BLE, and 60 or more
						// rejects the name. For example, "23" gives 1, which is Dual.
						case 0:
							at = AddressType.SPP;
							break;
						case 1:
							at = AddressType.Dual;
							break;
						case 2:
							at = AddressType.BLE;
							break;
						default:
							return AddressType.None;
					}

					// cap is written only on this numeric path, after the type is known; on every
					// other path a caller's fresh PrinterCapability keeps its defaults.
					if (cap != null) {
						cap.Bluetooth = at;
						if (id.length() >= 9) {
							// The fifth digit of an ID of 9 or more digits holds two facts: a
							// value of 5 or more means WiFi, and its value mod 5 picks the DPI.
							// For example, 7 gives WiFi and, since 7 % 5 = 2, 203 DPI.
							int digit = (id.charAt(4) - '0');
							cap.WiFi = (digit >= 5);
							switch (digit % 5) {
								case 0:
									cap.DPI = 305;
									break;
								case 1:
									cap.DPI = 180;
									break;
								case 2:
									cap.DPI = 203;
									break;
								case 3:
									cap.DPI = 300;
									break;
								case 4:
									cap.DPI = 600;
									break;
							}
						} else {
							// 8-digit IDs carry no capability digit, so they get the same WiFi and
							// DPI values as a fresh PrinterCapability.
							cap.WiFi = false;
							cap.DPI = 203;
						}
					}
				}
			} else {
				// 无法完成ID校验，只能判断为单模
				at = AddressType.SPP;
			}
		}
		return at;
	}

	/**
	 * 判定蓝牙是否是打印机
	 * 
	 * @param dev
	 *            蓝牙设备
	 * @return boolean
	 */
	public static boolean isPrinterDevice(BluetoothDevice dev) {
		// Any type other than None, including LSPP, counts as a printer.
		return getPrinterType(dev) != AddressType.None;
	}

	/**
	 * 判定蓝牙是否是打印机
	 * 
	 * @param name
	 *            打印机名称
	 * @return boolean
	 */
	public static boolean isPrinterDevice(String name) {
		return getPrinterType(name) != AddressType.None;
	}

	/**
	 * 判定蓝牙是否是打印机
	 * 
	 * @param name
	 *            打印机名称
	 * @return boolean
	 */
	public static boolean isPrinterDevice(String name,
			boolean supportOldPackage) {
		// With supportOldPackage false the legacy name list is skipped, and only the ID rules
		// decide.
		return getPrinterType(name, supportOldPackage) != AddressType.None;
	}

	/**
	 * 打印机特征
	 */
	public static class PrinterCapability {
		/**
		 * 蓝牙特征
		 */
		public AddressType Bluetooth;
		/**
		 * WiFi特征
		 */
		public boolean WiFi;
		/**
		 * 打印机分辨率
		 */
		public int DPI;

		/**
		 * These defaults match what an 8-digit ID yields, except Bluetooth, which stays None until
		 * a parser sets it.
		 */
		public PrinterCapability() {
			Bluetooth = AddressType.None;
			WiFi = false;
			DPI = 203;
		}

		/**
		 * Compares Bluetooth, WiFi and DPI; a null argument is never equal.
		 */
		public boolean equals(PrinterCapability cap) {
			return cap != null && Bluetooth == cap.Bluetooth
					&& WiFi == cap.WiFi && DPI == cap.DPI;
		}
	}

	/**
	 * 获取标签的特征
	 * 
	 * @param mark
	 *            标签名称
	 * @return 无效时为null
	 */
	public static PrinterCapability getMarkCapability(String mark) {
		// A mark must be exactly six characters long and pass KMString.isHex36 after uppercasing;
		// otherwise the result is null.
		if (TextUtils.isEmpty(mark))
			return null;
		if (mark.length() != 6)
			return null;
		mark = KMString.toUpperCase(mark);
		if (!KMString.isHex36(mark))
			return null;
		PrinterCapability cap = new PrinterCapability();
		// Turns a character into a base-36 digit: '0' to '9' give 0 to 9, and letters start at 'A'
		// = 17 - 7 = 10. The mask then keeps the low four bits, so 'D' (13, binary 1101) gives 5
		// in bits 0 to 2, which is SPP, and bit 3 set, which is WiFi.
		int info = mark.charAt(1) - '0';
		if (info >= 10)
			info -= 7;
		info = info & 0xF;

		// Low three bits other than 5, 6 or 7 make the mark invalid.
		switch (info & 0x7) {
			case 5:
				cap.Bluetooth = AddressType.SPP;
				break;
			case 6:
				cap.Bluetooth = AddressType.BLE;
				break;
			case 7:
				cap.Bluetooth = AddressType.Dual;
				break;
			default:
				return null;
		}
		cap.WiFi = ((info & 0x8) != 0);

		// The third character is decoded the same way but not masked. Here only its value mod 5
		// picks the DPI; isNameMatched checks its value divided by 5 separately.
		info = mark.charAt(2) - '0';
		if (info >= 10)
			info -= 7;

		switch (info % 5) {
			case 0:
				cap.DPI = 305;
				break;
			case 1:
				cap.DPI = 180;
				break;
			case 2:
				cap.DPI = 203;
				break;
			case 3:
				cap.DPI = 300;
				break;
			case 4:
				cap.DPI = 600;
				break;
			default:
				return null;
		}
		return cap;
	}

	/**
	 * 检测打印机名称与标签名称是否匹配
	 * 
	 * @param printerName
	 *            打印机名称
	 * @param markName
	 *            标签名称
	 * @return true匹配
	 */
	public static boolean isNameMatched(String printerName, String markName) {
		boolean result = false;
		// Needs a printer name of at least ten characters and a six-character mark; otherwise the
		// result is false.
		if (!TextUtils.isEmpty(printerName) && printerName.length() >= 10
				&& !TextUtils.isEmpty(markName) && markName.length() == 6) {
			markName = KMString.toUpperCase(markName);
			// Only the mark is uppercased, so the last two printer-name characters must already be
			// upper case to match mark characters 4 and 5.
			String tmp = printerName.substring(printerName.length() - 2);
			// 检测打印机编号后2位是否与标签一致
			result = tmp.equals(markName.substring(4));
			if (result) {
				// 检测打印机特征信息是否与标签一致
				PrinterCapability cap = new PrinterCapability();
				// Parses the printer's own ID into cap. A legacy LSPP match or a non-numeric ID
				// leaves cap.Bluetooth as None, which can never equal a valid mark capability.
				AddressType at = getPrinterType(printerName, cap);
				if (at == AddressType.None) {
					result = false;
				} else {
					PrinterCapability markCap = getMarkCapability(markName);
					if (markCap == null || markCap.Bluetooth == AddressType.None)
						result = false;
					else {
						// The Bluetooth type, WiFi flag and DPI taken from the name must all match
						// those decoded from the mark.
						result = cap.equals(markCap);
						if (result) {
							// Sums each character code times its 1-based position. The sum mod 36,
							// rendered by KMString.toHex36, must equal mark character 3; for a sum
							// of 1000 that is 1000 % 36 = 28.
							int calc = 0;
							for (int i = 0; i < printerName.length(); ++i) {
								calc += printerName.charAt(i) * (i + 1);
							}
							result = (KMString.toHex36(
									calc % 36).charAt(0) == markName.charAt(3));
							if (result) {
								// The third mark character's value divided by 5 must equal the sum
								// mod 7. For a sum of 1000 that is 6, so the character's value
								// must be 30 to 34, and its value mod 5 also fixed the DPI checked
								// above.
								int info = markName.charAt(2) - '0';
								if (info >= 10)
									info -= 7;
								result = ((info / 5) == (calc % 7));
							}
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * 解析扫描到的URL
	 * 
	 * @param url
	 *            URL
	 * @return 无效时返回null
	 */
	public static String[] decodeScannedURL(String url) {
		// Compares against the default host SCAN.EXAMPLE.
		return decodeScannedURL(url, null);
	}

	/**
	 * 解析扫描到的URL
	 * 
	 * @param url
	 *            例如SCAN.EXAMPLE/P/001564JZ
	 * @param domain
	 *            例如SCAN.EXAMPLE
	 * @return 如果不是想要的数据，返回null
	 */
	public static String[] decodeScannedURL(String url, String domain) {
		String[] retValue = null;
		if (!TextUtils.isEmpty(url)) {
			// The whole string is trimmed and uppercased before parsing, so the path parts come
			// back in upper case. java.net.URL needs a protocol, so a string without one throws
			// and yields null.
			url = KMString.toUpperCase(url.trim());
			try {
				URL u = new URL(url);
				// The host comparison ignores case and falls back to SCAN.EXAMPLE when no domain
				// is given.
				if (KMString.equalsIgnoreCase(
						TextUtils.isEmpty(domain) ? "SCAN.EXAMPLE" : domain,
						u.getHost())) {
					// u.getFile() includes any query string, so the query is split along with the
					// path.
					String[] paths = KMString
							.split(u.getFile(), '/');
					if (paths != null && paths.length > 0) {
						// A single path segment is taken as an ID under the default kind "P". With
						// more segments, the first must be non-empty and at most two characters
						// and the second non-empty, and the full split array is returned as is.
						if (paths.length == 1) {
							if (!TextUtils.isEmpty(paths[0]))
								retValue = new String[] { "P", paths[0] };
						} else if (!TextUtils.isEmpty(paths[0])
								&& paths[0].length() <= 2
								&& !TextUtils.isEmpty(paths[1]))
							retValue = paths;
					}
				}
			} catch (Exception e) {
			}
		}
		return retValue;
	}

	/**
	 * 通过打印机名获取已保存的打印机
	 * 
	 * @param printerName
	 *            打印机名或者spp地址
	 * @return
	 */
	public static PrinterAddress getPrinterByName(String printerName) {
		// The list comes from IKMPrinter.Factory; a null list or an empty name gives null.
		List<PrinterAddress> printers = IKMPrinter.Factory.getAllPrinters();
		PrinterAddress result = null;

		if (printers == null || TextUtils.isEmpty(printerName)) {
			result = null;
		} else {
			// 检测输入的打印机是否是SPP地址
			if (printerName.indexOf(':') > 0) {
				// A colon after the first character marks a MAC address, which is matched
				// case-insensitively against each saved macAddress; the first match wins.
				boolean found = false;
				for (PrinterAddress tmp : printers) {
					found = printerName.equalsIgnoreCase(tmp.macAddress);
					if (found) {
						result = tmp;
						break;
					}
				}
			} else {
				// 打印机名，该接口用来向后兼容
				String[] printerNames = KMString.split(printerName);

				// The first list item that matches decides.
				for (String item : printerNames) {
					// Empty items from the split are skipped.
					if (TextUtils.isEmpty(item))
						continue;

					// For each printer the shown name is tried before its model, so an earlier
					// printer whose model matches wins over a later printer with the exact shown
					// name.
					for (PrinterAddress tmp : printers) {
						if (item.equalsIgnoreCase(tmp.shownName)) {
							return tmp;
						} else if (item.equalsIgnoreCase(
								getPrinterModel(tmp.shownName))) {
							return tmp;
						}
					}
				}
			}
		}
		return result;
	}
}
