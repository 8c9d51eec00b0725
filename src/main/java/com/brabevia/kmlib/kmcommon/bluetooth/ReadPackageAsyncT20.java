/*
 * Reassembles device frames from a byte-at-a-time stream and passes each one that
 * T20DataPackage.unpack accepts to the owning PrinterT20Sync. The base class's read thread calls
 * onReadData for every byte and onReadEnd once the stream stops. A byte that cannot start a frame
 * opens a short window in which input is dropped.
 */
package com.brabevia.kmlib.kmcommon.bluetooth;

import java.io.InputStream;

public class ReadPackageAsyncT20 extends SocketReader {

	private static String Tag  ="T20Sync";

	public ReadPackageAsyncT20(final InputStream inputStream, final PrinterT20Sync printer) {
		super(inputStream);
		m_T20 = printer;
	}
    private PrinterT20Sync m_T20;

	@Override
	protected void onReadData(final byte data) {
		// Bytes inside the error window are dropped, and each one pushes the window another 400 ms
		// out, so a noisy burst is skipped until the line goes quiet. The initial mErrorTimeout of
		// -100 lets the first byte through.
		final long tm = System.currentTimeMillis();
		if (tm <= mErrorTimeout) {
			mErrorTimeout = tm + 400;
			return;
		}

		if (mRevDataBufferOffset <= 0 && data != T20Package.T20DataPackage.DEVICE_TO_HOST_DATA_START) {
			mErrorTimeout = tm + 400;
			return;
		}
		// A new start byte closes whatever is buffered: it is parsed once and then discarded
		// either way, so the start byte opens a fresh frame at offset 0.
		if ( data == T20Package.T20DataPackage.DEVICE_TO_HOST_DATA_START && mRevDataBufferOffset > 0 ) {
			final T20Package.T20DataPackage dp = T20Package.T20DataPackage.unpack(mRevDataBuffer, mRevDataBufferOffset);
			if (dp != null) {
				m_T20.onPackage(dp);
			}
			mRevDataBufferOffset = 0;
		}

		if (mRevDataBuffer == null) {
			mRevDataBuffer = new byte[REV_BUFFER_SIZE];
			mRevDataBufferOffset = 0;
		}

		// A full buffer grows by REV_BUFFER_SIZE instead of dropping bytes, e.g. 512 to 1024 when
		// offset reaches 512.
		if (mRevDataBufferOffset >= mRevDataBuffer.length) {
			byte[] buff2 = new byte[mRevDataBuffer.length + REV_BUFFER_SIZE];
			buff2 = BluetoothUtil.copy(mRevDataBuffer, buff2, mRevDataBuffer.length);
			mRevDataBuffer = buff2;
		}
		mRevDataBuffer[mRevDataBufferOffset++] = data;

		// Parsing is tried after every byte once the minimum length is reached, so a frame is
		// delivered as soon as it is complete. On failure the bytes stay buffered for the next
		// attempt.
		if (mRevDataBufferOffset >= T20Package.T20DataPackage.MIN_PACKAGE_LENGTH) {
			final T20Package.T20DataPackage dp = T20Package.T20DataPackage.unpack(mRevDataBuffer,mRevDataBufferOffset);
			if (dp != null) {
				m_T20.onPackage(dp);
				mRevDataBufferOffset = 0;
			}
		}
	}

	@Override
	protected void onReadEnd() {
		m_T20.disconnectSynchronous();
	}
}
