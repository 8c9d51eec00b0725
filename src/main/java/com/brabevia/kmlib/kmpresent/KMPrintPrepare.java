/*
 * Builds the label models to print, turns stored printer settings into a parameter Bundle, and
 * picks a bonded Bluetooth device as the printer. prepareModels parses data through the
 * BaseDataModel from ModelFactory, wraps each entry in a LabelModel, then renders labels and
 * bitmaps for each. Failures come back as KMResult codes, with their text placed in the helper's
 * m_reason. getDefaultPrinter chooses by itself when one device is bonded. With several, it shows
 * a dialog inside a nested message loop that the dialog callbacks end by throwing
 * SelectviewException.
 */
package com.brabevia.kmlib.kmpresent;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;

import com.brabevia.kmlib.kmcommon.bluetooth.BluetoothUtils;
import com.brabevia.kmlib.kmcommon.device.PrinterDevice;
import com.brabevia.kmlib.kmcommon.device.SupportedPrinters;
import com.brabevia.kmlib.kmcommon.helper.PrinterType;
import com.brabevia.kmlib.kmprintsdk.entity.DataEntity;
import com.brabevia.kmlib.kmprintsdk.factory.ModelFactory;
import com.brabevia.kmlib.kmprintsdk.model.LabelModel;
import com.brabevia.kmlib.kmprintsdk.model.dataModel.BaseDataModel;
import com.brabevia.kmlib.kmprintsdk.utils.NoFindFileException;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * 准备打印数据
 */
public class KMPrintPrepare {
	/**
	 * A value of -1 means the printer default is kept, because getPrintParam writes only values of
	 * 0 or more.
	 */
	private int printQuality = -1; // 打印质量
	private int printDensity = -1; // 打印密度
	private int printSpeed = -1; // 打印速度
	private int gapType = -1; // 标签类型

	private KMPrintHelper m_ph;
	public List<LabelModel> m_models;
    
	public KMPrintPrepare(KMPrintHelper ph)
	{
		m_ph = ph;
		m_models = new ArrayList<LabelModel>();
	}
    
