/*
 * Connects an app to a separately installed printer service for serial-port printing, and reports
 * the result through a start/over callback pair. doBindService saves the listener, signals start,
 * checks the service through hasBoundedService and requests the binding. The ServiceConnection
 * then gets the remote interface, reads the printer name and registers a client stub that toasts
 * service messages. unBindService, isSerialPortWorking and the getters read the same shared
 * fields: service handle, connected and bound flags, printer name and listener.
 */
package com.ixvodor.wewinprinter_connect.serial;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;

import com.ixvodor.wewinprinter2015_interface.IPrinterClient;
import com.ixvodor.wewinprinter2015_interface.IPrinterService;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterCommonUtil;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterMessageBox;

import java.util.List;

/*====================================================================
 * 	注意：本类只能用于串口打印机连接使用
 *
 *  本类用于绑定打印服务
 *
 *	本类适用于可以内置在Android设备中的打印服务
 *====================================================================*/
public class SerialPortConnect {
	/**
	 * Set only in onServiceConnected, and cleared on disconnect or unbind, so callers of
	 * getService must expect null.
	 */
	private IPrinterService iService = null;
	/**
	 * isSerialPortWorking needs this flag and a non-null iService before it asks the service
	 * anything.
	 */
	private boolean isServiceConnected = false;
	// True from a successful bindService call until unbindService.
	private boolean isServiceBound = false;
	//服务端发来的连接后获取到的打印机名称
	private String printerName = "";

	private Context mContext = null;
	private Context getContext(){
		return mContext;
	}

	public void setContext(Context _mContext){
		// Binding and unbinding both go through this stored context, so replacing it between the
		// two calls would unbind on a different context.
		mContext = ixvodorPrinterCommonUtil.getApplicationContext(_mContext);
	}

	public SerialPortConnect(Context context){
		setContext(context);
	}

	public IPrinterService getService(){
		return iService;
	}

	public String getPrinterName(){
		return printerName;
	}

	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			try{
				// Turns the raw binder into a typed IPrinterService proxy, which may be a remote
				// one.
				iService = IPrinterService.Stub.asInterface(service);
				if(iService != null){
					try{
						printerName = iService.getPrinterName();
					}catch (Exception e){
						// A failing name query does not stop the connection; a fixed default name
						// is used instead.
						printerName = "H50_SerialPort";
					}
					isServiceConnected = true;
					// A RemoteException here skips the success callback and falls through to the
					// failure callback below.
					iService.register(new myClient(getContext()));
					System.out.println("连接串口成功！");
					if(iSerialPortConnectionInterface != null){
						iSerialPortConnectionInterface.OnSerialPortConnectOver(true);
					}
					// Returning here keeps the failure callback below from also firing, so each
					// path sends one result.
					return;
				}else{
					System.out.println("连接串口失败，未获取到串口服务！");
				}
			}catch(RemoteException re){
				System.out.println("连接串口失败，原因：" + re.getMessage());
			}

