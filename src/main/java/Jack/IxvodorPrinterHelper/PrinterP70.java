/*
 * Prints label bitmaps, each optionally paired with an RFID string, on a Bluetooth printer through
 * ixvodorPrinterOperateAPI. LabelPrintP70 creates the API on first use and connects to a paired
 * device if needed. During the connection wait, a watchdog thread stops an attempt that is still
 * unfinished after about six seconds. The method then stores the bitmaps and RFID strings,
 * configures the job and registers this object as the label callback. The callback
 * SetLabelParamListThread builds one label per bitmap and attaches the matching string when the
 * printer reports RFID support.
 */
package Jack.IxvodorPrinterHelper;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Bitmap;

import com.ixvodor.wewinprinter_api.ixvodorPrinterBlockParamHelper;
import com.ixvodor.wewinprinter_api.ixvodorPrinterLabelParamHelper;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class PrinterP70 implements ixvodorPrinterOperateAPI.IPrinterSetLabelParamListInterface {

	 
	ixvodorPrinterOperateAPI operateApi = null;
	/**
	 * Set to the outcome of each connection attempt made by LabelPrintP70.
	 */
	Boolean  iscon   = false;
	/**
	 * Sets darkness, connecting first if needed; does nothing when no device is found or the
	 * connection fails.
	 */
	public    void  heiduSet( int heidu,Context context){
		Boolean  bl   = false;                                    
		if(operateApi == null){
			operateApi = new ixvodorPrinterOperateAPI(context);
		}  
		                                                                           
		if(! operateApi.isConnected()){
			BluetoothDevice  printDevice = GetDevice();
			if( printDevice != null){
				operateApi.doOpenConnection(ixvodorPrinterOperateAPI.ixvodorPrinterOperatePrinterType.bluetooth, printDevice);
			}
			while(operateApi.isConnecting()){
				try {
					Thread.sleep(100);
				} catch (Exception e) {
				}
			}
		}		
		if(operateApi.isConnected()){
			operateApi.doOperatePrinterCommand(ixvodorPrinterOperateAPI.OperatePrinterType.operateDarkness,heidu); 
		 }		 
	}
	
	List<Bitmap> map;
	/**
	 * RFID strings paired by index with map; read by the label callback.
	 */
	List<String> rfidstrList;
	/**
	 * Returns 1 with no paired device, 2 when not connected, and 3 once printing starts; no paper
	 * or cover check is made before printing.
	 */
	public  int  LabelPrintP70(List<Bitmap> _map,List<String> _rfidstr,int  printCount, int IsDDF, Context context,String LabelType ){
		                               
		if(operateApi == null){
			operateApi = new ixvodorPrinterOperateAPI(context);
		}
		                                    
		if(! operateApi.isConnected()){
			BluetoothDevice  printDevice = GetDevice();  
			if(printDevice == null){
				return 1; //没有可用的蓝牙设备
			}
			// 连接超过5秒仍未成功时停止连接
			final AtomicBoolean attemptDone = new AtomicBoolean(false);
			// The watchdog wakes each second and computes elapsed whole seconds, quitting once
			// that exceeds 5. After 5999 ms d is 5 and after 6000 ms it is 6, so the stop comes at
			// about six seconds, and only if the attempt is unfinished. The thread runs its full
			// time even when the connection succeeds early.
			new Thread(new Runnable() {
				 
				@Override
				public void run() {
					Date dat = new Date();
					long datnum = dat.getTime();
					long datend = datnum;
					while(true){		
						try {
			                Thread.sleep(1000); 
						} catch (Exception e) {
						}  
						Date datenew = new Date();
						datend = datenew.getTime();
						long d = (datend-datnum)/1000;
						if(d > 5){
							break;
						}							 
					}
					 
					if(! attemptDone.get()){
						operateApi.doStopConnection();
					}
				}
			}).start();

			operateApi.doOpenConnection(ixvodorPrinterOperateAPI.ixvodorPrinterOperatePrinterType.bluetooth, printDevice);
			// Blocks the caller, polling every 100 ms until the API stops reporting a connection
			// in progress.
			while(operateApi.isConnecting()){
				try {
					Thread.sleep(100);
				} catch (Exception e) {
				}
			}
			attemptDone.set(true);
			iscon = operateApi.isConnected();
		}
		if(! operateApi.isConnected()){
			return 2;  //连接打印机失败		
		}
	              
		// Both lists are stored before doOperatePrinter because the label callback reads them.
		map = _map;		
		rfidstrList = _rfidstr;
		operateApi.setLabelName(LabelType);		
		operateApi.setDdfGap(IsDDF);
		operateApi.setPrintListCount(map.size());
		operateApi.setPrintCounts(printCount);
		operateApi.setPrintDirect(0);		
			                                       
		operateApi.setIPrinterSetLabelParamListInterface(this);

		operateApi.doOperatePrinter(context);
		 
	
		return 3;
	}
	                                 
	
	/**
	 * Closes the connection but keeps operateApi, so the next print call reconnects; errors are
	 * printed, not thrown.
	 */
	public  void Close(){
		  try {
			  
			  if(operateApi != null){
				  operateApi.doCloseConnection();  
			  }
			  
		  }
		  catch(Exception ex){
			  System.out.println(ex.getMessage());
		  }
		 
	}
	
	
	// 返回名称含p70的已配对设备，否则返回最后遍历到的设备
	private BluetoothDevice GetDevice(){		                              	   
		// Only a name containing p70, ignoring case, matches; nameless devices are skipped but
		// still count as the last device iterated. The result is null when Bluetooth is off or
		// nothing is bonded.
		BluetoothAdapter btAdapt = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice  pDevice = null;
		if (btAdapt.isEnabled()){
			Set<BluetoothDevice> objlist   = btAdapt.getBondedDevices();
			for(Iterator<BluetoothDevice> it = objlist.iterator();it.hasNext();	){             	
				pDevice = it.next();	
				String sname = pDevice.getName();			
				if(sname != null && sname.toLowerCase().indexOf("p70")>=0){
					return pDevice;
				}
			};
		}		
		return pDevice;
	}
	
 	/**
 	 * With 3 bitmaps and 2 RFID strings on an RFID printer, labels 0 and 1 carry strings 0 and 1
 	 * and label 2 carries none; on a printer without RFID the strings are ignored.
 	 */
 	@Override
 	public void  SetLabelParamListThread( List<ixvodorPrinterLabelParamHelper> list){        		
 		                       
 		// index keeps each RFID string aligned with its bitmap. A label without a matching string
 		// is printed with no RFID. Each label takes its size from its own bitmap.
 		int index = 0;
 		for (Bitmap b : map)
		{
 			                     
 			ixvodorPrinterLabelParamHelper lableParam = new ixvodorPrinterLabelParamHelper();
 				      
 			ixvodorPrinterBlockParamHelper blockParam = new ixvodorPrinterBlockParamHelper();
 			 
 			blockParam.setLeft((float)0);
 			blockParam.setTop((float)0);
 			blockParam.setWidth(b.getWidth());
 			blockParam.setHeight(b.getHeight());
 			blockParam.setRotation(0);
 			blockParam.setBitmap(b);
 			blockParam.setViewType(ixvodorPrinterBlockParamHelper.ViewTypeEnum.image);
 			                                                           
 			lableParam.setBlockParam(blockParam); 			 			 
 			lableParam.setLabelWidth(b.getWidth());
 			lableParam.setLabelHeight(b.getHeight());
 			if(operateApi.isRFIDPrinter()){
 				if(rfidstrList.size() > index){
 					lableParam.setRfidString(rfidstrList.get(index));
 				}
 			}
 			list.add(lableParam);  
 			// Advanced for every bitmap, including ones without a string, so the pairing stays
 			// positional.
 			index++;
	    	
 		}
 		   
 	}
}
