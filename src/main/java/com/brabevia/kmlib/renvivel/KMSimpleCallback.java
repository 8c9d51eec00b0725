/*
 * Abstract adapter over IKMPrinterCallback that leaves print progress, connection state and
 * printer state for subclasses to implement. Every other notification gets an empty body, so a
 * caller handles only those three events.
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
public abstract class KMSimpleCallback implements IKMPrinterCallback {

	/**
	 * Kept abstract so every subclass must handle print progress and results; cbk is whatever
	 * marker was supplied with the call and may be null.
	 */
	@Override
	public abstract void	onPrintProgress(PrinterDevice pdev, Bitmap bmp, PrintProgress pp, Object cbk);

	/**
	 * Empty default: parameter-setting progress, like the parameter change notice below, is
	 * ignored unless overridden.
	 */
	@Override
	public void onSetParamProgress(PrinterDevice pdev, IKMPrinterAsync.GeneralProgress gp) {}

	@Override
	public void onPrinterParamChanged(PrinterDevice pdev, PrinterParam oldp, PrinterParam newp) {}

	@Override
	public abstract void	onConnStateChange(PrinterDevice pdev, PrinterConnStatus cs, Object cbk);

	@Override
	public abstract void	onPrinterStateChange(PrinterDevice pdev, PrinterStatus ps, Object cbk);

	@Override
	public void onPrinterDiscovery(PrinterDevice pdev, RenviVelInfo kpi){}

	@Override
	public void onDeviceDiscovery(IKMPrinterAsync.GeneralProgress gp, Object reused) {}

	@Override
	public void onAdapterProgress(IKMPrinterAsync.AdapterInfo bi, Object param){}

	@Override
	public void onBondProgress(PrinterDevice btDev, IKMPrinterAsync.GeneralProgress gp) {}
}
