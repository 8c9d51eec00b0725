/*
 * Abstract adapter over IKMPrinterCallback where only the connection-state callback is left
 * abstract. All other notifications, including print progress and printer state, default to empty
 * bodies, so a subclass needs to watch connection changes only.
 */
package com.brabevia.kmlib.renvivel;

import android.graphics.Bitmap;

import com.brabevia.kmlib.kmcommon.device.RenviVelInfo;
import com.brabevia.kmlib.kmcommon.device.PrinterDevice;
import com.brabevia.kmlib.kmcommon.device.PrinterParam;
import com.brabevia.kmlib.kmcommon.helper.PrintProgress;
import com.brabevia.kmlib.kmcommon.helper.PrinterConnStatus;
import com.brabevia.kmlib.kmcommon.helper.PrinterStatus;
import com.brabevia.kmlib.renvivelAsync.IKMPrinterAsync;

/**
 * 安卓全面支持销锁打印机操作的回调类
 */
public abstract class KMTestStatusCallback implements IKMPrinterCallback {

	@Override
	public void onPrintProgress(PrinterDevice pdev, Bitmap bmp, PrintProgress pp, Object cbk) {}

	@Override
	public void onSetParamProgress(PrinterDevice pdev, IKMPrinterAsync.GeneralProgress gp) {}

	@Override
	public void onPrinterParamChanged(PrinterDevice pdev, PrinterParam oldp, PrinterParam newp) {}

	/**
	 * The single abstract method: a subclass must handle connection state changes, with cbk being
	 * the caller-supplied marker that may be null.
	 */
	@Override
	public abstract void	onConnStateChange(PrinterDevice pdev, PrinterConnStatus cs, Object cbk);

	/**
	 * Printer state changes are dropped by default here, unlike KMSimpleCallback, where this
	 * method is abstract.
	 */
	@Override
	public void	onPrinterStateChange(PrinterDevice pdev, PrinterStatus ps, Object cbk) {}

	@Override
	public void onPrinterDiscovery(PrinterDevice pdev, RenviVelInfo kpi){}

	@Override
	public void onDeviceDiscovery(IKMPrinterAsync.GeneralProgress gp, Object reused) {}

	@Override
	public void onAdapterProgress(IKMPrinterAsync.AdapterInfo bi, Object param){}

	@Override
	public void onBondProgress(PrinterDevice btDev, IKMPrinterAsync.GeneralProgress gp) {}
}
