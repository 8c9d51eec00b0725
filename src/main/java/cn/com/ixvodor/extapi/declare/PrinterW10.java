package cn.com.ixvodor.extapi.declare;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * @summary 蓝牙内置打印机
 */
public class PrinterW10 {
	/**
	 * Static so a working connection is reused across instances. Close() clears it so the next
	 * print reconnects.
	 */
	private static Bluetooth bluetooth_w10 = null;

	/**
	 * @summary 标签打印
	 * @param list_Bmp
	 * 		@remark 标签List
	 * @param printCount
	 * 		@remark 打印数
	 */
	public int LabelPrint(List<Bitmap> list_Bmp, int printCount) {
		// Stops at the first bitmap that does not return 3. An empty list returns -1.
		int back = -1;
		for (Bitmap print_Bmp : list_Bmp) {
			back = this.PrintContent_W10(print_Bmp, printCount, 5);
			if (back != 3)
				break;
		}
		return back;
	}

	private Bluetooth bluetooth = new Bluetooth();
	private String deviceMask = "";

	/**
	 * @summary 关闭蓝牙打印
	 */
	public void Close() {
		if (bluetooth != null) {
			try {
				bluetooth.close();
				bluetooth_w10 = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * @summary W10打印
	 * @param print_bmp
	 * 		@remark Bitmap图像
	 * @param printCount
	 * 		@remark 打印份数
	 * @param whileTimes
	 * 		@remark 尝试连接打印机的最大次数
	 * @return
	 * 		@remark 返回打印结果信息
	 */
	private int PrintContent_W10(Bitmap print_bmp, int printCount, int whileTimes) {
		// Returns 2 when no connection could be made, a checked send failed or an exception
		// occurred, and 3 when all commands were sent.
		int result = 2;
		try {
			if (bluetooth_w10 == null) {
				BluetoothAdapter btAdapt = BluetoothAdapter.getDefaultAdapter();
				Set<BluetoothDevice> bluetoothDevices = btAdapt.getBondedDevices();
				Iterator<BluetoothDevice> it = bluetoothDevices.iterator();
				while (it.hasNext()) {
					BluetoothDevice device = it.next();
					String deviceName = device.getName();
					// Uses the first bonded device whose name contains "IXVODOR". If there is none,
					// deviceMask keeps its earlier value.
					if (deviceName != null && deviceName.contains("IXVODOR")) {
						deviceMask = device.getAddress();
						break;
					}
				}
				bluetooth = new Bluetooth();
				int msg = -1;
				int count = 0;
				// At least 2 passes are needed. The first send returns -1 while no stream exists,
				// connect runs, and the second pass is the first one that can succeed.
				if (whileTimes < 2) {
					whileTimes = 2;
				}
				for (count = 0; count < whileTimes; count++) { // 尝试whileTimes次连接打印机
					msg = bluetooth.SendData("N\r", Bluetooth.charsetType.GBK);
					if (msg != -1){
						break;
					}
					bluetooth.connect(deviceMask);
				}
				if (msg == -1) {
					return 2;
				} else {
					bluetooth_w10 = bluetooth;
				}
			} else {
				bluetooth = bluetooth_w10;
			}

			int width = print_bmp.getWidth();
			int height = print_bmp.getHeight();
			// Draws onto an ARGB_8888 copy so that getPixel can be compared against TRANSPARENT
			// and WHITE.
			Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bmp);
			canvas.drawBitmap(print_bmp, 0, 0, null);
			// Bytes per row, rounded up. For example, width 203 gives 26.
			int c = width / 8;
			if (width % 8 > 0) {
				c++;
			}
			int tempLength = 0;
			byte[] sendTempByte = new byte[c * height];
			for (int y = 0; y < height; y++) {
				tempLength = y * c;
				StringBuilder tempIntStr = new StringBuilder();
				int tempInt = 0;
				for (int x = 0; x < width; x++) {
					// 非透明且非白色的像素作为打印点(0)
					if (bmp.getPixel(x, y) != Color.TRANSPARENT && bmp.getPixel(x, y) != Color.WHITE) {
						tempIntStr.append("0");
					} else {
						tempIntStr.append("1");
					}
					if (tempIntStr.length() == 8) {
						tempInt = Integer.parseInt(tempIntStr.toString(), 2);
						// x is the last pixel of a group here, so (x+1)/8-1 is the byte index
						// within the row. For example, x=15 gives 1.
						sendTempByte[tempLength + (x + 1) / 8 - 1] = (byte) (tempInt & 0xFF);
						tempIntStr = new StringBuilder();
					}
				}
				if (tempIntStr.length() > 0) {
					// A partial last byte is padded with 1 bits, which are blank.
					for (int z = tempIntStr.length(); z < 8; z++) {
						tempIntStr.append("1");
					}
					tempInt = Integer.parseInt(tempIntStr.toString(), 2);
					sendTempByte[(y + 1) * c - 1] = (byte) (tempInt & 0xFF);
				}
			}
			bluetooth.SendData("N\r", Bluetooth.charsetType.GBK);
			// The GW command carries start 0,0, the bytes per row and the row count, then the raw
			// rows follow. Only the last send result is checked.
			bluetooth.SendData("GW0,0," + c + "," + height + ",", Bluetooth.charsetType.GBK);
			bluetooth.SendData(sendTempByte);
			bluetooth.SendData("\r", Bluetooth.charsetType.GBK);
			if (bluetooth.SendData("W" + printCount + "\r", Bluetooth.charsetType.GBK) == -1) {
				Close();
				return 2;
			}
			result = 3;
		} catch (Exception e) {
		}
		return result;
	}
}
