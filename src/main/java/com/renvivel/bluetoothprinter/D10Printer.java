/*
 * Drives a Bluetooth label printer through the static zpSDK_2 API and offers blocking connect,
 * disconnect, status, parameter and print calls. The connection state and the printer address are
 * static volatile fields, changed inside blocks synchronized on Lock, so all instances share one
 * printer session. connectSynchronous moves the state from Disconnected to Connecting to
 * Connected. printSynchronous moves it from Connected to Printing and back, and
 * disconnectSynchronous closes the SDK link and resets the state to Disconnected. A print works
 * only after a successful connect, and each copy is sent only after the printer reports a ready
 * status.
 */
package com.renvivel.bluetoothprinter;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.os.Bundle;

import zpSDK.zpSDK.zpSDK_2;

public class D10Printer extends Activity implements IBluetoothPrinterSynchronous
{
	/**
	 * Monitor that every state read and write synchronizes on, including the nested calls, which
	 * re-enter it.
	 */
	protected static final String Lock = "D10Printer";
	protected static final String Default_DeviceName = "D10";
	protected static final String Default_DeviceVersion = "1.0";
	protected static final String Default_SoftwareVersion = "1.0.2015.106";
	protected static final int Default_DeviceType = 2;
	protected static final int Default_PrinterDPI = 203;
	protected static final int Default_PrinterWidth = 384;
	protected static final int Default_PrintDensity = 5;
	protected static final int Default_PrintSpeed = 2;
	protected static final int Default_PrintQuality = 1;
	protected static final int Default_GapType = 2;
	protected static final int Default_GapLen = 300;
	protected static final int Default_MotorMode = 0;
	protected static final int Default_AutoPowerOff = 15;
	protected static final int Default_Language = 17;
	protected static final int[] Default_CapGapType = {0, 2};
	protected static final int[] Default_CapMotorMode = {0};
	protected static final int[] Default_CapLanguage = {17};
	
	protected static final int MM_NUMBER = 3;
	/**
	 * At 203 dpi this is 203 / 25.4 * 3 = 23.98, which rounds to 24 dots for 3 mm.
	 */
	protected static final int Default_LinesOfMMNum = sGetLinesOfMMNum(Default_PrinterDPI);
	protected static final PrinterParam Default_PrinterParam;
	static
	{
		Default_PrinterParam = new PrinterParam(Default_DeviceType, Default_DeviceName, Default_DeviceVersion,
				Default_SoftwareVersion, Default_PrinterDPI, Default_PrinterWidth, Default_PrintDensity, Default_PrintSpeed,
				Default_PrintQuality, Default_GapType, Default_GapLen, Default_MotorMode, Default_AutoPowerOff,
				Default_Language, Default_CapGapType.length, Default_CapGapType, Default_CapMotorMode.length,
				Default_CapMotorMode, Default_CapLanguage.length, Default_CapLanguage);
	}
	protected static final PrinterParam mPrinterParam = Default_PrinterParam;
	/**
	 * Static, so every instance sees the same session.
	 */
	protected static volatile PrinterBTState mDeviceState = PrinterBTState.Disconnected;
	protected static volatile PrinterAddress mBTAddress = null;
	
	/**
	 * Converts a dpi value into the dot count for MM_NUMBER millimetres, clamping large results to
	 * Integer.MAX_VALUE.
	 */
	protected static int sGetLinesOfMMNum(int printerDPI)
	{
		if(printerDPI >= 0)
		{
			long u =  Math.round((double) printerDPI / 25.4 * MM_NUMBER);
			return (
					(u < Integer.MAX_VALUE) &&
					(u >= 0))? (int) u : Integer.MAX_VALUE;
		}
		return -100;//Dpi乘数错误
	}
	
	@Override
	public boolean connectSynchronous(String macAddress,
			BluetoothType bluetoothType)
	{
		return connectSynchronous(new PrinterAddress(macAddress, bluetoothType));
	}

