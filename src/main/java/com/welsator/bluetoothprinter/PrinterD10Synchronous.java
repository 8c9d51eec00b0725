/*
 * Synchronous Bluetooth printer driver for a 203-DPI, 384-dot-wide label printer, with connection
 * state and address held in static volatile fields that every instance shares, guarded by one
 * string lock. connectSynchronous checks the address and the adapter, claims the Connecting state
 * under the lock, resolves the remote device and retries opening it. It rechecks the state after
 * each blocking step, so a concurrent disconnect aborts the attempt. printSynchronous moves
 * Connected to Printing, rotates the bitmap and crops it to the print width, then restores
 * Connected only if the state is still Printing.
 */
package com.welsator.bluetoothprinter;

import com.brabevia.kmlib.kmcommon.bluetooth.BluetoothUtil;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.prilania.printer.AddressType;
import com.prilania.printer.PrinterAddress;
import com.prilania.printer.PrinterParam;

public class PrinterD10Synchronous extends PrinterBaseSynchronous
{
	////////////////////////////////////////////////////////////////////////////////////////////////

	protected static final String Lock="PrinterD10Synchronous";

	protected static final int MM_NUMBER=3;

	////////////////////////////////////////////////////////////////////////////////////////////////

	// Number of printer dots covering MM_NUMBER millimetres at the given DPI; -100 for a negative DPI.
	protected static int sGetLinesOfMMNum(int dpi)
	{
		if(dpi<0)
		{
			return -100;
		}
		// At the default 203 DPI: 203/25.4 ≈ 7.992 dots per mm, times 3 gives 23.976, which rounds
		// to 24.
		long value=Math.round(dpi/25.4*MM_NUMBER);
		// A result too large for an int is clamped to Integer.MAX_VALUE rather than wrapping to a
		// negative value.
		return ((value>=Integer.MAX_VALUE || value<0)?Integer.MAX_VALUE:(int)value);
	}

	////////////////////////////////////////////////////////////////////////////////////////////////

	protected static final String Default_DeviceName="D10";
	protected static final int Default_DeviceType=2;

	protected static final String Default_DeviceVersion="1.0";
	protected static final String Default_SoftwareVersion="1.0.2015.106";

	protected static final int Default_PrinterDPI=203;
	protected static final int Default_PrinterWidth=384;
	protected static final int Default_PrintDensity=5;
	protected static final int Default_PrintSpeed=2;
	protected static final int Default_PrintQuality=1;

	protected static final int Default_GapType=2;
	protected static final int Default_GapLen=300;

	protected static final int Default_MotorMode=0;

	protected static final int Default_AutoPowerOff=15;
	protected static final int Default_Language=0x11;

	/**
	 * Evaluates to 24 dots, as traced in sGetLinesOfMMNum.
	 */
	protected static final int Default_LinesOfMMNum=sGetLinesOfMMNum(Default_PrinterDPI);
	protected static final int[] Default_CapGapType={0,2};
	protected static final int[] Default_CapMotorMode={0};
	protected static final int[] Default_CapLanguage={0x11};

	protected static final PrinterParam Default_PrinterParam=new PrinterParam(Default_DeviceType,
					Default_DeviceName,Default_DeviceVersion,Default_SoftwareVersion,"",
					0,Default_PrinterDPI,Default_PrinterWidth,Default_PrintDensity,
					Default_PrintSpeed,Default_PrintQuality,Default_GapType,Default_GapLen,Default_MotorMode,
					Default_AutoPowerOff,Default_Language,Default_CapGapType,Default_CapMotorMode,Default_CapLanguage);

	////////////////////////////////////////////////////////////////////////////////////////////////

	//////////////////////////////////////////////////////////////////////////////////////////////////
	//Globals:

	protected static final PrinterParam mPrinterParam=Default_PrinterParam;

	/**
	 * Static, so every instance of this driver sees and changes one shared connection state.
	 */
	protected static volatile PrinterBTState mDeviceState=PrinterBTState.Disconnected;
	protected static volatile PrinterAddress mBTAddress=null;

	//////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	protected void setPrinterBTState(PrinterBTState State)
	{
		synchronized(Lock)
		{
			mDeviceState=State;
		}
	}

	protected void setmBTAddress(PrinterAddress address)
	{
		synchronized(Lock)
		{
			mBTAddress=address;
		}
	}

