/*
 * Calls the BluetoothDevice methods createBond, removeBond and setPin through reflection and
 * unwraps their Boolean results. createBond and removeBond look up public methods with getMethod
 * and pass any exception to the caller. setPin uses getDeclaredMethod and catches everything,
 * returning false on failure.
 */
package cn.com.ixvodor.extapi.declare;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import java.lang.reflect.Method;

public class BluetoothHelper {
	/**
	 * @summary 配对设备
	 */
	public static boolean createBond(BluetoothDevice device) throws Exception {
		Method createBondMethod = device.getClass().getMethod("createBond");
		Boolean returnValue = (Boolean) createBondMethod.invoke(device);
		return returnValue.booleanValue();
	}
	/**
	 * @summary 移除配对设备
	 */
	public static boolean removeBond(BluetoothDevice device) throws Exception {
		Method removeBondMethod = device.getClass().getMethod("removeBond");
		Boolean returnValue = (Boolean) removeBondMethod.invoke(device);
		return returnValue.booleanValue();
	}
	/**
	 * @summary 设置PIN密码
	 */
	public static boolean setPin(BluetoothDevice device, String pin) throws Exception {
		boolean rebool = false;
		try
		{
			Method setPinMethod = device.getClass().getDeclaredMethod("setPin", byte[].class);
			// The PIN string is encoded with the platform default charset before being passed as
			// the byte[] argument.
			Boolean returnValue = (Boolean) setPinMethod.invoke(device, pin.getBytes());
			Log.e("returnValue", "setPin:" + returnValue);
			rebool = returnValue;
		}
		catch (SecurityException e)
		{
			e.printStackTrace();
			rebool = false;
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
			rebool = false;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			rebool = false;
		}
		return rebool;
	}
}
