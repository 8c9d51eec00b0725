package com.welsator.bluetoothprinter;

import java.io.IOException;

final class BluetoothReadThread extends Thread
{
	private BluetoothReader m_reader;
	
	BluetoothReadThread( BluetoothReader br )
	{
		m_reader = br;
	}
	
	/**
	 * Reads one byte at a time until read() returns -1. onReadStop runs only at end of stream,
	 * never after an exception.
	 */
	@Override
	public final void run() 
	{
		try
			{
			int nRe = -1;
			while( ( nRe = m_reader.mInputStream.read() ) >= 0 )
			{
				m_reader.onReadData( (byte)nRe );
			}
			m_reader.onReadStop();
		}catch (IOException eio) {
			eio.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

}