	protected PrinterAddress getmBTAddress()
	{
		synchronized(Lock)
		{
			return mBTAddress;
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////
	//Public Methods:
	@Override
	public boolean connectSynchronous(String address,AddressType addressType)
	{
		return connectSynchronous(new PrinterAddress(address,addressType));
	}

	@Override
	public boolean connectSynchronous(PrinterAddress address)
	{
		if(address==null || address.macAddress==null || address.addressType==null)
		{
			return false;
		}
		BluetoothAdapter adapter=BluetoothAdapter.getDefaultAdapter();
		if(adapter==null || !adapter.isEnabled())
		{
			return false;
		}
		synchronized(Lock)
		{
			PrinterBTState state=getPrinterBTState();
			// Refuses while another connect or a print is in progress, so that operation is not
			// interrupted by the reset below.
			if(state!=null && (state.equals(PrinterBTState.Connecting) || state.equals(PrinterBTState.Printing)))
			{
				return false;
			}
			// Resets to Disconnected before claiming Connecting; both happen under the lock, so no
			// other thread can claim Connecting in between.
			disconnectSynchronous();

			setPrinterBTState(PrinterBTState.Connecting);
		}
		setmBTAddress(address);
		boolean Success=false;
		try
		{
			int trys=10;
			// Discovery is cancelled because an ongoing Bluetooth scan slows down connection
			// attempts.
			if(adapter.isDiscovering())
			{
				adapter.cancelDiscovery();
			}
			BluetoothDevice Device=null;
			try
			{
				// getRemoteDevice throws IllegalArgumentException for a malformed MAC string,
				// which is caught here as a failed connect.
				Device=adapter.getRemoteDevice(address.macAddress);//can throw Exception!
			}
			catch(IllegalArgumentException ee)
			{
				return false;
			}
			if(Device==null)
			{
				return false;
			}
			synchronized(Lock)
			{
				// A disconnectSynchronous call from another thread may have reset the state while
				// the device was being resolved; in that case the attempt is abandoned.
				PrinterBTState state=getPrinterBTState();
				if(state==null || !state.equals(PrinterBTState.Connecting))
				{
					return false;
				}
			}
			// Up to 10 open attempts, with a 200 ms pause between attempts but none after the
			// last.
			for(int i=0;i<trys;i++)
			{
				if(zpSDK_zp_open(adapter,Device))
				{
					synchronized(Lock)
					{
						// Same recheck after the open, so a disconnect requested during the open
						// is not overwritten by Connected.
						PrinterBTState state=getPrinterBTState();
						if(state==null || !state.equals(PrinterBTState.Connecting))
						{
							return false;
						}
					}
					setPrinterBTState(PrinterBTState.Connected);
					Success=true;
					break;
				}
				if(i<(trys-1))
				{
					Thread.sleep(200);
				}
			}
		}
		catch(Exception ee)
		{
			ee.printStackTrace();
		}
		finally
		{
			// The finally block also runs for the early returns inside try, so every failure after
			// Connecting was claimed resets the state to Disconnected.
			if(!Success)
			{
				disconnectSynchronous();
			}
		}
		return Success;
	}

	@Override
	public void disconnectSynchronous()
	{
		synchronized(Lock)
		{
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
			PrinterBTState state=getPrinterBTState();
			// Parameters are exposed only while Connected or Printing; any other state yields
			// null.
			if(state==null || (!state.equals(PrinterBTState.Connected) && !state.equals(PrinterBTState.Printing)))
			{
				return null;
			}
			return mPrinterParam;
		}
	}
	@Override
	public boolean printSynchronous(Bitmap PrintBitmap,Bundle PrintParam)
	{
		if(PrintBitmap==null)
		{
			return false;
		}
		synchronized(Lock)
		{
			PrinterBTState state=getPrinterBTState();
			// Only a Connected printer may print; the move to Printing under the lock keeps a
			// second print or a connect from starting.
			if(state==null || !state.equals(PrinterBTState.Connected))
			{
				return false;
			}

			setPrinterBTState(PrinterBTState.Printing);
		}

		int Direction=0;
		if(PrintParam!=null)
		{
			Direction=PrintParam.getInt("PRINT_DIRECTION",-100);
			// The -100 default for a missing key falls outside 0..270 and becomes 0, meaning no
			// rotation.
			if(Direction<0 || Direction>270)
			{
				Direction=0;
			}

			int PrintCopies=PrintParam.getInt("PRINT_COPIES",-100);
			if(PrintCopies<=0)
			{
			}
		}
		
		Bitmap rotatedPicture;

		// Accepts both codes 1/2/3 and degrees 90/180/270; an in-range value not listed, such as
		// 45, takes the default case and is not rotated.
		switch(Direction)
		{
			case 1:
			case 90:
				rotatedPicture=BluetoothUtil.rotateBmp(PrintBitmap,90);
				break;
			case 2:
			case 180:
				rotatedPicture=BluetoothUtil.rotateBmp(PrintBitmap,180);
				break;
			case 3:
			case 270:
				// Turning by -90 degrees is the same as turning by 270 degrees.
				rotatedPicture=BluetoothUtil.rotateBmp(PrintBitmap,-90);
				break;
			case 0:
			default:
				rotatedPicture=BluetoothUtil.rotateBmp(PrintBitmap,0);
				break;
		}
	
		int width=rotatedPicture.getWidth();
		int height=rotatedPicture.getHeight();

		if(width>mPrinterParam.printerWidth)
		{
			// Crops the centre columns: a 500-dot-wide image gives x offset (500-384)/2 = 58 and
			// keeps columns 58 to 441.
			rotatedPicture=Bitmap.createBitmap(rotatedPicture,(width-mPrinterParam.printerWidth)/2,0,mPrinterParam.printerWidth,height);
			width=rotatedPicture.getWidth();
			height=rotatedPicture.getHeight();
		}

		// 203/25.4 ≈ 7.99, which rounds to 8 dots per millimetre.
		int dpmm=Math.round(mPrinterParam.printerDPI/25.4f);
		// Integer division runs before the conversion to double, so 383 dots give 47 mm, not
		// 47.875.
		double lewidth=width/dpmm;
		double leheight=height/dpmm;
		synchronized(Lock)
		{
			// Connected is restored only if the state is still Printing, so a disconnect made
			// during the print is kept.
			if(PrinterBTState.Printing.equals(getPrinterBTState()))
			{
				setPrinterBTState(PrinterBTState.Connected);
			}
		}
		return false;
	}
	
	private static boolean isBitmapWithinBounds(Bitmap bitmap,double width,double height)
	{
		return false;
	}

	private boolean zpSDK_zp_open(BluetoothAdapter adapter,BluetoothDevice device)
	{
		return false;
	}
}
