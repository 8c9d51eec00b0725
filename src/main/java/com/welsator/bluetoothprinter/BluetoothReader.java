package com.welsator.bluetoothprinter;

import java.io.InputStream;

abstract class BluetoothReader 
{
	protected final InputStream	mInputStream;			
	
	/**
	 * The read thread starts with start(), once the subclass constructor has assigned its fields.
	 */
	public BluetoothReader( InputStream is )
	{
		if( is == null )
		{
			throw new NullPointerException( "The input param is null." );
		}
		
		mInputStream = is;
	}
	
	public void start()
	{
		new BluetoothReadThread( this ).start();
	}
	
	protected abstract void onReadData( byte b );
	
	protected abstract void onReadStop();
}
