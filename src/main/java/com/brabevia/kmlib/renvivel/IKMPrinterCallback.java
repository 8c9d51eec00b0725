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
 * 打印机主动通知回调接口
 */
public interface IKMPrinterCallback {
	/**
	 * 打印进度或状态回调
	 *
	 * @param pdev 执行打印任务的设备
	 * @param bmp  执行的打印位图
	 * @param pp   打印进度、结果信息
	 * @param cbk  回调时的调用标记（可为null，调用时提供）
	 */
	void onPrintProgress(PrinterDevice pdev, Bitmap bmp, PrintProgress pp, Object cbk);

	/**
	 * 设置参数进度显示
	 *
	 * @param pdev 执行设置操作的设备
	 * @param gp   设置过程中参数信息或是否完成信息
	 */
	void onSetParamProgress(PrinterDevice pdev, IKMPrinterAsync.GeneralProgress gp);

	/**
	 * 参数发生变化后的回调处理
	 *
	 * @param pdev 执行打印任务的设备
	 * @param oldp 修改前的参数值
	 * @param newp 修改后的参数值
	 */
	void onPrinterParamChanged(PrinterDevice pdev, PrinterParam oldp, PrinterParam newp);

	/**
	 * 设备连接状态改变
	 *
	 * @param pdev 设备描述信息
	 * @param cs   当前连接状态
	 * @param cbk  回调时的调用标记（可为null，调用时提供）
	 */
	void onConnStateChange(PrinterDevice pdev, PrinterConnStatus cs, Object cbk);

	/**
	 * 打印机状态改变
	 *
	 * @param pdev 设备描述信息
	 * @param ps   当前打印机状态
	 * @param cbk  回调时的调用标记（可为null，调用时提供）
	 */
	void onPrinterStateChange(PrinterDevice pdev, PrinterStatus ps, Object cbk);

	/**
	 * 枚举到可连接的打印机
	 *
	 * @param pdev 打印机设备描述
	 * @param kpi  打印机信息
	 */
	void onPrinterDiscovery(PrinterDevice pdev, RenviVelInfo kpi);

	/**
	 * 设备发现信息及状态
	 *
	 * @param gp     当前枚举的设备信息或枚举完成信息
	 * @param reused 附加参数
	 */
	void onDeviceDiscovery(IKMPrinterAsync.GeneralProgress gp, Object reused);

	/**
	 * 枚举到可连接的蓝牙适配器
	 *
	 * @param bi    适配器信息
	 * @param param 附加参数
	 */
	void onAdapterProgress(IKMPrinterAsync.AdapterInfo bi, Object param);

	/**
	 * 蓝牙配对结果
	 *
	 * @param btDev 配对的蓝牙设备
	 * @param gp    配对进度或状态
	 */
	void onBondProgress(PrinterDevice btDev, IKMPrinterAsync.GeneralProgress gp);
}
