package com.sdk;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.prilania.printer.BitmapPackageT10;
import com.prilania.printer.Command;
import com.prilania.printer.CommandT10;
import com.prilania.printer.DataPackage;
import com.prilania.printer.PackageBuffer;

import java.io.InvalidObjectException;
import java.util.Arrays;

/**
 * Prints a bitmap on a T10 printer through the open PrinterInstance: the T10 page packets of
 * BitmapPackageT10 go out as far as the printer's buffer credit (in blocks of 512 bytes) allows;
 * the job ends when the printer reports it is printable again.
 */
public class KMT10Printer {

	private static final long REPLY_TIMEOUT_MILLIS = 3000;
	private static final long PRINT_TIMEOUT_MILLIS = 10000;

	/**
	 * @param bitmap the label image
	 * @param params print parameters (PRINT_DENSITY, PRINT_DIRECTION, ...), may be null
	 * @return true when the printer took the page and finished it
	 */
	public boolean doPrint(Bitmap bitmap, Bundle params) {
		PrinterInstance printer = PrinterInstance.mPrinter;
		if (printer == null || bitmap == null) {
			return false;
		}
		BitmapPackageT10 pkg = new BitmapPackageT10(Command.Default_PrinterDPI, Command.Default_PrinterWidth);
		if (!pkg.print(bitmap, params)) {
			return false;
		}
		int credit = 0;
		for (PackageBuffer buffer = pkg.getHead(); buffer != null; buffer = pkg.getNext(buffer)) {
			long wait = System.currentTimeMillis() + PRINT_TIMEOUT_MILLIS;
			while (credit < buffer.length()) {
				if (System.currentTimeMillis() >= wait) {
					return false;
				}
				DataPackage reply = request(printer, new DataPackage(CommandT10.CMD_BUFFER_SIZE));
				if (reply == null) {
					return false;
				}
				credit = reply.popEBV() * 512;
				if (credit < buffer.length()) {
					sleep(200);
				}
			}
			if (printer.sendBytesData(Arrays.copyOf(buffer.mBuffer, buffer.length())) < 0) {
				return false;
			}
			credit -= buffer.length();
		}
		// Printing and rotating are polled until the printer is printable again; any other
		// status fails the job.
		long end = System.currentTimeMillis() + PRINT_TIMEOUT_MILLIS;
		while (System.currentTimeMillis() < end) {
			DataPackage reply = request(printer, new DataPackage(CommandT10.CMD_IS_PRINTABLE, (byte) 0));
			if (reply == null) {
				return false;
			}
			byte status = reply.popByte();
			if (status == Command.KMIP_PRINTABLE) {
				return true;
			}
			if (status != Command.KMIP_ISPRINTING && status != Command.KMIP_ISROTATING) {
				return false;
			}
			sleep(200);
		}
		return false;
	}

	/**
	 * Sends one request and waits for the printer's packet for the same command; other packets
	 * are passed over.
	 */
	private static DataPackage request(PrinterInstance printer, DataPackage request) {
		if (printer.sendBytesData(request.toBytes()) < 0) {
			return null;
		}
		byte[] received = new byte[1024];
		int len = 0;
		long end = System.currentTimeMillis() + REPLY_TIMEOUT_MILLIS;
		while (System.currentTimeMillis() < end) {
			byte[] chunk = new byte[512];
			int n = Math.min(printer.read(chunk), chunk.length);
			if (n <= 0) {
				sleep(20);
				continue;
			}
			n = Math.min(n, received.length - len);
			System.arraycopy(chunk, 0, received, len, n);
			len += n;
			while (len > 0) {
				DataPackage reply;
				try {
					reply = DataPackage.valueOf(received, 0, len);
				} catch (InvalidObjectException e) {
					// Not the start of a packet: drop one byte.
					System.arraycopy(received, 1, received, 0, --len);
					continue;
				}
				if (reply == null) {
					break;
				}
				if (reply.mCMD == request.mCMD) {
					return reply;
				}
				int used = reply.getPackageLen();
				System.arraycopy(received, used, received, 0, len - used);
				len -= used;
			}
		}
		return null;
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
