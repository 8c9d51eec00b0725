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
	 * Reads one byte at a time until read() returns -1 or throws; onReadStop then runs once,
	 * at end of stream and after an exception alike.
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
		}catch (IOException eio) {
			eio.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
		m_reader.onReadStop();
	}

}
