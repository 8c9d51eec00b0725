/*
 * Logging utility built around one lazily created instance. e, v and i write to Logcat and then
 * call logMsg, which prefixes a short time, appends the line to a per-tag, per-day file on a new
 * thread and broadcasts it within the app package. The instance's receiver picks up those
 * broadcasts and appends them to an optional bound TextView, trimmed to keepLine lines and
 * scrolled down, or shows them in a dialog. init(Tag, view) binds the tag and view, and end
 * unregisters the receiver.
 */
package com.brabevia.kmlib.kmcommon.common;

import com.prilania.common.KMString;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressLint("SimpleDateFormat")
public class Clog {
	static final int keepLine = 500; // 消息视图最多保留的行数

	public static final String INTERNAL_ACTION_MSGHEAD = "action.message_ACTION.";
	public static final String INTERNAL_ACTION_HEARTHEAD = "action.heart_beat_ACTION.";

	/**
	 * Built once in the constructor from the app name and null before that; Init changing the tag
	 * does not rebuild them, so the receiver's filter keeps matching.
	 */
	public static String ACTION_MESSAGE;
	// 发送心跳包的Action
	public static String ACTION_HEART_BEAT;

	/**
	 * Computed once at class load from the external storage path.
	 */
	private static final String LOG_PATH = Environment.getExternalStorageDirectory().getPath() + "/log";
	/**
	 * Replaced by writeLog on the first write of each day with LOG_PATH/tag/DD.txt.
	 */
	public static String LOG_FILE = LOG_PATH + "/log00.txt";
	private static boolean logging = true;
	/**
	 * Day of month of the current log file; -1 forces writeLog to rebuild the path on its next
	 * call.
	 */
	private static int LastDay = -1;

	/**
	 * Created by the first static call; its constructor registers the receiver, so that happens
	 * once per process.
	 */
	private static Clog minstance = null;

	public static void e(String Tag, String msg) {
		if (minstance == null) {
			minstance = new Clog();
		}
		Log.e(Tag, msg);
		minstance.logMsg(msg);
	}

	public static void v(String msg) {
		if (minstance == null) {
			minstance = new Clog();
		}
		Log.v(minstance.m_Tag, msg);
		minstance.logMsg(msg);

	}

	public static void v(String format, Object... args) {
		String str = String.format(format, args);
		v(str);
	}

	public static void i(String Tag, String msg) {
		if (minstance == null) {
			minstance = new Clog();
		}
		Log.i(Tag, msg);
		minstance.logMsg(msg);
	}

