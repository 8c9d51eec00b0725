/*
 * Reports whether the default locale's language is Chinese, through a lazily created shared
 * instance.
 */
package com.ixvodor.wewinprinter_utils;

import java.util.Locale;

/**
 * 语言辅助类：判断当前系统语言
 */
public class ixvodorPrinterLanguageHelper {

	// 单例实例
	private static volatile ixvodorPrinterLanguageHelper instance = null;

	public ixvodorPrinterLanguageHelper() {}

	/**
	 * 获取类的实例
	 */
	public static ixvodorPrinterLanguageHelper getInstance(){
		// Double-checked locking on the volatile field, so at most one instance is created even
		// when threads race.
		if(instance == null){
			synchronized(ixvodorPrinterLanguageHelper.class){
				if(instance == null){
					instance = new ixvodorPrinterLanguageHelper();
				}
			}
		}
		return instance;
	}

	/**
	 * 当前系统语言是否为中文
	 */
	public boolean isChineseLanguage(){
		// Lower-casing with Locale.US avoids locale-specific case rules; the "zh" prefix matches
		// every Chinese region and script.
		return Locale.getDefault().getLanguage().toLowerCase(Locale.US).startsWith("zh");
	}
}