	@Override
	public boolean connectSynchronous(PrinterAddress printerAddress)
	{
		// A null address, MAC or type returns false without touching the state.
		if(printerAddress != null &&
				printerAddress.macAddress != null &&
				printerAddress.bluetoothType != null)
		{
			BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
			if(ba != null &&
					ba.isEnabled())
			{
				// Rejects the call while another connect or a print is running; otherwise it drops
				// any existing link, then claims Connecting and records the address under one
				// lock.
				synchronized(Lock)
				{
					PrinterBTState ret = getPrinterBTState();
					if(ret != null &&
							(
									ret.equals(PrinterBTState.Connecting) ||
									ret.equals(PrinterBTState.Printing)))
						return false;
					// 断开当前连接
					disconnectSynchronous();
					setPrinterBTState(PrinterBTState.Connecting);
					setmBTAddress(printerAddress);
				}
				boolean check = false;
				try
				{
					// An active scan slows a Bluetooth connection attempt, so it is stopped first.
					if(ba.isDiscovering())
					{
						ba.cancelDiscovery();
					}
					BluetoothDevice bd = null;
					try
					{
						// A malformed MAC throws here, and the finally block below still resets
						// the state to Disconnected.
						bd = ba.getRemoteDevice(printerAddress.macAddress);
					}
					catch(IllegalArgumentException e)
					{
						return false;
					}
					if(bd != null)
					{
						// A disconnect from another thread during setup moves the state away from
						// Connecting, which aborts this attempt.
						synchronized(Lock)
						{
							PrinterBTState temp = getPrinterBTState();
							if(temp == null ||
									!temp.equals(PrinterBTState.Connecting))
								return false;
						}
						// 循环连接次数
						int iTryCount = 10;
						int iTryMS = 200;
						for(int i = 0; i < iTryCount; ++i)
						{
							if(zpSDK_2.zp_open(ba, bd))
							{
								synchronized(Lock)
								{
									PrinterBTState pbts = getPrinterBTState();
									// Only a thread still in Connecting may promote the state;
									// setting check keeps the finally block from closing the fresh
									// link.
									if(pbts == null || !pbts.equals(PrinterBTState.Connecting))
										return false;
									setPrinterBTState(PrinterBTState.Connected);
									check = true;
									return true;
								}
							}
							if(i < iTryCount - 1)
							{
								try
								{
									Thread.sleep(iTryMS);
								}
								catch(InterruptedException ie)
								{
									// Restores the interrupt flag so callers can still see the
									// interruption.
									Thread.currentThread().interrupt();
									return false;
								}
							}
						}
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				finally
				{
					// Every failed path, whether an early return or an exception, closes the link
					// and resets the state.
					if(!check)
						disconnectSynchronous();
				}
			}
		}
		return false;
	}

	@Override
	public void disconnectSynchronous()
	{
		// Closes unconditionally, even when no link is open.
		synchronized(Lock)
		{
			zpSDK_2.zp_close();
			setPrinterBTState(PrinterBTState.Disconnected);
		}
	}

	@Override
	public PrinterBTState getPrinterBTState()
	{
		synchronized(Lock)
		{
			return mDeviceState;
		}
	}

	@Override
	public PrinterParam getPrinterParam()
	{
		synchronized(Lock)
		{
			// The parameters are fixed defaults, returned only while a link is up; otherwise the
			// method returns null.
			PrinterBTState pbs = getPrinterBTState();
			if(pbs != null &&
					(
							pbs.equals(PrinterBTState.Connected) ||
							pbs.equals(PrinterBTState.Printing)))
			{
				return mPrinterParam;
			}
		}
		return null;
	}


	@Override
	public boolean printSynchronous(Bitmap bitmap, Bundle bundle)
	{
		boolean result = false;
		if(bitmap == null)
			return result;
		// Switching from Connected to Printing under the lock claims the printer, so a concurrent
		// print or an unconnected state returns false.
		synchronized(Lock)
		{
			PrinterBTState pbs = getPrinterBTState();
			if(pbs != null &&
					pbs.equals(PrinterBTState.Connected))
				setPrinterBTState(PrinterBTState.Printing);
			else
				return result;
		}
		try
		{
			int iDirection = 0;
			int iCopies = 1;
			if(null != bundle)
			{
				// A missing key yields -100, which maps to 0. Values 0 to 3 act as quarter turns,
				// and 90, 180 and 270 act as degrees; other in-range values such as 45 reach the
				// default case and get no rotation.
				iDirection = bundle.getInt("PRINT_DIRECTION", -100);
				if(iDirection < 0 || iDirection > 270)
					iDirection = 0;
				iCopies = bundle.getInt("PRINT_COPIES", -100);
				if(iCopies <= 0)
					iCopies = 1;
			}

			Bitmap bmp = null;
			switch(iDirection)
			{
			case 0:
			case 360:
				bmp = BluetoothUtil.rotateBitmap(bitmap, 0);
				break;
			case 1:
			case 90:
				bmp = BluetoothUtil.rotateBitmap(bitmap, 90);
				break;
			case 2:
			case 180:
				bmp = BluetoothUtil.rotateBitmap(bitmap, 180);
				break;
			case 3:
			case 270:
				// -90 is the same turn as 270 degrees.
				bmp = BluetoothUtil.rotateBitmap(bitmap, -90);
				break;
			default:
				bmp = BluetoothUtil.rotateBitmap(bitmap, 0);
				break;
			}

			int nWidth = bmp.getWidth();
			int nHeight = bmp.getHeight();

			int nWidthMax = mPrinterParam.printerWidth;
			// Bitmaps wider than 384 dots are cropped about the centre; a 500-wide bitmap keeps
			// columns 58 through 441.
			if(nWidth > nWidthMax)
			{
				bmp = Bitmap.createBitmap(bmp, (nWidth - nWidthMax) / 2, 0,
						nWidthMax, nHeight);
				nWidth = bmp.getWidth();
				nHeight = bmp.getHeight();
			}
			//将文件坐标(像素)转换为页坐标(毫米)
			int nDpiMul = Math.round((float)mPrinterParam.printerDPI / 25.4f);
			double x = (double) nWidth / nDpiMul;
			double y = (double) nHeight / nDpiMul;

			// For each copy, the printer status is probed and waited on for up to 3000 ms. Only
			// status 0 prints; any other status or a failed page stops the remaining copies and
			// returns false.
			for(int i = 0; i < iCopies; ++i)
			{
				// 首先检测打印机状态
				zpSDK_2.zp_printer_status_detect();
				//等待返回打印机状态
				switch(zpSDK_2.zp_printer_status_get(3000))
				{
				case 0:
					if(!printPage(bmp, x, y))
					{
						return result;
					}
					break;
				default:
					return result;
				}
			}
			result = true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// Restores Connected only if the state is still Printing, so a disconnect made during
			// the print is not overwritten.
			synchronized(Lock)
			{
				PrinterBTState pbs = getPrinterBTState();
				if(pbs != null &&
						pbs.equals(PrinterBTState.Printing))
					setPrinterBTState(PrinterBTState.Connected);
			}
		}
		return result;
	}

	protected PrinterAddress getmBTAddress()
	{
		synchronized(Lock)
		{
			return mBTAddress;
		}
	}

	protected void setPrinterBTState(PrinterBTState _deviceState)
	{
		synchronized(Lock)
		{
			mDeviceState = _deviceState;
		}
	}

	protected void setmBTAddress(PrinterAddress _mBTAddress)
	{
		synchronized(Lock)
		{
			mBTAddress = _mBTAddress;
		}
	}
	
	/**
	 * Creates one SDK page of the given millimetre size, draws the bitmap at the origin, prints it
	 * and advances to the next label mark. The page is freed after a success and after a failure
	 * that throws no exception.
	 */
	private static boolean printPage(Bitmap bmp, double spHeightMM, double spWidthMM)
	{
		try
		{
			if(zpSDK_2.zp_page_create(spHeightMM, spWidthMM))
			{
				zpSDK_2.zp_page_clear();
				zpSDK_2.zp_draw_bitmap(bmp, 0.0, 0.0);
				if(zpSDK_2.zp_page_print(false))
				{
					// The second dimension is rounded up, so 75.0 mm gives 75 and the call passes
					// 85.
					int nPageLengthMM = (int)Math.ceil(spWidthMM);
					zpSDK_2.zp_goto_mark_label(nPageLengthMM + 10);
					zpSDK_2.zp_page_free();
					return true;
				}
			}
			zpSDK_2.zp_page_free();
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}
}
