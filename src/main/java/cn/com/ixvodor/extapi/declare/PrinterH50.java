/*
 * Hands a print job to a separate printing service through Android service binding.
 * PrintContent_H50 builds an intent for the action "com.ixvodor.server.Printer" carrying label
 * size, copy count, the gap flag and the image list, requests the bind and returns 3 at once. The
 * outcome arrives later in onServiceConnected, which calls callMethodInService once, unbinds and
 * shows the returned text as a toast. GetPrintHashMap prepares the image entry from a bitmap, and
 * connState with conn keeps unbinding to once per bind.
 */
package cn.com.ixvodor.extapi.declare;

import Jack.IxvodorPrinterHelper.IService;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.RemoteException;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * @summary H50的设备打印
 */
public class PrinterH50 {
	/**
	 * @summary 服务连接
	 */
	private ServiceConnection conn;
	/**
	 * @summary 打印接口操作对象
	 */
	private IService iService;
	/**
	 * @summary 连接上下文
	 */
	private Context context = null;
	/**
	 * @summary 打印结果
	 */
	private String result;
	/**
	 * @summary 连接状态
	 */
	private int connState = 0;

	/**
	 * @summary 生成打印图片参数
	 * @param bm
	 * 		@remark 打印图片
	 */
	public static HashMap<String, Object> GetPrintHashMap(Bitmap bm) {
		// Builds {"image": [{left 5, top 10, rotate 0, img PNG bytes}]}, so a single image is
		// always placed at the same fixed offset.
		HashMap<String, Object> printHash = new HashMap<String, Object>();
		ArrayList<HashMap<String, Object>> printImgList = new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> hm = new HashMap<String, Object>();
		hm.put("left", 5);
		hm.put("top", 10);
		hm.put("rotate", 0);
		hm.put("img", Bitmap2Bytes(bm));
		printImgList.add(hm);
		printHash.put("image", printImgList);
		return printHash;
	}

	/**
	 * @summary 数据转译
	 */
	private static byte[] Bitmap2Bytes(Bitmap bm) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value 100 has no effect on the output.
		bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
		return baos.toByteArray();
	}

	/**
	 * @summary 打印图片
	 * @param list
	 * 		@remark 打印属性
	 * @param printCount
	 * 		@remark 打印数
	 * @param context
	 * 		@remark 上下文
	 * @param modelWidth
	 * 		@remark 标签宽
	 * @param modelHeight
	 * 		@remark 标签高
	 * @param ddfGap
	 * 		@remark 是否定位标签
	 */
	public int PrintContent_H50(final ArrayList<HashMap<String, Object>> list, final int printCount, final Context context, final int modelWidth, final int modelHeight, int ddfGap) {
		this.context = context;
		Intent serviceIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		serviceIntent.setAction("com.ixvodor.server.Printer");
		// When a service resolves, setPackage makes the intent explicit, which bindService
		// requires on newer Android releases. Otherwise the intent stays implicit.
		ResolveInfo serviceInfo = context.getPackageManager().resolveService(serviceIntent, 0);
		if (serviceInfo != null) {
			serviceIntent.setPackage(serviceInfo.serviceInfo.packageName);
		}
		serviceIntent.putExtra("modelWidth", modelWidth);
		serviceIntent.putExtra("modelHeight", modelHeight);
		serviceIntent.putExtra("printCount", printCount);
		serviceIntent.putExtra("ddfGap", ddfGap);
		// The ArrayList of HashMaps goes in as a Serializable extra, so every map value must be
		// serializable; Integer and byte[] are.
		serviceIntent.putExtra("printHashtable", list);
		// Reset so unBindServiceConnect will unbind the connection created for this call.
		connState = 0;
		conn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				iService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				try {
					iService = IService.Stub.asInterface(service);
					if (iService != null) {
						// Runs on the main thread after the bind completes; its returned text
						// becomes the toast message.
						result = iService.callMethodInService();
					} else {
						result = "访问打印接口为空";
					}

				} catch (RemoteException e) {
					result = e.getMessage();
				} finally {
					// Unbinding in finally releases the service even when the remote call throws.
					unBindServiceConnect();
				}
				Toast.makeText(context, result, Toast.LENGTH_LONG).show();
			}
		};
		context.bindService(serviceIntent, conn, Context.BIND_AUTO_CREATE);
		// 3 only means the bind was requested; the print result is reported through the toast.
		return 3;
	}

	/**
	 * @summary 断开连接
	 */
	private void unBindServiceConnect() {
		// connState 1 marks the connection as already unbound, and conn is cleared, so later calls
		// from Close or the callback do nothing.
		if (context != null && conn != null && connState != 1) {
			context.unbindService(conn);
			conn = null;
			connState = 1;
		}
	}
	/**
	 * @summary 关闭触发
	 */
	public void Close() {
		this.unBindServiceConnect();
	}
}
