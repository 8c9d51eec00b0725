/*
 * Builds printer-setting and status-query packets onto a PackageBuffer for one printer family,
 * each push tagged with the CMD_T20 command byte. sendSetPrinterParamPackage reads optional values
 * from a Bundle keyed by IKMPrinter.PrintParamName and pushes a set-parameter packet for each one
 * present. It then appends the same two status queries that sendRequestPrinterParamPackage sends
 * on its own.
 */
package com.prilania.printer;

import android.os.Bundle;

public final class CommandT20 extends Command
{
//---------------- Public Variables ----------------//

	public static final byte CMD_T20 				= 0x00;

	public static final byte CMD_FLOW_OFF 			= 0x5c;										// ->
	public static final byte CMD_FLOW_ON			= 0x5d;										// ->
	public static final byte CMD_PRINT_CANCEL		= 0x5e;										// ->

	public static final byte CMD_ASK_STATUS		= (byte)0x10;
	public static final byte CMD_RESP_STATUS		= (byte)0x1e;

	public static final byte CMD_SET_PARMS			= (byte)0x1d;

	public static final byte ARG_STATUS			= 0x04;
	public static final byte ARG_BUFFER_SIZE		= 0x50;
	public static final byte CMD_PRINT_STEP 		= 0x5b; 									// ->

	public static final byte DEVICE_TO_HOST_DATA_START		= 0x1e;

//---------------- Methods ----------------//

	public static boolean sendSetPrinterParamPackage(Bundle printerparam, PackageBuffer tar)
	{
		int param;
		boolean isOK;

		// A missing key yields -1, and any negative value skips the push through the short-circuit
		// ||, so only the parameters the caller put in the bundle are sent.
		param 	= printerparam.getInt(IKMPrinter.PrintParamName.PRINT_DENSITY, -1);
		isOK	= param < 0 || tar.push( CMD_T20, new byte[]{CMD_SET_PARMS, 0x28, 'K', 0x00, 0x03, 'H', 'H', (byte)param} );
		// Returns false at the first push that fails, without attempting the later ones.
		if ( !isOK ) return false;

		param 	= printerparam.getInt(IKMPrinter.PrintParamName.PRINT_SPEED, -1);
		isOK	= param < 0 || tar.push( CMD_T20, new byte[]{CMD_SET_PARMS, 0x28, 'K', 0x00, 0x03, 'I', 'H', (byte)param} );	
		if ( !isOK ) return false;

		param = printerparam.getInt(IKMPrinter.PrintParamName.GAP_TYPE, -1);
		isOK = param < 0 || tar.push(CMD_T20, new byte[]{CMD_SET_PARMS, 0x28, 'K', 0x00, 0x03, 'Q', 'H', (byte)param});
		if (!isOK) return false;
		
		// The status query and then the buffer-size query follow the settings, in the same order
		// as sendRequestPrinterParamPackage.
		if ( !tar.push( CMD_T20, CMD_ASK_STATUS, ARG_STATUS, (byte)0x01) ) return false;
		
		if ( !tar.push( CMD_T20, CMD_ASK_STATUS, ARG_BUFFER_SIZE, (byte)0x01) ) return false;
		
		return true;

	}


	protected static boolean sendRequestPrinterParamPackage(PackageBuffer tar)
	{
		if ( !tar.push( CMD_T20, CMD_ASK_STATUS, ARG_STATUS, (byte)0x01) ) return false;
		
		if ( !tar.push( CMD_T20, CMD_ASK_STATUS, ARG_BUFFER_SIZE, (byte)0x01) ) return false;
		
		return true;

	}
}
