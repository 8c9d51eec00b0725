/*
 * Drives a label printer over Bluetooth or a serial port through ixvodorPrinterOperateAPI. Each
 * print method creates the API on first use and connects if needed, blocking while isConnecting is
 * true. It then stores the bitmaps in map, configures the job, registers this object as the label
 * callback and calls doOperatePrinter. The callback SetLabelParamListThread builds the labels from
 * map, so map must be set before printing starts. Return codes are 1 for no Bluetooth device, 2
 * for no connection or a bad status reply, and 3 once printing is started; heiduSet sends a
 * darkness value over the same connection.
 */
package Jack.IxvodorPrinterHelper;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Bitmap;

import com.ixvodor.wewinprinter_api.ixvodorPrinterBlockParamHelper;
import com.ixvodor.wewinprinter_api.ixvodorPrinterLabelParamHelper;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Keeps one ixvodorPrinterOperateAPI instance and its connection across calls. The label list is
 * handed to the API through SetLabelParamListThread.
 */
public class PrinterP30 implements ixvodorPrinterOperateAPI.IPrinterSetLabelParamListInterface {

	 
	ixvodorPrinterOperateAPI operateApi = null;
	Boolean  iscon   = false;
	/**
	 * Sets print darkness, connecting over Bluetooth first when needed; if no device is found or
	 * the connection fails, nothing is sent and nothing is reported.
	 */
	public    void  heiduSet( int heidu,Context context){
		                                   
		if(operateApi == null){
			operateApi = new ixvodorPrinterOperateAPI(context);
		}  
		                                                                           
		if(! operateApi.isConnected()){
			BluetoothDevice  printDevice = GetDevice();
			if( printDevice != null){
				operateApi.doOpenConnection(ixvodorPrinterOperateAPI.ixvodorPrinterOperatePrinterType.bluetooth, printDevice);
			}
			// Polls every 100 ms with no time limit, blocking the caller until the API stops
			// reporting a connection in progress.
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
	
	/**
	 * Bitmaps of the latest job, read by SetLabelParamListThread; each print call replaces it.
	 */
	List<Bitmap> map;
	public  int  LabelPrintP30(List<Bitmap> _map,int  printCount, int IsDDF, Context context,String LabelType ){
		                               
		if(operateApi == null){
			operateApi = new ixvodorPrinterOperateAPI(context);
		}
		                                    
		if(! operateApi.isConnected()){
			BluetoothDevice  printDevice = GetDevice();  
			if(printDevice == null){
				return 1; //没有可用的蓝牙设备
			}
			operateApi.doOpenConnection(ixvodorPrinterOperateAPI.ixvodorPrinterOperatePrinterType.bluetooth, printDevice);
			while(operateApi.isConnecting()){
				try {
					Thread.sleep(100);
				} catch (Exception e) {
				}
			}
		}
		if(! operateApi.isConnected()){
			return 2;  //连接打印机失败		
		}
		
		// Queries printer status before printing; a null reply or a nonzero byte at index 3 gives
		// 2, so a printer that is connected but not ready never starts a job.
		byte[] bm =operateApi.doOperatePrinterCommand(ixvodorPrinterOperateAPI.OperatePrinterType.operateCheck,0); 
		if( bm == null || bm[3] !=(byte)0 ){
			//打印机缺纸或开盖
			return 2;
		}
		
		// Set before doOperatePrinter because the label callback reads map.
		map = _map;		                             
		operateApi.setLabelName(LabelType);		
		operateApi.setDdfGap(IsDDF);
		// The count equals the bitmap count, matching the one label per bitmap that the callback
		// adds.
		operateApi.setPrintListCount(map.size());
		operateApi.setPrintCounts(printCount);
		operateApi.setPrintDirect(0);		
		operateApi.setIPrinterSetLabelParamListInterface(this);
		operateApi.doOperatePrinter(context);
		// 3 is returned right after doOperatePrinter returns; no completion result reaches the
		// caller.
		return 3;

	}
	
		/**
		 * Serial variant: it connects with no device, skips the status check, and never returns 1.
		 */
		public  int  LabelPrintP30Serialport(List<Bitmap> _map,int  printCount, int IsDDF, Context context,String LabelType ){
		Boolean  bl   = false;
		if(operateApi == null){
			operateApi = new ixvodorPrinterOperateAPI(context);
		}
		if(! operateApi.isConnected()){
			operateApi.doOpenConnection(ixvodorPrinterOperateAPI.ixvodorPrinterOperatePrinterType.serialport, null);
			while(operateApi.isConnecting()){
				try {
					Thread.sleep(100);
				} catch (Exception e) {
				}
			}
		}
		if(! operateApi.isConnected()){
			return 2;
		}
		      
		map = _map;		                             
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
		 * Same as LabelPrintP30, but it connects with a timeout argument of 2000, polls every 10
		 * ms, and starts printing with doOperatePrinter.
		 */
		public  int  LabelPrintP30Thread(List<Bitmap> _map,int  printCount, int IsDDF, Context context,String LabelType ){
			Boolean  bl   = false;
			if(operateApi == null){
				operateApi = new ixvodorPrinterOperateAPI(context);
			}
			
			if(! operateApi.isConnected()){
				BluetoothDevice  printDevice = GetDevice();  
				if(printDevice == null){
					return 1;
				}
				operateApi.doOpenConnection(ixvodorPrinterOperateAPI.ixvodorPrinterOperatePrinterType.bluetooth, printDevice,2000);
				while(operateApi.isConnecting()){
					try {
						Thread.sleep(10);
					} catch (Exception e) {
					}
				}
			}
			// Only a connected API reaches the status check and job setup; a failed connection
			// falls through to 2.
			if(operateApi.isConnected()){
				byte[] bm =operateApi.doOperatePrinterCommand(ixvodorPrinterOperateAPI.OperatePrinterType.operateCheck,0); 
				if( bm == null || bm[3] !=(byte)0 ){
					//打印机缺纸或开盖
					return 2;
				}
				
				map = _map;		                             
				operateApi.setLabelName(LabelType);		
				operateApi.setDdfGap(IsDDF);
				operateApi.setPrintListCount(map.size());
				operateApi.setPrintCounts(printCount);
				operateApi.setPrintDirect(0);		
				operateApi.setIPrinterSetLabelParamListInterface(this);   
				operateApi.doOperatePrinter(context);
				return 3;
			}

			return 2;

		}
	
	/**
	 * Only closes the connection; operateApi is kept, so the next call reconnects through its
	 * isConnected check. Errors are printed, not thrown.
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
	
	
	// 返回名称含p30/p50/p1200的已配对设备，否则返回最后遍历到的设备
	private BluetoothDevice GetDevice(){		                              	   
		// Names are matched ignoring case, with a null name read as empty. With Bluetooth off the
		// result is null; with no match it is the last bonded device iterated, or null when none
		// is bonded.
		BluetoothAdapter btAdapt = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice  pDevice = null;
		if (btAdapt.isEnabled()){
			Set<BluetoothDevice> objlist   = btAdapt.getBondedDevices();
			for(Iterator<BluetoothDevice> it = objlist.iterator();it.hasNext();	){             	
				pDevice = it.next();	
				String sname = pDevice.getName() == null ? "" : pDevice.getName().toLowerCase();			
				if(sname.indexOf("p30")>=0 || sname.indexOf("p50")>=0 ||sname.indexOf("p1200")>=0){
					return pDevice;
				}
			};
		}		
		return pDevice;
	}
	
 	/**
 	 * Adds one label per bitmap, each holding a single image block at 0,0 sized to that bitmap.
 	 * Each label takes its width and height from its own bitmap, so a job may mix label sizes.
 	 */
 	@Override
 	public void  SetLabelParamListThread( List<ixvodorPrinterLabelParamHelper> list){        		
 		      
 		// For a 600 by 400 bitmap this yields a 600 by 400 label whose single block covers it
 		// exactly; labels are appended in map's order to the list passed in.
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
 			                                                            
 			list.add(lableParam);                            
	    	
 		}
 		   
 	}
}