			if(iSerialPortConnectionInterface != null){
				iSerialPortConnectionInterface.OnSerialPortConnectOver(false);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// isServiceBound stays true here, so a later unBindService still releases the binding.
			iService = null;
			isServiceConnected = false;
			if(iSerialPortConnectionInterface != null){
				iSerialPortConnectionInterface.OnSerialPortConnectOver(false);
			}
		}

	};

	public interface ISerialPortConnectionInterface{
		void OnSerialPortConnectStart();
		void OnSerialPortConnectOver(boolean isConnectSuccess);
	}

	private ISerialPortConnectionInterface iSerialPortConnectionInterface;
	/**
	 * The listener is replaced on every call. Start is signalled at once; failure is reported
	 * within this call, while success arrives later through onServiceConnected.
	 */
	public void doBindService(ISerialPortConnectionInterface _iSerialPortConnectionInterface) {
		this.iSerialPortConnectionInterface = _iSerialPortConnectionInterface;
		if(iSerialPortConnectionInterface != null){
			iSerialPortConnectionInterface.OnSerialPortConnectStart();
		}

		try{
			if(getContext() != null){
				String strServiceName = "com.ixvodor.wewinprinter.service.ixvodorPrinterService";
				// Before Android 8, binding is only tried when the service already appears among
				// the first 100 running services. Otherwise connecting fails at once.
				if(hasBoundedService(strServiceName)){
					Intent in = new Intent("android.intent.action.SEND_MULTIPLE");
					// setAction replaces the action given to the constructor. The explicit package
					// makes the intent usable with bindService on newer Android versions.
					in.setAction(strServiceName);
					in.setPackage("com.ixvodor.wewinprinter.service");

					// A true result only means the bind request was accepted; the connection
					// itself is reported asynchronously.
					if(getContext().bindService(in,serviceConnection, Context.BIND_AUTO_CREATE)){
						isServiceBound = true;
						System.out.println("获取串口服务成功！");
						return;
					}else{
						System.out.println("获取串口服务失败！");
					}
				}else{
					System.out.println("获取串口服务失败，原因：服务未启动或不存在！");
				}
			}else{
				System.out.println("获取串口服务失败，原因：Context为null！");
			}
		}catch(Exception ex){
			System.out.println("获取串口服务失败，原因：" + ex.getMessage());

		}

		if(iSerialPortConnectionInterface != null){
			iSerialPortConnectionInterface.OnSerialPortConnectOver(false);
		}
	}

	//断开连接
	public void unBindService(){
		if(getContext() == null){
			System.out.println("断开串口打印服务失败，Context为null！");
			return;
		}

		try{
			// unbindService throws if nothing is bound, so only a bound service is unbound.
			// The flags are cleared once it is unbound.
			if(isServiceBound){
				getContext().unbindService(serviceConnection);
				isServiceBound = false;
				isServiceConnected = false;
				iService = null;
			}
		}catch(Exception ex){
			System.out.println("断开打印服务异常，原因：" + ex.getMessage());
		}
	}

	//判断服务是否工作
	public boolean isSerialPortWorking() {
		try{
			if((iService != null) && isServiceConnected){
				// A result of -1 counts as not working. Any other value, including 0, counts as
				// working, and exceptions give false.
				if(iService.queryWorkingDev() != -1){
					return true;
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}

		return false;
	}

	class myClient extends IPrinterClient.Stub {
		private Context context;

		private myClient(Context _context) {
			super();
			context = _context;
		}

		@Override
		public void callIxvodorPrinterClient(String printerMsg)
				throws RemoteException {
			if(context == null){
				return;
			}
			String epMsgRecall = printerMsg;
			// Messages are shown only when a context exists and the text is non-empty.
			if(epMsgRecall.length() > 0){
				ixvodorPrinterMessageBox.ToastMessage(epMsgRecall,context, ixvodorPrinterMessageBox.timeType.longTime);
			}
		}
	}

	/* 判断某个服务是否正在运行的方法
       参数String strServiceName是包含完整包名的服务类名
       */
	private boolean hasBoundedService(String strServiceName) {
		if(getContext() != null){
			// From Android 8 on, only the caller's own services are listed, so binding is tried.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
				return true;
			}
			ActivityManager mActivityManager;
			List<ActivityManager.RunningServiceInfo> mServiceList;

			mActivityManager = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
			//最多取100个已运行服务
			mServiceList = mActivityManager.getRunningServices(100);
			for (int i = 0; i < mServiceList.size(); i++) {
				// Matches on the full class name alone, not the package, so a same-named class in
				// another package would also match.
				if (strServiceName.equals(mServiceList.get(i).service.getClassName())) {
					return true;
				}
			}

			return false;
		}

		System.out.println("判断服务是否存在失败，Context为null！");
		return false;
	}
}