    /**
     * 准备好打印数据
     * @param xmlFileName 数据解析XML，为空则使用BaseDataModel的缺省数据
     * @return 当前状态，具体参考KMResult
     */
    public KMResult prepareModels(String xmlFileName)
    {
    	List<DataEntity> datas;
		BaseDataModel baseModel = ModelFactory.getModel(m_ph.mActivity, BaseDataModel.class);
        if (baseModel == null)
        {
			m_ph.m_reason = "引用了错误的数据解析模型:" + BaseDataModel.class.toString();
        	return KMResult.NOMODEL;
        }

        // Only the exact empty string selects the default data, so a null name takes the
        // getData(String) path.
        if ("".equals(xmlFileName))	/* 缺省采用baseModel来解析 */
        	datas = baseModel.getData(m_ph.mActivity);
        else
        {
        	datas = baseModel.getData(xmlFileName);
        }
        
    	// Returning here keeps the models from an earlier call, because m_models is not yet
    	// replaced.
    	if (datas == null || datas.size() == 0) return KMResult.NODATA;

    	m_models = new ArrayList<LabelModel>();
        for (int n=0; n<datas.size(); n++)
        {
        	LabelModel model = new LabelModel(m_ph);
        	model.setPrintData(datas.get(n));
        	m_models.add(model);
        }
        
        // Rendering runs as a second pass after all models exist. The first failure stops it,
        // leaving later models unrendered in m_models.
        try
        {
	        for (int n=0; n<m_models.size(); n++)
	        {
	        	LabelModel model = m_models.get(n);
	    		model.getLabels(m_ph.mActivity);
	    		model.getLabelBitmaps(true);
	        }
        }
		catch (NoFindFileException ex)
		{
			m_ph.m_reason = ex.getMessage();
			return KMResult.NOFILE;
		}
		catch (Exception ex)
		{
			m_ph.m_reason = ex.getMessage();
			return KMResult.PRINTEXCEPTION;
		}
        
    	return KMResult.SUCCESS;
    }
    /**
     * 设置打印参数，值为-1的参数不设置，采用打印机缺省设置
     * @param printCopies 打印份数
     * @param orientation 打印方向
     * @return 打印参数Bundle
     */
	public Bundle getPrintParam(int printCopies, int orientation) {
		Bundle pbundle = new Bundle();

		if (printQuality >= 0)
			pbundle.putInt("PRINT_QUALITY", printQuality);
		if (printDensity >= 0)
			pbundle.putInt("PRINT_DENSITY", printDensity);
		if (printSpeed >= 0)
			pbundle.putInt("PRINT_SPEED", printSpeed);
		if (gapType >= 0)
			pbundle.putInt("GAP_TYPE", gapType);
		// With every setting at -1, getPrintParam(1, 0) returns an empty Bundle, since copies of 1
		// or less and orientation 0 are also left out.
		if (orientation != 0)	/* 为0时采用打印机缺省取向 */
			pbundle.putInt("PRINT_DIRECTION", orientation);
		if (printCopies > 1)
			pbundle.putInt("PRINT_COPIES", printCopies);

		return pbundle;
	}
	/**
	 * 试图获得默认的打印设备
	 * @param printers 支持的打印设备表
	 * @return 打印设备
	 */
	public PrinterDevice getDefaultPrinter(final SupportedPrinters printers) throws RuntimeException {
		// Stays NOPRINTER when no device is bonded.
		PrinterDevice device = new PrinterDevice(PrinterType.NOPRINTER);
		final List<String[]> printerlist = new ArrayList<String[]>();
		try
		{
			Set<BluetoothDevice> devices = BluetoothUtils.getBondedDevices();
			// A null bonded set gives a device with empty name and address, unlike an empty set,
			// which gives NOPRINTER.
			if (devices == null)
				device = new PrinterDevice("", "");
			else
			{
				for (BluetoothDevice bluetoothDevice : devices) {
					String address = bluetoothDevice.getAddress();
					// Names are upper-cased, and a null name becomes "".
					String deviceName = bluetoothDevice.getName() == null ? "" : bluetoothDevice.getName().toUpperCase();
					printerlist.add(new String[] { deviceName, address });
				}
				
				if (printerlist.size() == 0)
				{
					device = new PrinterDevice(PrinterType.NOPRINTER);
				}
				else if (printerlist.size() == 1)
				{	// 只有一台打印机，自动选用
					device = new PrinterDevice(printerlist.get(0)[0], printerlist.get(0)[1]);
				}
				else
				{	// 提示选择打印机，选择后抛出SelectviewException退出消息循环
					// The callbacks assign into this same object, which is what the method returns
					// at the end.
					final PrinterDevice device1 = device;
					String[] print = new String[printerlist.size()];
					for (int m=0; m<print.length; ++m)
						print[m] = printerlist.get(m)[0] + "\n" + printerlist.get(m)[1];
					// Prepares a looper on a thread that lacks one. Looper.loop then blocks until
					// a callback throws.
					if (Looper.myLooper() == null)
						Looper.prepare();
					new AlertDialog.Builder(m_ph.mActivity).setTitle("选择打印机")
							.setCancelable(true).setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									device1.assign(new PrinterDevice(PrinterType.CANCEL));
									// The throw unwinds out of Looper.loop and is caught below, so
									// the device is returned with the assigned value.
									throw new KMPrintProcess.SelectviewException();
								}
							}).setSingleChoiceItems(print, 0, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									device1.assign(new PrinterDevice(printerlist.get(which)[0], printerlist.get(which)[1]));
									throw new KMPrintProcess.SelectviewException();
								}
							}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The Cancel button and back-cancel both mark the device
									// CANCEL.
									device1.assign(new PrinterDevice(PrinterType.CANCEL));
									dialog.dismiss();
									throw new KMPrintProcess.SelectviewException();
								}
							}).show();
					Looper.loop();
				}
			}
		}
		catch (KMPrintProcess.SelectviewException e) { }
		catch (Exception ex)
		{
			// Any other failure is rethrown with its message and cause.
			throw new RuntimeException(ex.getMessage(), ex);
		}
		return device;
	}
}
