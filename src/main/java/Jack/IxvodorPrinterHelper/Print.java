/*
 * Turns a label description string into label bitmaps, then either previews them or prints them.
 * XmlUtil.getPrintInfos parses the string into PrintInfo entries. The type of each entry picks one
 * MyBarcode renderer, and the resulting bitmaps are gathered in the shared list field. printLable
 * posts ShowDialog to the main thread, and the dialog's print button passes that list to WwPrint's
 * printLable. doprintLable sends the list there directly and returns its code. PrintContent_H50
 * instead binds to a print service by intent action, reads one result string in the connection
 * callback, unbinds, and shows the result in a toast.
 */
package Jack.IxvodorPrinterHelper;

import cn.com.ixvodor.extapi.declare.Bluetooth;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Print{
    WwPrint p1=new WwPrint();
    private IService iService;
    /**
     * Bitmaps of the latest printLable or doprintLable call; each call replaces the list rather
     * than adding to it.
     */
    List<Bitmap> list;
    protected String deviceMask="";
    protected boolean chkBounded = false;
    protected Bluetooth bluetooth = null;
    protected BluetoothDevice bdtemp = null;
	
	
	
	private String result;
	private String labelType= "";
    ServiceConnection conn;
	/**
	 * Set by PrintContent_H50 so the unbind, which runs later in the connection callback, uses the
	 * same context.
	 */
	Context context;
	// 解绑服务后置为1
	int connState=0;

   public Print(){
		 
    }  
   /**
    * Cuts a bitmap into full-width strips 200 pixels high, plus one shorter strip for the
    * remainder. For a height of 450, mh is 2 and ml is 50, giving strips at rows 0 to 199, 200 to
    * 399 and 400 to 449. A height of 400 gives exactly two strips, and a height under 200 gives
    * only the remainder strip.
    */
   public List<Bitmap> mixBitmap(Bitmap bitmap){
		List<Bitmap> list = new ArrayList<Bitmap>();
        int mh = bitmap.getHeight() / 200;
		int ml = bitmap.getHeight() % 200;
		for(int i = 0; i < mh; i++){
			Bitmap b = Bitmap.createBitmap(bitmap, 0, i * 200, bitmap.getWidth(), 200);
			list.add(b);
		}
		if(ml > 0){
			Bitmap b = Bitmap.createBitmap(bitmap, 0, mh * 200, bitmap.getWidth(), ml);
			list.add(b);
		}
		return list;
	}

	/**
	 * Wraps one bitmap under the "image" key as a list with a single entry holding its position
	 * (left 5, top 10), rotation 0 and its PNG bytes.
	 */
	private HashMap<String, Object> getPrintHashMap(Bitmap bm)
	{
		
		HashMap<String, Object> printHashMap=new HashMap<String, Object>();
		ArrayList<HashMap<String, Object>> printImgList=new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> hm=new HashMap<String, Object>();
		hm.put("left", 5);
		hm.put("top", 10);
		hm.put("rotate", 0);
		byte[] by=Bitmap2Bytes(bm);
		hm.put("img", by);
		printImgList.add(hm);
		printHashMap.put("image", printImgList);
		return printHashMap;
	}

	private byte[] Bitmap2Bytes(Bitmap bm) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
		return baos.toByteArray();
	}

	/**
	 * Sends the print data to the H50 print service.
	 */
	private int  PrintContent_H50(ArrayList<HashMap<String, Object>> list, int printcount,Context context, int width, int height) 
	{
		this.context=context;
		// setAction on the next line replaces this action, so the service is matched on
		// "com.ixvodor.server.Printer".
		final Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		intent.setAction("com.ixvodor.server.Printer");
		// 数据参数
		
		intent.putExtra("modelWidth", width);
		intent.putExtra("modelHeight", height);
		intent.putExtra("printCount", printcount);
		intent.putExtra("ddfGap", -1);
		intent.putExtra("printHashtable", list);
		// Reset before each bind so the coming callback can unbind this new connection once.
		connState=0;
		// 绑定、   
		conn=new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				iService=null;
			}
			
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// The unbind in finally runs whether the call succeeds or throws, so each binding
				// serves exactly one call; the toast is shown after unbinding.
				try{
				
					iService=IService.Stub.asInterface(service);
					if(iService!=null){
					// get service result
					  result = iService.callMethodInService();
					}
					else{
						result ="访问打印接口为空";
					}
				}
				catch(RemoteException re){
				     result = re.getMessage();
				}
				finally{
					 // Destroy service
					 unBindServiceConnect();
				}
				// show service result
				Toast.makeText(context, result, Toast.LENGTH_LONG).show();
			}
		};
		
		// isBind  
		context.bindService(intent, conn, Context.BIND_AUTO_CREATE);
		// bindService returns before the callback runs, so 3 only means the request was made; the
		// service's answer reaches the user through the toast, not this return value.
		return  3;	 	
	}
    
	 
	/**
	 * Unbinds at most once per bind: a null conn or connState 1 blocks a second call, since
	 * unbinding a connection that is no longer registered throws.
	 */
	private void unBindServiceConnect()
	{
		if((conn!=null) && (connState!=1))
		{
		    context.unbindService(conn); 
		    conn =null;
		    connState=1;
		}
	}
	
	//弹出预览对话框返回4，出错返回-5
	public int printLable( String htmlStr, Context context){
	 
		 // Any failure while parsing or rendering, including a null plist or a null type, returns
		 // -5 before the dialog is posted; rendering runs on the calling thread.
		 try{	
		list = new ArrayList<Bitmap>();
		List<PrintInfo>  plist = XmlUtil.getPrintInfos(htmlStr);
		
		for(PrintInfo p:plist)
		{      
			
		String labeltype = p.getType();
		String labelName = p.getTitle();
		String codeStr = p.getCode();
		List<String> infolist = p.getTextlist();
    	Bitmap   bm51 = null;
    	// The type string picks the renderer; the values are distinct, so at most one branch runs
    	// per entry, and an unknown type adds no bitmap.
    	if(labeltype.equals("Asset_tag")){
    		bm51 = MyBarcode.printAsset_tag_38_60(context, codeStr, infolist); 
    		list.add(bm51);
    	}
    	if(labeltype.equals("1002")){
    		bm51 = MyBarcode.printAsset_tag_76_50(context, codeStr, infolist); 
    		list.add(bm51);
    	}
    	
    	if(labeltype.equals("1004")){
    		bm51 = MyBarcode.printAsset_tag_90_40(context, codeStr, infolist); 
    		list.add(bm51);
    	}
    	if(labeltype.equals("1005")){
    		bm51 = MyBarcode.printAsset_tag_100_20(context, codeStr, infolist); 
    		list.add(bm51);
    	}
    	if(labeltype.equals("1006")){
    		bm51 = MyBarcode.printAsset_tag_40_90(context, codeStr, infolist); 
    		list.add(bm51);
    	}
    	if(labeltype.equals("1007")){
    		bm51 = MyBarcode.printAsset_tag_70_20(context, codeStr, infolist); 
    		list.add(bm51);
    	}
    	if(labeltype.equals("1008")){
    		bm51 = MyBarcode.printAsset_tag_90_40_2(context, codeStr, infolist); 
    		list.add(bm51);
    	}
    	if(labeltype.equals("1009")){
    		bm51 = MyBarcode.printAsset_tag_40_90_2(context, codeStr, infolist); 
    		list.add(bm51);
    	} 
    	  
		
	 
		}
			 
		// The dialog is built on the main thread through this handler, so this method can run on a
		// worker thread; 4 is returned as soon as the post is queued, before the user chooses.
		Handler han = new Handler(context.getMainLooper());     
		han.post(new Runnable() {
			public void run() {
				// The list field is read when the runnable runs, so a call that replaces it before
				// then changes what this preview shows and prints.
				ShowDialog(context, list,labelType);   
			}
		});		
			          
		}catch(Exception et){			
			return -5;
		} 

	    return 4;
	}
	
	//List_list为空返回-5，蓝牙无设备返回1，打印请求错误返回2，正在打印返回3
	public int  doprintLable( String htmlStr, Context context)throws Exception{
		 
		// Unlike printLable, a parse failure is only logged and leads to -5 through the null
		// check, while a failure in a renderer leaves this method as an exception.
		list = new ArrayList<Bitmap>();
		List<PrintInfo>  plist = null;
		try {
			plist = XmlUtil.getPrintInfos(htmlStr);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(plist == null){
			return -5;
		}
		
		for(PrintInfo p:plist)
		{       
		String labeltype = p.getType();
		String labelName = p.getTitle();
		String codeStr = p.getCode();
		List<String> infolist = p.getTextlist();
    	Bitmap   bm51 = null;
    	if(labeltype.equals("Asset_tag")){
    		bm51 = MyBarcode.printAsset_tag_38_60(context, codeStr, infolist); 
    		list.add(bm51);
    	}
    	if(labeltype.equals("1002")){
    		bm51 = MyBarcode.printAsset_tag_76_50(context, codeStr, infolist); 
    		list.add(bm51);
    	}
    	
    	if(labeltype.equals("1004")){
    		bm51 = MyBarcode.printAsset_tag_90_40(context, codeStr, infolist); 
    		list.add(bm51);
    	}
    	if(labeltype.equals("1005")){
    		bm51 = MyBarcode.printAsset_tag_100_20(context, codeStr, infolist); 
    		list.add(bm51);
    	}
    	if(labeltype.equals("1006")){
    		bm51 = MyBarcode.printAsset_tag_40_90(context, codeStr, infolist); 
    		list.add(bm51);
    	}
    	if(labeltype.equals("1007")){
    		bm51 = MyBarcode.printAsset_tag_70_20(context, codeStr, infolist); 
    		list.add(bm51);
    	}
    	if(labeltype.equals("1008")){
    		bm51 = MyBarcode.printAsset_tag_90_40_2(context, codeStr, infolist); 
    		list.add(bm51);
    	}
    	if(labeltype.equals("1009")){
    		bm51 = MyBarcode.printAsset_tag_40_90_2(context, codeStr, infolist); 
    		list.add(bm51);
    	} 
		}
		// -5 stays the result when the print call throws, so the caller sees the same code for no
		// labels and for a failed print.
		int i = -5;
		if(list.size()>0){     
			try {
				i=p1.printLable(list, 1, -1, context);   
			} catch (Exception e) { 
				e.printStackTrace();
			}
		}
		else
		{
			return -5;
		}
		
		return i;
		
		 
		 
	}
	
	/**
	 * Shows each bitmap rotated 270 degrees in a fixed 630 by 480 view, inside a scroll view 500
	 * pixels high; the dialog cannot be cancelled, so only its buttons close it.
	 */
	private void ShowDialog(final Context context,
			final List<Bitmap> list,
			String lableType) {
		AlertDialog.Builder build = new AlertDialog.Builder(context);
				
		final LinearLayout linearLayoutw = new LinearLayout(context);
		linearLayoutw.setOrientation(LinearLayout.VERTICAL);
		
		for (Bitmap b : list) {			
			Matrix matrix = new Matrix();
			matrix.setRotate(270);
			// Reassigning b makes a rotated copy for display only; the entries in list stay
			// unrotated, and those are what the print button sends.
			b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(),
					matrix, true);
			
			RelativeLayout ll_parent = new RelativeLayout(context);
			ll_parent.setBackgroundColor(Color.BLACK);
			ll_parent.setGravity(Gravity.CENTER);
			ImageView iv = new ImageView(context);
			WindowManager manager = (WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE);
			RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(630,480);
			iv.setLayoutParams(layout);
			iv.setBackgroundColor(Color.WHITE);
			iv.setImageBitmap(b);
			ll_parent.addView(iv);
			linearLayoutw.addView(ll_parent);
		}
		ScrollView scrview = new ScrollView(context);
		scrview.setVerticalScrollBarEnabled(false);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, 500);
		 
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		scrview.setLayoutParams(lp);
		scrview.addView(linearLayoutw);
		RelativeLayout RLayout = new RelativeLayout(context);
		RLayout.setGravity(Gravity.CENTER);
		RLayout.addView(scrview);
		build.setTitle("标签预览");
		build.setView(RLayout);
		build.setCancelable(false);		
		build.setPositiveButton("打印", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					// An empty list closes the dialog without printing; print errors are only
					// logged.
					if(list.size()>0){								
						try {
							p1.printLable(list, 1, -1, context);
						} catch (Exception e) {
							e.printStackTrace();
						}
					} 
				}
			});
		build.setNegativeButton("取消", null);
		AlertDialog dialog = build.create();
		dialog.show();
	}
	   
}
