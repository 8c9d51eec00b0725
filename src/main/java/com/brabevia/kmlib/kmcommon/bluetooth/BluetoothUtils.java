/*
 * Android Bluetooth helpers for a label-printer library. Static methods query the default adapter
 * for bonded devices, resolve addresses, and call hidden BluetoothDevice pairing methods through
 * reflection. Another group decides from a device name alone whether it is a supported printer:
 * getPrinterType parses the serial after the last '-', checks a weighted check digit, and derives
 * link type, Wi-Fi and DPI into a PrinterCapability. getBondedPrinters, getFirstPrinter,
 * getAllPrinters and getPrinterByName all filter bonded devices through that test, while
 * getMarkCapability and isNameMatched check a six-character mark against a name. A small instance
 * part runs a timed discovery scan, and its start must precede its stop.
 */
package com.brabevia.kmlib.kmcommon.bluetooth;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.text.TextUtils;

import com.brabevia.kmlib.kmcommon.common.Clog;
import com.brabevia.kmlib.kmcommon.common.KMLog;
import com.prilania.common.KMString;
import com.brabevia.kmlib.kmcommon.common.KMToast;
import com.brabevia.kmlib.kmcommon.device.PrinterDevice;
import com.brabevia.kmlib.kmcommon.device.SupportedPrinters;
import com.brabevia.kmlib.kmcommon.helper.AddressType;
import com.brabevia.kmlib.kmcommon.helper.PrinterConnStatus;
import com.brabevia.kmlib.kmcommon.helper.PrinterType;
import com.brabevia.kmlib.kmcommon.utils.Utils;
import com.brabevia.kmlib.renvivel.KMTestStatusCallback;
import com.brabevia.kmlib.renvivelAsync.RenviVelAsync;
import com.brabevia.kmlib.renvivelSync.PrinterInstance;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class BluetoothUtils {
	/**
	 * Shared logger; only createBond writes to it, and the other failures go to Clog.v.
	 */
	public static final KMLog Log = KMLog.getLog("kmlib.BluetoothUtils");

	// 标准的Serial Port Service ID
	public static final UUID BLUETOOTH_SERIAL_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	public static final int BOND_PAIRING_REQUEST = 10000; // onActivityResult

	/**
	 * Returns true only when a default adapter exists and reports itself enabled; a missing
	 * adapter or any thrown error (logged through Clog.v) gives false.
	 */
	public static boolean bluetoothAdapterEnabled() {
		boolean ret;
		try {
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			if (adapter != null && adapter.isEnabled()) {
				ret = true;
			}
			else {
				ret = false;
			}
		}
		catch (Throwable e) {
			Clog.v("BluetoothUtils.isAdapterEnabled() failed for %s", e.toString());
			ret = false;
		}
		return ret;
	}

	/**
	 * Asks the user to turn Bluetooth on; the outcome arrives in the activity's onActivityResult
	 * under the given requestCode, so callers must match on that code.
	 */
	public static void bluetoothAdapterOpen(Activity act, int requestCode) {
		Intent mIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		act.startActivityForResult(mIntent, requestCode);
	}

	/**
	 * Returns null, not an empty set, when there is no adapter or it is disabled (each case also
	 * leaves a message in Utils.g_error for the caller to show), or when a thrown error such as a
	 * permission failure is caught. Callers must check for null.
	 */
	@SuppressLint("MissingPermission")
	public static Set<BluetoothDevice> getBondedDevices() {
		Set<BluetoothDevice> ret = null;
		try {
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			if (adapter == null) {
				Utils.g_error = "无蓝牙设备";
			}
			else if (!adapter.isEnabled()) {
				Utils.g_error = "未开启蓝牙";
			}
			else {
				ret = adapter.getBondedDevices();
			}
		}
		catch (Throwable e) {
			Clog.v("BluetoothUtils.getBondedDevices() failed for %s", e.toString());
		}
		return ret;
	}

	/**
	 * Never returns null; an unavailable adapter gives an empty set. Membership is decided only
	 * from each device's name through isPrinterDevice, so an unnamed device is dropped.
	 */
	@SuppressLint("MissingPermission")
	public static Set<BluetoothDevice> getBondedPrinters() {
		Set<BluetoothDevice> ret = new HashSet<>();
		Set<BluetoothDevice> devices = getBondedDevices();
		if (devices != null) {
			Iterator<BluetoothDevice> it = devices.iterator();
			while (it.hasNext()) {
				BluetoothDevice device = it.next();
				if (isPrinterDevice(device)) {
					ret.add(device);
				}
			}
		}
		return ret;
	}

	/**
	 * Convenience form on the default adapter; null is returned when no adapter exists or the
	 * lookup throws.
	 */
	@SuppressLint("MissingPermission")
	public static BluetoothDevice getRemoteDevice(String address) {
		BluetoothDevice ret = null;
		try {
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			if (adapter != null) {
				ret = getRemoteDevice(adapter, address);
			}
		}
		catch (Throwable e) {
			Clog.v("BluetoothUtils.getRemoteDevice(%s) failed for %s", address, e.toString());
		}
		return ret;
	}

	/**
	 * The platform lookup throws IllegalArgumentException for a malformed address; it is caught,
	 * logged and turned into null, so a bad address and a missing adapter look the same to
	 * callers.
	 */
	@SuppressLint("MissingPermission")
	public static BluetoothDevice getRemoteDevice(BluetoothAdapter adapter, String address) {
		BluetoothDevice ret = null;
		if (adapter != null) {
			try {
				ret = adapter.getRemoteDevice(address);
			}
			catch (Exception e) {
				Clog.v("BluetoothUtils.getRemoteDevice(.., %s) failed for %s", address, e.toString());
			}
		}
		return ret;
	}

	public static String getDeviceName(String address) {
		return getDeviceName(BluetoothAdapter.getDefaultAdapter(), address);
	}

	/**
	 * Falls back to an empty string when the device can't be resolved or an error is thrown.
	 */
	@SuppressLint("MissingPermission")
	public static String getDeviceName(BluetoothAdapter adapter, String address) {
		String ret = "";
		try {
			BluetoothDevice device = getRemoteDevice(adapter, address);
			ret = (device == null ? "" : device.getName());
		}
		catch (Throwable e) {
		}
		return ret;
	}

	public static int getDeviceBondState(String address) {
		return getDeviceBondState(BluetoothAdapter.getDefaultAdapter(), address);
	}

	/**
	 * BOND_NONE is the starting result, so an unresolvable address or an error reads the same as
	 * an unpaired device; otherwise the device's own NONE, BONDING or BONDED state is passed
	 * through.
	 */
	@SuppressLint("MissingPermission")
	public static int getDeviceBondState(BluetoothAdapter adapter, String address) {
		int ret = BluetoothDevice.BOND_NONE;
		try {
			BluetoothDevice device = getRemoteDevice(adapter, address);
			if (device != null) {
				ret = device.getBondState();
			}
		}
		catch (Throwable e) {
			// NONE, BONDING, BONDED
		}
		return ret;
	}

	/**
	 * 与设备配对
	 */
	static public boolean createBond(BluetoothDevice btDevice) {
		// createBond is found by reflection on the device's runtime class; a missing method,
		// refused access or an exception inside the call is logged and reported as false, so false
		// does not tell "refused" apart from "not available".
		boolean ret = false;
		try {
			@SuppressWarnings("rawtypes")
			Class btDeviceCls = btDevice.getClass();
			Method createBondMethod = btDeviceCls.getMethod("createBond");
			ret = (Boolean) createBondMethod.invoke(btDevice);
		}
		catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException | SecurityException | NoSuchMethodException e) {
			Log.d("KKK", "配对时：" + e.getMessage());
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * 与设备解除配对
	 */
	static public boolean removeBond(BluetoothDevice btDevice) {
		// Same reflective pattern as createBond, calling removeBond; any caught reflection failure
		// gives false.
		boolean ret = false;
		try {
			@SuppressWarnings("rawtypes")
			Class btDeviceCls = btDevice.getClass();
			Method removeBondMethod = btDeviceCls.getMethod("removeBond");
			ret = (Boolean) removeBondMethod.invoke(btDevice);
		}
		catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException | SecurityException | NoSuchMethodException e) {
			Clog.v(e.getMessage());
		}
		return ret;
	}

	/**
	 * The text PIN is encoded as UTF-8 before the byte-array form is used, e.g. "1234" becomes the
	 * four bytes 0x31 0x32 0x33 0x34.
	 */
	static public boolean setPin(BluetoothDevice btDevice, String pin) {
		return setPin(btDevice, pin.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * setPin is looked up with an exact byte[] parameter type; any caught reflection failure
	 * returns false.
	 */
	static public boolean setPin(BluetoothDevice btDevice, byte[] pin) {
		boolean ret = false;
		try {
			@SuppressWarnings("rawtypes")
			Class btDeviceCls = btDevice.getClass();
			Method setPinMethod = btDeviceCls.getMethod("setPin", byte[].class);
			ret = (Boolean) setPinMethod.invoke(btDevice, pin);
		}
		catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException | SecurityException | NoSuchMethodException e) {
			Clog.v(e.getMessage());
		}
		return ret;
	}

	/**
	 * Reflectively calls cancelPairingUserInput; false on any caught reflection failure.
	 */
	static public boolean cancelPairingUserInput(BluetoothDevice device) {
		boolean ret = false;
		try {
			@SuppressWarnings("rawtypes")
			Class btDeviceCls = device.getClass();
			Method cancelPairingMethod = btDeviceCls.getMethod("cancelPairingUserInput");
			ret = (Boolean) cancelPairingMethod.invoke(device);
		}
		catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException | SecurityException | NoSuchMethodException e) {
			Clog.v(e.getMessage());
		}
		return ret;
	}

	/**
	 * Reflectively calls cancelBondProcess to abort a bonding in progress; false on any caught
	 * reflection failure.
	 */
	static public boolean cancelBondProcess(BluetoothDevice device) {
		boolean ret = false;
		try {
			@SuppressWarnings("rawtypes")
			Class btDeviceCls = device.getClass();
			Method cancelBondMethod = btDeviceCls.getMethod("cancelBondProcess");
			ret = (Boolean) cancelBondMethod.invoke(device);
		}
		catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException | SecurityException | NoSuchMethodException e) {
			Clog.v(e.getMessage());
		}
		return ret;
	}

	/**
	 * Closes the input stream, the output stream and then the socket, each in its own try so a
	 * failure on one still lets the later ones run; a null socket is ignored.
	 */
	public static void closeSocket(BluetoothSocket btSocket) {
		if (btSocket != null) {
			try {
				btSocket.getInputStream().close();
			}
			catch (Throwable t) {
				// 不必要日志打印
			}
			try {
				btSocket.getOutputStream().close();
			}
			catch (Throwable t) {
				// 不必要日志打印
			}
			try {
				btSocket.close();
			}
			catch (Throwable t) {
				// 不必要日志打印
			}
		}
	}

	// ---------------------------------------------------------------------------------
	// 自动搜索
	private static String LegacyPrinterNames = "";

	/**
	 * Set by StartSearchPrinter and read by StopSearchPrinter, so a stop must follow a start on
	 * the same instance.
	 */
	private Context mContext;
	private BroadcastReceiver sppReceiver = null;

	/**
	 * 开始搜索附近的蓝牙设备，5秒内未搜索到则停止搜索并提示。
	 */
	@SuppressLint("MissingPermission")
	private void StartSearchPrinter(Context context) {
		mContext = context;
		// One-element array so the anonymous receiver and the timeout runnable share one mutable
		// flag; it stays true until the first ACTION_FOUND arrives.
		final boolean[] nofound = { true };
		final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		sppReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (BluetoothDevice.ACTION_FOUND.equals(action)) {
					BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					// Only the first found device is probed; later broadcasts are skipped because
					// the flag is cleared here.
					if (nofound[0]) {
						nofound[0] = false;
						PrinterType ptype = checkPrinterType(device.getName(), device.getAddress());
						PrinterDevice pdev = new PrinterDevice(device.getName(), device.getAddress(), ptype, AddressType.SPP);
						// 搜索到之后关闭搜索
						bluetoothAdapter.cancelDiscovery();
					}
				}
			}
		};
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		mContext.registerReceiver(sppReceiver, filter);

		// 开始搜索设备
		bluetoothAdapter.cancelDiscovery();
		// Any scan already running was cancelled just above, so this call starts a fresh one.
		bluetoothAdapter.startDiscovery();

		// The no-argument Handler binds to the calling thread's Looper, so the start must run on a
		// thread that has one; after 5000 ms the scan is stopped and a toast shown only if nothing
		// was found.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				if (nofound[0]) {
					StopSearchPrinter();
					KMToast.show("未搜索到附近设备");
				}
			}
		}, 5000);
	}

	/**
	 * Unregistering a receiver that is not registered throws IllegalArgumentException, so this
	 * must run once per StartSearchPrinter.
	 */
	@SuppressLint("MissingPermission")
	private void StopSearchPrinter() {
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		bluetoothAdapter.cancelDiscovery();
		mContext.unregisterReceiver(sppReceiver);
	}

	/**
	 * Cancels only while a scan is in progress; a missing adapter and any error are ignored.
	 */
	@SuppressLint("MissingPermission")
	public static void cancelDiscovery() {
		try {
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			if (adapter != null && adapter.isDiscovering()) {
				adapter.cancelDiscovery();
			}
		}
		catch (Throwable e) {
		}
	}

	/**
	 * Starts at T10 and switches to T20 if the connection callback fires. When openConnection
	 * succeeds, a status command is sent and the connection is closed and freed 1000 ms later on a
	 * Handler; the result is read at return, so only a callback that ran before then changes it.
	 * When the connection fails, SupportedPrinters.isT10Printer decides from name and address.
	 */
	private PrinterType checkPrinterType(String name, String address) {
		final PrinterType[] printerType = { PrinterType.T10 };
		KMTestStatusCallback simpleHandler = new KMTestStatusCallback() {
			@Override
			public void onConnStateChange(PrinterDevice pdev, PrinterConnStatus connstatus, Object obj) {
				printerType[0] = PrinterType.T20;
			}
		};
		PrinterInstance.getBluetoothInstance(new PrinterDevice(name, address), null, simpleHandler);
		if (PrinterInstance.getInstance().openConnection()) {
			PrinterInstance.getInstance().sendBytesData(T20Package.T20DataPackage.CMD_DEVICE_STATUS);
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {
					if (PrinterInstance.getInstance() != null) {
						PrinterInstance.getInstance().closeConnection();
						PrinterInstance.freeInstance();
					}
				}
			}, 1000);
		}
		else {
			if (SupportedPrinters.isT10Printer(name, address))
				printerType[0] = PrinterType.T10;
			else
				printerType[0] = PrinterType.T20;
		}
		return printerType[0];
	}

	/**
	 * Maps the major device class to a Chinese label; unmatched classes keep the default label.
	 */
	@SuppressLint("MissingPermission")
	@SuppressWarnings("unused")
	private String getDevStyle(BluetoothDevice device) {
		int innerStyle = device.getBluetoothClass().getMajorDeviceClass();
		String type = "未知....";
		switch (innerStyle) {
		case BluetoothClass.Device.Major.MISC:
			type = "麦克风";
			break;
		case BluetoothClass.Device.Major.COMPUTER:
			type = "电脑";
			break;
		case BluetoothClass.Device.Major.PHONE:
			type = "电话";
			break;
		case BluetoothClass.Device.Major.NETWORKING:
			type = "网络";
			break;
		case BluetoothClass.Device.Major.AUDIO_VIDEO:
			type = "音配设备";
			break;
		case BluetoothClass.Device.Major.PERIPHERAL:
			type = "外部设备";
			break;
		case BluetoothClass.Device.Major.IMAGING:
			type = "镜像";
			break;
		case BluetoothClass.Device.Major.WEARABLE:
			type = "穿戴设备";
			break;
		case BluetoothClass.Device.Major.TOY:
			type = "玩具";
			break;
		case BluetoothClass.Device.Major.UNCATEGORIZED:
			type = "未知的";
			break;
		case BluetoothClass.Device.Major.HEALTH:
			type = "健康状况";
			break;
		default:
			break;
		}
		return type;
	}

	/**
	 * Maps the full device class to a Chinese label and returns null for any class not listed.
	 */
	@SuppressLint("MissingPermission")
	@SuppressWarnings("unused")
	private String getDevClassName(BluetoothDevice device) {
		int innerStyle = device.getBluetoothClass().getDeviceClass();
		String type = null;
		switch (innerStyle) {
		/* Computers */
		case BluetoothClass.Device.COMPUTER_UNCATEGORIZED:
			type = "未知的电脑设备";
			break;
		case BluetoothClass.Device.COMPUTER_DESKTOP:
			type = "电脑桌面";
			break;
		case BluetoothClass.Device.COMPUTER_SERVER:
			type = "电脑服务";
			break;
		case BluetoothClass.Device.COMPUTER_LAPTOP:
			type = "便携式电脑";
			break;
		case BluetoothClass.Device.COMPUTER_HANDHELD_PC_PDA:
			type = "手提电脑或Pad";
			break;
		case BluetoothClass.Device.COMPUTER_PALM_SIZE_PC_PDA:
			type = "微型电脑";
			break;
		case BluetoothClass.Device.COMPUTER_WEARABLE:
			type = "可穿戴的电脑";
			break;
		/* Phones */
		case BluetoothClass.Device.PHONE_UNCATEGORIZED:
			type = "未知手机";
			break;
		case BluetoothClass.Device.PHONE_CELLULAR:
			type = "手机";
			break;
		case BluetoothClass.Device.PHONE_CORDLESS:
			type = "无线电设备";
			break;
		case BluetoothClass.Device.PHONE_SMART:
			type = "手机卫星";
			break;
		case BluetoothClass.Device.PHONE_MODEM_OR_GATEWAY:
			type = "手机调节器";
			break;
		case BluetoothClass.Device.PHONE_ISDN:
			type = "手机服务数据网";
			break;
		/* Audio Video */
		case BluetoothClass.Device.AUDIO_VIDEO_UNCATEGORIZED:
			type = "未知的";
			break;
		case BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET:
			type = "可穿戴设备";
			break;
		case BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE:
			type = "蓝牙耳机";
			break;
		case BluetoothClass.Device.AUDIO_VIDEO_MICROPHONE:
			type = "麦克风";
			break;
		case BluetoothClass.Device.AUDIO_VIDEO_LOUDSPEAKER:
			type = "扬声器";
			break;
		case BluetoothClass.Device.AUDIO_VIDEO_PORTABLE_AUDIO:
			type = "打印机";
			break;
		case BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO:
			type = "车载设备";
			break;
		case BluetoothClass.Device.AUDIO_VIDEO_SET_TOP_BOX:
			type = "BOX";
			break;
		case BluetoothClass.Device.AUDIO_VIDEO_VCR:
			type = "录像机";
			break;
		case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_CAMERA:
			type = "照相机录像机";
			break;
		case BluetoothClass.Device.AUDIO_VIDEO_CAMCORDER:
			type = "录像机";
			break;
		case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_MONITOR:
			type = "显示器";
			break;
		case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_DISPLAY_AND_LOUDSPEAKER:
			type = "显示器和扬声器";
			break;
		case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_CONFERENCING:
			type = "conferencing";
			break;
		case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_GAMING_TOY:
			type = "游戏";
			break;
		/* Wearable */
		case BluetoothClass.Device.WEARABLE_UNCATEGORIZED:
			type = "未知的可穿戴设备";
			break;
		case BluetoothClass.Device.WEARABLE_WRIST_WATCH:
			type = "手腕监听设备";
			break;
		case BluetoothClass.Device.WEARABLE_PAGER:
			type = "客串点寻呼机";
			break;
		case BluetoothClass.Device.WEARABLE_JACKET:
			type = "可穿戴上衣";
			break;
		case BluetoothClass.Device.WEARABLE_HELMET:
			type = "可穿戴头盔";
			break;
		case BluetoothClass.Device.WEARABLE_GLASSES:
			type = "可穿戴眼睛";
			break;
		/* Toy */
		case BluetoothClass.Device.TOY_UNCATEGORIZED:
			type = "玩具未知设备";
			break;
		case BluetoothClass.Device.TOY_ROBOT:
			type = "玩具遥控器";
			break;
		case BluetoothClass.Device.TOY_VEHICLE:
			type = "vehicle";
			break;
		case BluetoothClass.Device.TOY_DOLL_ACTION_FIGURE:
			type = "玩具doll_action_figure";
			break;
		case BluetoothClass.Device.TOY_CONTROLLER:
			type = "可穿戴设备";
			break;
		case BluetoothClass.Device.TOY_GAME:
			type = "游戏";
			break;
		/* Health */
		case BluetoothClass.Device.HEALTH_UNCATEGORIZED:
			type = "未知健康状态设备";
			break;
		case BluetoothClass.Device.HEALTH_BLOOD_PRESSURE:
			type = "健康状态-血压";
			break;
		case BluetoothClass.Device.HEALTH_THERMOMETER:
			type = "健康状态体温计";
			break;
		case BluetoothClass.Device.HEALTH_WEIGHING:
			type = "健康状态体重";
			break;
		case BluetoothClass.Device.HEALTH_GLUCOSE:
			type = "健康状态葡萄糖";
			break;
		case BluetoothClass.Device.HEALTH_PULSE_OXIMETER:
			type = "健康状态脉搏血氧计";
			break;
		case BluetoothClass.Device.HEALTH_PULSE_RATE:
			type = "健康状态脉搏速率";
			break;
		case BluetoothClass.Device.HEALTH_DATA_DISPLAY:
			type = "健康状态数据";
			break;
		default:
			break;
		}
		return type;
	}

	/**
	 * Cuts at the last '-', e.g. "T10-12345678" gives "T10". A dash at index 0 or no dash leaves
	 * the name as is, and null or empty is returned unchanged.
	 */
	public static String getPrinterModel(String printName) {
		if (!TextUtils.isEmpty(printName)) {
			int pos = printName.lastIndexOf('-');
			if (pos > 0) {
				printName = printName.substring(0, pos);
			}
		}
		return printName;
	}

	/**
	 * 打印机通信方式
	 *
	 * @param device
	 * @return AddressType
	 */
	public static AddressType getPrinterType(BluetoothDevice device) {
		// A null device gives None; otherwise only the name is parsed, with legacy names allowed
		// and no capability output.
		AddressType ret;
		if (device == null) {
			ret = AddressType.None;
		}
		else {
			String sn = device.getName();
			ret = getPrinterType(sn, true, null);
		}
		return ret;
	}

	/**
	 * Same as the one-argument form but also fills cap from the serial.
	 */
	public static AddressType getPrinterType(BluetoothDevice device, PrinterCapability cap) {
		if (device == null) {
			return AddressType.None;
		}
		return getPrinterType(device.getName(), true, cap);
	}

	/**
	 * 打印机通信方式
	 *
	 * @param sn
	 * @return AddressType
	 */
	public static AddressType getPrinterType(String sn) {
		// Legacy names allowed, no capability output.
		return getPrinterType(sn, true, null);
	}

	public static AddressType getPrinterType(String sn, boolean support_old) {
		return getPrinterType(sn, support_old, null);
	}

	public static AddressType getPrinterType(String sn, PrinterCapability cap) {
		return getPrinterType(sn, true, cap);
	}

	/**
	 * Null or empty names give None. Legacy names, when both support_old and the RenviVelAsync
	 * switch allow them, are checked first and return LSPP without touching cap.
	 */
	public static AddressType getPrinterType(String sn, boolean support_old, PrinterCapability cap) {
		AddressType ret = AddressType.None;
		if (TextUtils.isEmpty(sn)) {
			ret = AddressType.None;
		}
		else {
			// 旧包名,优先判断,避免发生错误
			if (support_old && RenviVelAsync.getSupportOldPackage()) {
				// Each entry is trimmed and compared with the whole name, ignoring case.
				String[] snlp = KMString.split(LegacyPrinterNames);
				if (snlp != null && snlp.length > 0) {
					for (String snp : snlp) {
						if (sn.equalsIgnoreCase(snp.trim())) {
							ret = AddressType.LSPP;
							return ret;
						}
					}
				}
			}

			// The serial is the text after the last '-'. A dash at index 0 or a suffix shorter
			// than 8 characters gives SPP: with "AB-12345678", pos is 2 and 2+8 < 11, so parsing
			// goes on, while "AB-1234567" stops here. So any non-empty name without such a serial,
			// including one with no dash, still counts as an SPP printer.
			int pos = sn.lastIndexOf('-');
			if (pos <= 0 || pos + 8 >= sn.length()) {
				// 序号部分至少需要9个字符，否则按SPP处理
				ret = AddressType.SPP;
			}
			else {
				sn = sn.substring(pos + 1);
				// A suffix with any non-digit also gives SPP rather than None.
				if (!TextUtils.isDigitsOnly(sn)) {
					ret = AddressType.SPP;
				}
				else {
					// 对sn字符串进行校验
					if (sn.length() < 9 && sn.charAt(3) == '0') {
						// 前面用作兼容老包名，不再进行校验
					}
					else {
						// Digit 3 is a check digit and must equal P at index check mod 10, where
						// check weights digits 0, 1, 2 by 2, 3, 5 and each digit from index 4 on
						// by 7 at even and 9 at odd index. For 12345678, check =
						// 2+6+15+35+54+49+72 = 233, so digit 3 must equal P's character at index
						// 3. A mismatch returns None; an 8-digit serial whose digit 3 is '0' skips
						// the check.
						final String P = "5682904137";
						int check = 0;
						check += 2 * (sn.charAt(0) - '0');
						check += 3 * (sn.charAt(1) - '0');
						check += 5 * (sn.charAt(2) - '0');
						for (int i = 4; i < sn.length(); ++i) {
							// 7,9交错
							int n = (i & 1) == 0 ? 7 : 9;
							check += n * (sn.charAt(i) - '0');
						}
						if (P.charAt(check % 10) != sn.charAt(3)) {
							ret = AddressType.None;
							return ret;
						}
					}

					// Digits 1-2 form a number whose quotient by 20 picks the link: 00-19 SPP,
					// 20-39 Dual, 40-59 BLE, 60-99 None; e.g. 45 gives 2, so BLE.
					String code = sn.substring(1, 3);
					int pnum = Integer.parseInt(code);

					int bigsn = pnum / 20;
					switch (bigsn) {
					case 0:
						ret = AddressType.SPP;
						break;
					case 1:
						ret = AddressType.Dual;
						break;
					case 2:
						ret = AddressType.BLE;
						break;
					default:
						ret = AddressType.None;
						return ret;
					}

					// Only a serial of nine or more digits sets more: digit 4 of 5-9 means Wi-Fi,
					// and that digit mod 5 picks DPI 305, 180, 203, 300 or 600 for 0-4; e.g. 7
					// gives Wi-Fi at 203. Shorter serials get no Wi-Fi and 203.
					if (cap != null) {
						cap.Bluetooth = ret;
						if (sn.length() >= 9) {
							int snx = sn.charAt(4) - '0';
							cap.WiFi = (snx >= 5);
							switch (snx % 5) {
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
						}
						else {
							cap.WiFi = false;
							cap.DPI = 203;
						}
					}
				}
			}
		}
		return ret;
	}

	/**
	 * 判断蓝牙设备是否为打印机
	 *
	 * @param device
	 * @return boolean
	 */
	public static boolean isPrinterDevice(BluetoothDevice device) {
		// True for any device whose name getPrinterType does not reject; a null device or empty
		// name is not a printer.
		return getPrinterType(device) != AddressType.None;
	}

	public static boolean isPrinterDevice(String name) {
		return getPrinterType(name) != AddressType.None;
	}

	public static boolean isPrinterDevice(String name, boolean support_old) {
		return getPrinterType(name, support_old) != AddressType.None;
	}

	/**
	 * Output holder filled by getPrinterType and built by getMarkCapability; defaults are no link,
	 * no Wi-Fi and 203 DPI.
	 */
	public static class PrinterCapability {
		public AddressType Bluetooth = AddressType.None;
		public boolean WiFi = false;
		public int DPI = 203;
		/**
		 * Takes a PrinterCapability parameter, so it overloads rather than overrides
		 * Object.equals, and collections don't call it; a null argument gives false.
		 */
		public boolean equals(PrinterCapability cap) {
			return cap != null && Bluetooth == cap.Bluetooth && WiFi == cap.WiFi && DPI == cap.DPI;
		}
	}

	/**
	 * Only a six-character mark that passes KMString.isHex36 after upper-casing is decoded;
	 * anything else gives null.
	 */
	public static PrinterCapability getMarkCapability(String mark) {
		PrinterCapability ret = null;
		// 对mark字符串进行校验
		if (TextUtils.isEmpty(mark)) {
			ret = null;
		}
		else if (mark.length() != 6) {
			ret = null;
		}
		else {
			mark = KMString.toUpperCase(mark);
			if (!KMString.isHex36(mark)) {
				ret = null;
			}
			else {
				ret = new PrinterCapability();
				// A character's value is its code minus '0', and 7 less again for letters, so
				// '0'-'9' give 0-9 and 'A' gives 10. The low three bits choose SPP (5), BLE (6) or
				// Dual (7), any other value returns null, and bit 3 marks Wi-Fi; e.g. 'D' is 13,
				// binary 1101, giving SPP with Wi-Fi.
				int x = mark.charAt(1) - '0';
				if (x >= 10)
					x -= 7;
				x = x & 0x000F;
				switch (x & 7) {
				case 5:
					ret.Bluetooth = AddressType.SPP;
					break;
				case 6:
					ret.Bluetooth = AddressType.BLE;
					break;
				case 7:
					ret.Bluetooth = AddressType.Dual;
					break;
				default:
					return null;
				}
				ret.WiFi = ((x & 8) != 0);
				// This value mod 5 picks the DPI in the same order as the serial digit in
				// getPrinterType; e.g. 'A' (10) gives 0 and 305 DPI.
				x = mark.charAt(2) - '0';
				if (x >= 10)
					x -= 7;
				switch (x % 5) {
				case 0:
					ret.DPI = 305;
					break;
				case 1:
					ret.DPI = 180;
					break;
				case 2:
					ret.DPI = 203;
					break;
				case 3:
					ret.DPI = 300;
					break;
				case 4:
					ret.DPI = 600;
					break;
				default:
					ret = null;
					break;
				}
			}
		}
		return ret;
	}

	/**
	 * A name matches only if all of these hold: it has at least 10 characters; the mark has six
	 * and its last two equal the name's last two (mark upper-cased, name not); both give equal
	 * capabilities with a link set; mark[3] equals the first character of toHex36 of the checksum
	 * mod 36; and mark[2]'s value divided by 5 equals the checksum mod 7.
	 */
	public static boolean isNameMatched(String name, String mark) {
		boolean ret = false;
		if (!TextUtils.isEmpty(name) && name.length() >= 10) {
			// 对mark字符串进行校验
			if (!TextUtils.isEmpty(mark) && mark.length() == 6) {
				mark = KMString.toUpperCase(mark);
				if (name.substring(name.length() - 2).equals(mark.substring(4))) {
					PrinterCapability name_cap = new PrinterCapability();
					// A legacy name returns LSPP without filling name_cap, which keeps the None
					// link and so can't equal the mark's capability.
					AddressType embTyp = getPrinterType(name, name_cap);
					if (embTyp != AddressType.None) {
						PrinterCapability mark_cap = getMarkCapability(mark);
						if (mark_cap != null && mark_cap.Bluetooth != AddressType.None
								&& name_cap.equals(mark_cap)) {
							// Adds each character code times its 1-based position, e.g. "AB" gives
							// 65*1 + 66*2 = 197.
							int check = 0;
							for (int i = 0; i < name.length(); ++i) {
								check += name.charAt(i) * (i + 1);
							}
							String m3 = KMString.toHex36(check % 36);
							if (m3.charAt(0) == mark.charAt(3)) {
								int n = mark.charAt(2) - '0';
								if (n >= 10) {
									n -= 7;
								}
								if (n / 5 == check % 7) {
									ret = true;
								}
							}
						}
					}
				}
			}
		}
		return ret;
	}

	public static String[] decodeScannedURL(String url) {
		return decodeScannedURL(url, null);
	}

	/**
	 * The text is trimmed and upper-cased before parsing, so the returned parts are upper case.
	 * The host must equal the keyword, or "LABEL.EXAMPLE" when none is given, ignoring case.
	 */
	public static String[] decodeScannedURL(String url, String keyword) {
		String[] ret = null;
		if (!TextUtils.isEmpty(url)) {
			url = url.trim();
			url = KMString.toUpperCase(url);

			try {
				URL u = new URL(url);
				if (KMString.equalsIgnoreCase(TextUtils.isEmpty(keyword) ? "LABEL.EXAMPLE" : keyword, u.getHost())) {
					// One path part becomes {"P", part}; with more parts, the first must be one or
					// two characters and the second non-empty, and all parts are returned. A
					// malformed URL is caught and gives null.
					String[] ps = KMString.split(u.getFile(), '/');
					if (ps != null && ps.length > 0) {
						if (ps.length == 1) {
							if (!TextUtils.isEmpty(ps[0])) {
								ret = new String[] { "P", ps[0] };
							}
						}
						else if (!TextUtils.isEmpty(ps[0]) && ps[0].length() <= 2 && !TextUtils.isEmpty(ps[1])) {
							ret = ps;
						}
					}
				}
			}
			catch (Exception ex) {
			}
		}
		return ret;
	}

	/**
	 * An empty name or no match gives null.
	 */
	public static PrinterDevice getPrinterByName(String modelName) {
		PrinterDevice pdev = null;
		if (TextUtils.isEmpty(modelName)) {
		}
		else {
			List<PrinterDevice> pdevList = getAllPrinters();
			if (pdevList != null) {
				// A ':' after the first character makes modelName an exact address to look up
				// instead of a model list.
				if (modelName.indexOf(':') > 0) {
					for (PrinterDevice pdv : pdevList) {
						if (modelName.equalsIgnoreCase(pdv.getAddr())) {
							pdev = pdv;
							break;
						}
					}
				}
				else {
					// Each listed model is compared with the full name and then with the model
					// prefix. The break only leaves the inner loop, so a later listed model that
					// also matches replaces an earlier result.
					String[] mdls = KMString.split(modelName);
					for (String mdl : mdls) {
						if (!TextUtils.isEmpty(mdl)) {
							for (PrinterDevice pdv : pdevList) {
								if (mdl.equalsIgnoreCase(pdv.getName())) {
									pdev = pdv;
									break;
								}
								else if (mdl.equalsIgnoreCase(BluetoothUtils.getPrinterModel(pdv.getName()))) {
									pdev = pdv;
									break;
								}
							}
						}
					}
				}
			}
		}
		return pdev;
	}

	/**
	 * The bonded printers are held in a HashSet, so which one comes "first" depends on its
	 * iteration order, not pairing order. The result is always tagged SPP.
	 */
	public static PrinterDevice getFirstPrinter() {
		PrinterDevice pdev = null;
		Set<BluetoothDevice> printers = getBondedPrinters();
		if (printers != null && printers.size() > 0) {
			for (BluetoothDevice dev : printers) {
				pdev = new PrinterDevice(dev.getName(), dev.getAddress(), AddressType.SPP);
				break;
			}
		}
		return pdev;
	}

	public static PrinterDevice getFirstPrinter(String modelName) {
		PrinterDevice pdev = null;
		// A null or empty model list falls back to the plain first printer; otherwise the first
		// bonded printer whose model prefix or full name matches any listed model, ignoring case,
		// is taken.
		ArrayList<String> modelList = KMString.splitUnique(modelName);
		if (modelList == null || modelList.size() <= 0) {
			pdev = getFirstPrinter();
		}
		else {
			Set<BluetoothDevice> printers = getBondedPrinters();
			if (printers != null && printers.size() > 0) {
				for (BluetoothDevice dev : printers) {
					String pm = BluetoothUtils.getPrinterModel(dev.getName());
					boolean found = false;
					for (String name : modelList) {
						if (name.equalsIgnoreCase(pm) || name.equalsIgnoreCase(dev.getName())) {
							found = true;
							break;
						}
					}
					if (found) {
						pdev = new PrinterDevice(dev.getName(), dev.getAddress(), AddressType.SPP);
						break;
					}
				}
			}
		}
		return pdev;
	}

	public static List<PrinterDevice> getAllPrinters() {
		return getAllPrinters(null);
	}

	/**
	 * Returns an empty list, never null, when nothing matches, and lists every bonded printer when
	 * no models are given. Each entry is tagged SPP whatever link getPrinterType found.
	 */
	public static List<PrinterDevice> getAllPrinters(String modelName) {
		List<String> modelList = KMString.splitUnique(modelName);
		Set<BluetoothDevice> printers = getBondedPrinters();
		List<PrinterDevice> ret = new ArrayList<>();
		if (printers != null) {
			for (BluetoothDevice dev : printers) {
				if (modelList == null || modelList.size() <= 0) {
					ret.add(new PrinterDevice(dev.getName(), dev.getAddress(), AddressType.SPP));
				}
				else {
					String pm = BluetoothUtils.getPrinterModel(dev.getName());
					boolean found = false;
					for (String name : modelList) {
						if (name.equalsIgnoreCase(pm) || name.equalsIgnoreCase(dev.getName())) {
							found = true;
							break;
						}
					}
					if (found) {
						ret.add(new PrinterDevice(dev.getName(), dev.getAddress(), AddressType.SPP));
					}
				}
			}
		}
		return ret;
	}
}
