/*
 * Wraps the default Android Bluetooth adapter to pair with a device by MAC address, open an RFCOMM
 * socket to the SPP UUID, and exchange raw bytes or encoded strings over that socket's streams.
 * connect fills btSocket, inStream and outStream and sets isconnect, and close clears them again.
 * The send and receive methods return -1 or null while their stream is absent. socketIsClosed
 * recomputes isconnect from adapter state and from whether the socket and streams exist.
 * BoundDevice only requests pairing through BluetoothHelper.createBond, so connect must still be
 * called to open the link.
 */
package cn.com.ixvodor.extapi.declare;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.UUID;

public class Bluetooth {
	private final BluetoothAdapter btAdapt;
	private BluetoothSocket btSocket;
	private OutputStream outStream = null;
	private InputStream inStream = null;
	/**
	 * Written by connect, close and socketIsClosed, and read by ReceiveData between polls;
	 * volatile makes each write visible to other threads.
	 */
	private volatile boolean isconnect;
	private BluetoothDevice btDev;
	private volatile boolean _discoveryFinished;
	/**
	 *@summary SPP协议UUID码
	 */
	protected final String SPP_UUID = "00001101-0000-1000-8000-00805F9B34FB";
	/**
	 *@summary 字符类型
	 */
	public static enum charsetType{
		/**
		 *@remark GB2312
		 */
		GB2312,
		/**
		 *@remark GBK
		 */
		GBK,
		/**
		 *@remark UTF8
		 */
		UTF8 }
	/**
	 *@summary 检测类型
	 */
	public static enum chkType{ 
		/**
		 *@remark 搜索
		 */
		Search,
		/**
		 *@remark 配对
		 */
		Bound }

	/**
	 * 
	 * @summary 是否连接
	 */
	public Boolean isConnect() {
		return isconnect;
	}
	/**
	 * 
	 * @param _isConnected
	 * @summary 设置连接状态
	 */
	public void set_isConnect(boolean _isConnected) {
		this.isconnect = _isConnected;
	}
	/**
	 * 
	 * @summary 是否存在蓝牙适配器
	 */
	public Boolean hasAdapter() {
		// getDefaultAdapter returns null on hardware without Bluetooth, so false here means none
		// of the adapter calls can work.
		return btAdapt == null ? false : true;
	}
	/**
	 * 
	 * @summary 蓝牙适配器
	 */
	public BluetoothAdapter adapter() {
		return btAdapt;
	}
	/**
	 * 
	 * @summary 扫描是否完成
	 */
	public boolean is_discoveryFinished() {
		return _discoveryFinished;
	}
	/**
	 * 
	 * @param _discoveryFinished
	 * @summary 设置扫描是否完成
	 */
	public void set_discoveryFinished(boolean _discoveryFinished) {
		this._discoveryFinished = _discoveryFinished;
	}

