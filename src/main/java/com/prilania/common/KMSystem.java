package com.prilania.common;

import android.os.Build;

/**
 * 系统工具 提供系统信息
 */
public class KMSystem {
	/**
	 * 获取系统版本号
	 * 
	 * @return
	 */
	public static int getSystemVersion() {
		// API level of the device the code runs on.
		return Build.VERSION.SDK_INT;
	}

}
