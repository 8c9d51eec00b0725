package com.welsator.bluetoothprinter;

import java.io.InputStream;

abstract class BluetoothReader 
{
	protected final InputStream	mInputStream;			
	
	/**
	 * The read thread starts here, before a subclass constructor body runs, so onReadData may see
	 * subclass fields not yet assigned.
	 */
	public BluetoothReader( InputStream is )
	{
		if( is == null )
		{
			throw new NullPointerException( "The input param is null." );
		}
		
		mInputStream = is;
		
		new BluetoothReadThread( this ).start();		
	}
	
	protected abstract void onReadData( byte b );
	
	protected abstract void onReadStop();
}