	//
	// ////////////////////// 接收器///////
	private static BroadcastReceiver mRefreshBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The receiver reads minstance, which exists because only its constructor registers
			// this receiver.
			if (action.equals(Clog.ACTION_MESSAGE)) {
				String ss = intent.getStringExtra("msg");
				if (ss == null) {
					ss = "X";
				}

				// A message whose first character is "$" goes to a dialog on the bound view's
				// context; other messages appear only when a view is bound.
				if (ss.indexOf("$") == 0) { // 以$开头的消息用对话框显示
					showDialog(minstance.m_context, "执行结果", ss);
				} else if (minstance.m_msgView != null) {
					AddMsgLine(ss); // 显示在消息视图上
				}
			} else if (action.equals(Clog.ACTION_HEART_BEAT)) {
				if (minstance.m_msgView != null) {
					AddMsgLine("获得一个心跳");
				}
			}
		}
	};

	private Context m_appcontext = null;
	private String m_Tag = "log";
	private Context m_context = null;
	private TextView m_msgView = null;
	private ScrollView m_scroll = null;

	/**
	 * Registers on the application context; from API 33 the receiver is not exported, so only
	 * broadcasts from inside the app arrive.
	 */
	public Clog() {
		String pname = KMApplication.getAppName();
		m_Tag = pname;
		IntentFilter intentFilter = new IntentFilter();
		// 自定义的Action，在Receiver的onReceive里通过intent.getAction()获取，
		// 要和发送的地方一致
		ACTION_MESSAGE = INTERNAL_ACTION_MSGHEAD + m_Tag;
		ACTION_HEART_BEAT = INTERNAL_ACTION_HEARTHEAD + m_Tag;

		intentFilter.addAction(ACTION_MESSAGE);
		intentFilter.addAction(ACTION_HEART_BEAT);

		m_appcontext = KMApplication.getApplication().getApplicationContext();
		if (m_appcontext != null) {
			if (Build.VERSION.SDK_INT >= 33) {
				m_appcontext.registerReceiver(mRefreshBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				m_appcontext.registerReceiver(mRefreshBroadcastReceiver, intentFilter);
			}
		}
	}

	// //////////////////////////对应控件的初始化
	public static void init(String Tag, TextView msgView) {
		if (minstance == null) {
			minstance = new Clog();
		}
		minstance.Init(Tag, msgView);
		if (msgView != null) {
			msgView.setText("");
		}
	}

	/**
	 * A new tag resets LastDay, so the next write moves to that tag's subfolder. A null view keeps
	 * the previous binding. Scrolling is set up only when the view's direct parent is a
	 * ScrollView.
	 */
	public void Init(String Tag, TextView msgView) {
		if (!m_Tag.equals(Tag)) {
			LastDay = -1; // 重新计算一下
			m_Tag = Tag;
		}
		if (msgView != null) {
			m_msgView = msgView;
			m_scroll = null;
			if (m_msgView != null) {
				m_context = msgView.getContext();
				ViewParent vw = m_msgView.getParent();

				if (vw instanceof ScrollView) {
					m_scroll = (ScrollView) vw;
				}
			}

		}

	}

	/**
	 * Undoes the constructor's registration; minstance itself is kept.
	 */
	public void end() {

		// 取消注册,释放资源
		if (m_appcontext != null) {
			m_appcontext.unregisterReceiver(mRefreshBroadcastReceiver);
		}

	}

	/**
	 * Broadcasts limited to the own package; the receiver shows a fixed line for it when a view is
	 * bound.
	 */
	public void logHeart() {
		if (m_appcontext != null) {
			// 主要用于握手
			Intent intent = new Intent(ACTION_HEART_BEAT);
			intent.setPackage(m_appcontext.getPackageName());
			m_appcontext.sendBroadcast(intent);
		}
	}

	/**
	 * File writing runs off the caller's thread, one new thread per message, while the same
	 * time-stamped text is broadcast for display.
	 */
	public void logMsg(String msg) {
		// 显示消息
		final String tmsg = KMString.getShortTime() + msg;
		//
		Runnable fwl = new Runnable() {
			public void run() {
				writeLog(tmsg);
			}
		};
		new Thread(fwl).start();

		if (m_appcontext != null) {
			Intent intent = new Intent(ACTION_MESSAGE).putExtra("msg", tmsg);
			intent.setPackage(m_appcontext.getPackageName());
			m_appcontext.sendBroadcast(intent);
		}
	}

	/**
	 * Day of month as 1 to 31; "07" becomes 7.
	 */
	private int getDay() {
		SimpleDateFormat sDateFormat = new SimpleDateFormat("dd");
		Date td = new Date();
		String date = sDateFormat.format(td);
		int CDay = Integer.valueOf(date);
		return CDay;
	}

	/**
	 * On a day change the path becomes LOG_PATH/tag/DD.txt, so day 7 uses ".../log/<tag>/07.txt".
	 * If that file was last modified in a different yyyyMM than now, it is deleted, so each day
	 * file holds one month's entries only.
	 */
	private void writeLog(String msg) {
		int CDay = getDay();
		if (LastDay != CDay) {
			LastDay = CDay;
			LOG_FILE = LOG_PATH + "/" + m_Tag + String.format("/%02d.txt", CDay);

			File logDir = new File(LOG_PATH);
			if (!logDir.exists()) {
				logDir.mkdirs();
			}
			File logSubDir = new File(LOG_PATH + "/" + m_Tag);
			if (!logSubDir.exists()) {
				logSubDir.mkdirs();
			}

			File file = new File(LOG_FILE);
			if (file.exists()) {
				// 判断是否是同一个月，不是则删除旧文件
				SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyyMM");
				Date td = new Date();
				int CYearMonth = Integer.valueOf(sDateFormat.format(td));
				// 获取所需要的文件的最后的改动时间
				long lastT = file.lastModified();

				int FYearMonth = Integer.valueOf(sDateFormat.format(lastT));
				if (CYearMonth != FYearMonth) {
					file.delete();
				}
			}

		}
		// The file is created when missing and then appended with a CRLF line end; every I/O error
		// is swallowed, so logging never throws to the caller.
		final File file = new File(LOG_FILE);
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
			}
		}
		BufferedWriter out = null;

		try {
			FileWriter fstream = new FileWriter(LOG_FILE, true);
			String tt = msg + "\r\n";
			out = new BufferedWriter(fstream);
			out.append(tt);
		} catch (Exception e) { // 捕捉异常
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}

	// 合理的LOG记录
	public static void logE(String msg) {
		if (minstance == null) {
			minstance = new Clog();
		}
		minstance.dologE(msg);
	}

	/**
	 * Goes only to Logcat, gated by the logging flag; no file write or broadcast.
	 */
	public void dologE(String msg) {
		if (logging) {
			Log.e(m_Tag, msg);
		}
	}

	// ///////////////////////////////////////////////////////////
	public static void showException(Context context, String e) {
		showMessage(context, "意外", e);

	}

	public static void showMessage(Context context, String title, String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// The button only dismisses the dialog.
		builder.setTitle(title).setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.setMessage(msg).create().show();
	}

	/**
	 * 在屏幕底部居中显示的Toast
	 * 
	 * @param context
	 *            应用程序上下文环境
	 * @param msg
	 *            要显示的文本
	 */
	public static void toastMsg(Context context, String msg) {
		Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		toast.show();
	}

	// ////////////////////////对应控件的初始化

	// 最多显示 keepLine 行,否则只显示最后的几行
	private static void AddMsgLine(String ss) {
		// ////////
		minstance.m_msgView.append("\n");
		// Runs on the receiver's thread, because the view is changed directly.
		minstance.m_msgView.append(ss);

		// 超过最大数，则截取原有内容
		int n = minstance.m_msgView.getLineCount();
		// Past keepLine lines, the loop walks the text counting newlines until n - keepLine of
		// them are passed and keeps the text from that newline on. With 503 lines, it stops at the
		// third '\n' and drops the first three lines.
		if (n > keepLine) {
			CharSequence cs = minstance.m_msgView.getText();
			int nc = cs.length();

			int m = n - keepLine;
			int i = 0;
			while (i < nc) {
				if (cs.charAt(i) == '\n') {
					m--;
					if (m <= 0) {
						break;
					}
				}
				i++;
			}
			minstance.m_msgView.setText(cs.subSequence(i, nc));
		}

		if (minstance.m_scroll != null) {
			scroll2Bottom(minstance.m_scroll, minstance.m_msgView);
		}
	}

	// /////////
	public static void showDialog(Context context, String title, String msg) {
		// 对话框显示
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setPositiveButton("确定", null);
		builder.create().show();
	}

	public static void scroll2Bottom(final ScrollView scroll, final View inner) {
		// The Handler uses the calling thread's looper; posting defers the scroll until after
		// layout, so the measured heights include the new text.
		Handler handler = new Handler();
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (scroll == null || inner == null) {
					return;
				}
				// Content 1200 px tall in an 800 px ScrollView scrolls to 400; shorter content
				// clamps to 0.
				int offset = inner.getMeasuredHeight() - scroll.getMeasuredHeight();
				if (offset < 0) {
					offset = 0;
				}

				scroll.scrollTo(0, offset);
			}
		});
	}

}
