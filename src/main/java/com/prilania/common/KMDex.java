/*
 * Adds classes from extra dex files to the app's own class loader at run time by merging the dex
 * elements of a new DexClassLoader into the app PathClassLoader's element array through
 * reflection. inject records each path's outcome in mInjectFiles and consults it before trying
 * again. injectAsset first turns an asset into a file through KMAssets and then injects it, while
 * injectAssets and injectOffice apply that to groups of asset dex files.
 */
package com.prilania.common;

import android.content.Context;
import android.text.TextUtils;

import dalvik.system.DexClassLoader;
import dalvik.system.PathClassLoader;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public abstract class KMDex {
	public static final KMLog Log = KMLog.getLog("KMCommon");

	/**
	 * Maps a dex file path to whether its merge succeeded; every access is inside a block
	 * synchronized on KMDex.class.
	 */
	protected static final HashMap<String, Boolean> mInjectFiles = new HashMap<String, Boolean>();

	public static boolean inject(String dexFile) {
		return inject(dexFile, false);
	}

	public static boolean inject(String dexFile, boolean reload) {

		if (TextUtils.isEmpty(dexFile)) {
			return false;
		}

		synchronized (KMDex.class) {
			// A recorded success returns true at once; a recorded failure is retried only when
			// reload is true.
			if (mInjectFiles.containsKey(dexFile)) {
				boolean good = mInjectFiles.get(dexFile);
				if (good) {
					return true;
				} else if (!reload) {
					return false;
				}
			}
		}

		Context appContext = KMApplication.getContext();
		if (appContext == null) {
			return false;
		}

		boolean good = false;
		Class<?> clazzBaseDexClassLoader = null;
		try {
			// The class that declares pathList is looked up by name; if it is absent nothing is
			// recorded and false is returned.
			clazzBaseDexClassLoader = Class.forName("dalvik.system.BaseDexClassLoader");
		} catch (ClassNotFoundException e) {
			return false;
		}

		try {
			synchronized (KMDex.class) {
				// A class loader that is not a PathClassLoader throws here; the exception is
				// caught below and recorded as a failure.
				PathClassLoader pathClassLoader = (PathClassLoader) appContext.getClassLoader();
				DexClassLoader dexClassLoader = new DexClassLoader(dexFile, 
                                                                   appContext.getDir("dex", 0).getAbsolutePath(),
                                                                   null, 
                                                                   pathClassLoader);
                // 0. Get pathList of app
                Field field = KMClass.getField(clazzBaseDexClassLoader, "pathList");
                Object pathList = field.get(pathClassLoader);
                // 1. Get pathList of new dex
                Object pathListNew = field.get(dexClassLoader);
                // 2. Get dexElements of app and new dex
                field = KMClass.getField(pathList.getClass(), "dexElements");
                Object dexElements = field.get(pathList);
                Object newDexElements = field.get(pathListNew);
                // 3. Combine the dexElements
                Object dexNews = KMArrays.combine(dexElements, newDexElements);
                // When KMArrays.combine returns null nothing is written and the attempt counts as
                // failed.
                if (dexNews != null) {
			        // 4. Write to pathList
				    field.set(pathList, dexNews);
				    good = true;
                }
			}
		} catch (Throwable e) {
			Log.e("", "KMDex.inject(%s) failed for %s", dexFile, e.toString());
		}

		synchronized (KMDex.class) {
			// Failures are recorded too, so later calls without reload return false without
			// another attempt.
			mInjectFiles.put(dexFile, good);
		}

		return good;
	}

	public static int injectAssets() {
		int nInjectOK = 0;
		// Returns the number of merged files; the log line is written only when at least one dex
		// asset is found.
		ArrayList<String> array = KMAssets.getFiles("*.dex");
		if (array != null && array.size() > 0) {
			Iterator<String> iter = array.iterator();
			while (iter.hasNext()) {
				String assetName = iter.next();
				if (injectAsset(assetName)) {
					nInjectOK++;
				}
			}
			Log.i("", "KMDex.injectAssets() for %d assets dex file(s)", nInjectOK);
		}
		return nInjectOK;
	}

	public static boolean injectAsset(String assetName) {
		boolean good = false;
		if (!TextUtils.isEmpty(assetName)) {
			// An asset that yields no file path gives false without calling inject.
			String fullName = KMAssets.getClonedFile(assetName);
			if (!TextUtils.isEmpty(fullName)) {
				good = inject(fullName);
			}
		}
		return good;
	}

	/**
	 * Bit flags that can be combined; Office_All is 1 | 2 | 4 = 7.
	 */
	public final static int Office_Excel = 1;
	public final static int Office_Word = 2;
	public final static int Office_PPT = 4;
	public final static int Office_All = Office_Excel | Office_Word | Office_PPT;

	public static boolean injectExcel() {
		return injectOffice(Office_Excel);
	}

	public static boolean injectWord() {
		return injectOffice(Office_Word);
	}

	public static boolean injectPPT() {
		return injectOffice(Office_PPT);
	}

	public static boolean injectOfficeAll() {
		return injectOffice(Office_All);
	}

	public static boolean injectOffice(int what) {
		boolean good = true;
		// The two shared modules are injected first and their results are ignored, so the return
		// value reflects only the selected modules; for what = 5 Excel is injected, Word is
		// skipped, and PPT runs only if Excel succeeded.
		KMDex.injectAsset("poi.common.dex");
		KMDex.injectAsset("poi.mscommon.dex");
		// Stops at the first module that fails to inject
		if ((what & Office_Excel) != 0) {
			good = KMDex.injectAsset("poi.msexcel.dex");
		}
		if (good && (what & Office_Word) != 0) {
			good = KMDex.injectAsset("poi.msword.dex");
		}
		if (good && (what & Office_PPT) != 0) {
			good = KMDex.injectAsset("poi.msppt.dex");
		}
		return good;
	}
}