	/**
	 * 初始化蓝牙设备
	 */
	public Bluetooth() {
		btAdapt = BluetoothAdapter.getDefaultAdapter();
	}
	/**
	 * @summary 配对设备(自动连接)
	 * @param deviceMask
	 * 		@remark 设备MAC地址
	 * @return
	 * 		@remark 错误消息,无消息表示执行成功
	 */
	public String BoundDevice(String deviceMask) {
		// An empty string means success; each failure path replaces it with a message.
		String result = "";
		if (btAdapt != null) {
			btAdapt.cancelDiscovery();
		}
		// checkBluetoothAddress accepts only the "00:11:22:AA:BB:CC" form with uppercase hex, so a
		// lowercase address is reported as a failure.
		if (!BluetoothAdapter.checkBluetoothAddress(deviceMask)) {
			result = "获取远程蓝牙设备Mac地址失败！";
		} else {
			btDev = btAdapt != null ? btAdapt.getRemoteDevice(deviceMask) : null;
			if (btDev == null) {
				result = "创建远程蓝牙设备对象失败！";
			} else {
				try {
					// An already bonded device skips createBond and returns the empty string. A
					// true from createBond means pairing was started, not that it finished.
					if (btDev.getBondState() != BluetoothDevice.BOND_BONDED) {
						boolean rebool = BluetoothHelper.createBond(btDev);
						if (rebool == false) {
							result = "配对打印机失败！";
						}
					}
				} catch (Exception e) {
					System.out.println(e);
					result = "系统异常，配对蓝牙设备请求失败！";
				}
			}
		}
		return result;
	}
	/**
	 * @summary 判断Socket是否关闭
	 */
	public boolean socketIsClosed() {
		boolean result = false;
		// Returns true when the adapter is off or turning off, or when any of the socket and
		// streams is null. Only their presence is checked, not whether the link is still alive.
		if (!btAdapt.isEnabled() || btAdapt.getState() == BluetoothAdapter.STATE_TURNING_OFF
				|| btAdapt.getState() == BluetoothAdapter.STATE_OFF) {
			set_isConnect(false);
		} else if (btSocket == null || inStream == null || outStream == null) {
			set_isConnect(false);
		} else {
			set_isConnect(true);
		}
		if (isConnect()) {
			result = false;
		} else {
			result = true;
		}
		return result;
	}
	/**
	 * @summary 连接设备
	 * @param deviceMask
	 * 		@remark 设备MAC地址
	 * @return
	 * 		@remark boolean类型,是否连接
	 */
	public boolean connect(String deviceMask) {
		// Starts as true, so when isconnect is already set the call returns true without opening a
		// new socket, although btDev is still replaced by the new address.
		boolean result = true;
		set_discoveryFinished(true);
		if (btAdapt != null) {
			btAdapt.cancelDiscovery();
		}
		if (BluetoothAdapter.checkBluetoothAddress(deviceMask)) {
			btDev = btAdapt != null ? btAdapt.getRemoteDevice(deviceMask) : null;
			try {
				if (!isConnect()) {
					if (btDev != null) {
						UUID uuid = UUID.fromString(SPP_UUID);
						btSocket = btDev.createRfcommSocketToServiceRecord(uuid);
						// Blocks until the RFCOMM link is up or throws, in which case the streams
						// stay unset and the catch below reports failure.
						btSocket.connect();
						outStream = btSocket.getOutputStream();
						inStream = btSocket.getInputStream();
						set_isConnect(true);
						System.out.println("连接成功！");
					} else {
						result = false;
					}
				}
			} catch (Exception e) {
				result = false;
				System.out.println("连接失败，原因：" + e);
			}
		} else {
			result = false;
		}

		// Every failure, including a bad address, goes through close, which also drops a
		// connection made by an earlier call.
		if (!result) {
			close();
		}
		return result;
	}
	/**
	 * @summary 开启蓝牙
	 */
	public void openBluetooth() {
		if (btAdapt != null) {
			if (!btAdapt.isEnabled()) {
				btAdapt.enable();
			}
		}
	}
	/**
	 * @summary 关闭蓝牙
	 */
	public void closeBluetooth() {
		if (btAdapt != null) {
			if (btAdapt.isEnabled()) {
				btAdapt.disable();
			}
		}
	}
	/**
	 * @summary 连接设备的对象
	 */
	public BluetoothDevice connectDevice() {
		return btDev;
	}
	/**
	 * @summary 关闭连接
	 */
	public void close() {
		// The flag is cleared first. If a stream close throws, the flag goes back to true and any
		// stream after it stays non-null.
		set_isConnect(false);
		try {
			if (btAdapt != null)
				btAdapt.cancelDiscovery();
			if (btSocket != null) {
				try {
					btSocket.close();
				} catch (Exception e) {
					System.out.println("关闭连接失败，原因：" + e);
				}
				// The socket reference is cleared even when its close threw, so the next connect
				// creates a fresh one.
				btSocket = null;
			}
			if (inStream != null) {
				inStream.close();
				inStream = null;
			}
			if (outStream != null) {
				outStream.close();
				outStream = null;
			}
		} catch (Exception ioe) {
			set_isConnect(true);
			System.out.println("关闭连接失败，原因：" + ioe);
		}
	}
	/**
	 * @summary 接收设备的数据（接收标准指令，以两个字节位开头，用于返回确认消息，回执消息等)
	 * @return
	 * 		@remark 返回指令的字节数据
	 */
	public byte[] ReceiveData() {
		// Expects a frame whose first byte is 102 and whose second byte is the total frame length
		// including both header bytes. For the header 102, 6, it reads 4 more bytes and returns 6.
		// It returns null when there is no stream, on timeout, or on a wrong first byte.
		byte[] result = null;
		try {
			if (inStream == null) {
				return result;
			} else {

				Date testDate = new Date();
				long startTime = testDate.getTime();
				byte[] tempByte = new byte[256];
				int len = 0;
				while (len < 1) {
					// Each pass refreshes isconnect through socketIsClosed, so a close from
					// another thread ends the wait.
					if (socketIsClosed() || !isConnect()) {
						break;
					}
					while (inStream.available() == 0) {
						testDate = new Date();
						long endTime = testDate.getTime();
						// Whole seconds are measured from the start of the call, so the wait gives
						// up once at least 6000 ms have passed without data.
						long testTime = (endTime - startTime) / 1000;
						if (testTime > 5) {
							return result;
						}
						Thread.sleep(50);
					}
					len = inStream.read(tempByte, 0, 2);
					if (len > 0) {
						break;
					}
				}

				if (len > 0) {
					if (tempByte[0] != 102) {
						return null;
					}
					if (len == 1) {
						// Only one header byte arrived, so it waits 500 ms and then reads the
						// length byte.
						Thread.sleep(500);
						len += inStream.read(tempByte, 1, 1);
					}
					// The 256-byte buffer holds the largest length of 255. A declared length below
					// 2 makes the count negative, so read throws, the exception is caught, and
					// null is returned.
					len += inStream.read(tempByte, 2, (tempByte[1] & 255) - 2);
					while (len != (tempByte[1] & 255)) {
						Thread.sleep(500);
						len += inStream.read(tempByte, len, (tempByte[1] & 255) - len);
					}
					result = new byte[len];
					System.arraycopy(tempByte, 0, result, 0, len);
				}
			}
		} catch (Exception e) {
			System.out.println("接收信息失败，原因：" + e);
		}
		return result;
	}
	/**
	 * @summary 发送数据到设备
	 * @param data
	 * 		@remark 发送数据
	 * @return
	 * 		@remark 发送成功的字节数
	 */
	public int SendData(byte[] data) {
		// Writes larger than 4096 bytes go out in 4096-byte chunks with 5 ms pauses. For 10000
		// bytes, two full chunks leave tempInt at 1808; the loop breaks at x = 8192, and the last
		// 1808 bytes are written from offset 8192.
		int result = -1;
		try {
			if (outStream == null || data == null) {
				return result;
			} else {
				final int singleSendCount = 4096;
				if (data.length > singleSendCount) {
					int tempInt = data.length;
					for (int x = 0; x < data.length; x += singleSendCount) {
						if (tempInt >= singleSendCount) {
							outStream.write(data, x, singleSendCount);
							tempInt -= singleSendCount;
							Thread.sleep(5);
						} else {
							break;
						}
					}
					if (tempInt > 0) {
						Thread.sleep(5);
						outStream.write(data, data.length - tempInt, tempInt);
					}
				} else {
					outStream.write(data, 0, data.length);
				}
				// The result is set before flush; if flush throws, the catch resets it to -1.
				result = data.length;
				outStream.flush();
			}
		} catch (Exception e) {
			// Any failed write tears down the connection, so socketIsClosed reports true
			// afterwards.
			result = -1;
			close();
			System.out.println("发送信息失败，原因：" + e);
		}
		return result;
	}
	/**
	 * @summary 发送字符串到设备
	 * @param sendStr
	 * 		@remark 发送字符串
	 * @param type
	 * 		@remark 字符编码
	 * @return
	 * 		@remark 发送成功的字节数
	 */
	public int SendData(String sendStr, charsetType type) {
		// Unlike the byte[] overload, a failure here does not close the connection. A null type
		// throws NullPointerException at the switch, which the catch turns into -1.
		int result = -1;
		try {
			if (outStream != null) {
				String charset = "";
				switch (type)
				{
					case GBK:
					{
						charset = "GBK";
						break;
					}
					case GB2312:
					{
						charset = "GB2312";
						break;
					}
					case UTF8:
					default:
					{
						charset = "UTF-8";
						break;
					}
				}
				byte[] sendBytes = sendStr.getBytes(charset);
				outStream.write(sendBytes);
				result = sendBytes.length;
				outStream.flush();
			}
		} catch (Exception e) {
			result = -1;
			System.out.println("发送信息失败，原因：" + e);
		}
		return result;
	}
	/**
	 * @summary 检测是否能接收到字符串
	 * @param sendStr
	 * 		@remark 发送字符串
	 * @param type
	 * 		@remark 字符编码
	 * @return
	 * 		@remark 接收的字节数
	 */
	public int ReceiveData(String sendStr, charsetType type) {
		int result = -1;
		try {
			if (inStream != null) {
				String charset = "";
				switch (type)
				{
					case GBK:
					{
						charset = "GBK";
						break;
					}
					case GB2312:
					{
						charset = "GB2312";
						break;
					}
					case UTF8:
					default:
					{
						charset = "UTF-8";
						break;
					}
				}
				// The string's bytes only fix the buffer size. Incoming bytes overwrite it and are
				// discarded, and the result is the count read, or -1 at end of stream. read blocks
				// until at least one byte arrives.
				byte[] receiveBytes = sendStr.getBytes(charset);
				result = inStream.read(receiveBytes);
			}
		} catch (Exception e) {
			result = -1;
			System.out.println("接收信息失败，原因：" + e);
		}
		return result;
	}
}
