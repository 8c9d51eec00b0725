/*
 * Loads extra dex or jar files into the app's own class loader at run time. Through reflection it
 * merges the new file's dex elements with the elements stored in the loader's internal path list,
 * so classes in the file can be found like the app's own classes. mInjectFiles records each
 * attempted path with its result, so a repeat call returns at once and a failed path is retried
 * only with force. The asset helpers copy bundled dex assets out to files through KMAssets before
 * injecting them, and the office helpers inject a shared pair of files plus the per-format files
 * chosen by bit flags.
 */
package com.brabevia.kmlib.kmcommon.common;

import android.content.Context;
import android.text.TextUtils;

import dalvik.system.DexClassLoader;
import dalvik.system.PathClassLoader;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

@SuppressWarnings("unused")
public abstract class KMDex
{
	public final static KMLog Log = KMLog.getLog("KMCommon");

	/**
	 * Maps each attempted path to its last result; it is read and written only while holding the
	 * KMDex.class lock.
	 */
	protected static final HashMap<String, Boolean> mInjectFiles = new HashMap<String, Boolean>();

	public static boolean inject(String jarFilePath)
	{
		return inject(jarFilePath, false);
	}

	public static boolean inject(String jarFilePath, boolean force)
	{
		if (TextUtils.isEmpty(jarFilePath)) {
			return false;
		}
		synchronized (KMDex.class) {
			// A path that succeeded before returns true at once; one that failed returns false
			// unless force is set.
			if (mInjectFiles.containsKey(jarFilePath)) {
				if (mInjectFiles.get(jarFilePath)) {
					return true;
				} else if (!force) {
					return false;
				}
			}
		}
		Context context = KMApplication.getContext();
		if (context == null) {
			return false;
		}
		Class<?> clazzBaseDexClassLoader;
		try {
			clazzBaseDexClassLoader = Class.forName("dalvik.system.BaseDexClassLoader");
		} catch (ClassNotFoundException e) {
			return false;
		}
		boolean injected = false;
		try {
			synchronized (KMDex.class) {
				PathClassLoader loader = (PathClassLoader) context.getClassLoader();
				// Optimized output goes to the app-private "dex" directory, and the app's loader
				// is the parent.
				DexClassLoader dexLoader = new DexClassLoader(jarFilePath, 
					context.getDir("dex", 0).getAbsolutePath(), null, loader);
				// pathList is declared on BaseDexClassLoader and dexElements on its path-list
				// object; getField makes both readable even though they are private.
				Field fieldPathList = KMClass.getField(clazzBaseDexClassLoader, "pathList");
				Object pathList = fieldPathList.get(loader);
				Object dexPathList = fieldPathList.get(dexLoader);
				Field fieldDexElements = KMClass.getField(pathList.getClass(), "dexElements");
				Object dexElements = fieldDexElements.get(pathList);
				Object dexDexElements = fieldDexElements.get(dexPathList);
				// The app's current elements are passed to KMArrays.combine first and the new
				// file's elements second; a null result leaves the loader untouched.
				Object combine = KMArrays.combine(dexElements, dexDexElements);
				if (combine != null) {
					fieldDexElements.set(pathList, combine);
					injected = true;
				}
			}
		}
		catch (Throwable e)
		{
			// Any reflection failure, such as a missing field, is logged and recorded as false for
			// this path.
			Log.e("", "KMDex.inject(%s) failed for %s", jarFilePath, e.toString());
		}
		synchronized (KMDex.class) {
			mInjectFiles.put(jarFilePath, injected);
		}
		return injected;
	}

    public static int injectAssets()
    {
        int count = 0;
        // Every asset matching "*.dex" is tried, and the count covers only the ones that were
        // injected.
        ArrayList<String> assets = KMAssets.getFiles("*.dex");
        if (assets != null && assets.size() > 0)
        {
            for (String asset : assets)
            {
                if (injectAsset(asset))
                {
                    count++;
                }
            }
            Log.i("", "KMDex.injectAssets() for %d assets dex file(s)", count);
        }
        return count;
    }

    public static boolean injectAsset(String fileName)
    {
        boolean injected = false;
        if (!TextUtils.isEmpty(fileName))
        {
            String outFile = KMAssets.getClonedFile(fileName);
            if (!TextUtils.isEmpty(outFile))
            {
                injected = inject(outFile);
            }
        }
        return injected;
    }

	/**
	 * Bit flags that can be combined; Office_All is 1 | 2 | 4 = 7.
	 */
	public final static int Office_Excel = 0x0001;
	public final static int Office_Word  = 0x0002;
	public final static int Office_PPT   = 0x0004;
	public final static int Office_All   = 0x0007;

	public static boolean injectExcel()
	{
		return injectOffice(Office_Excel);
	}

	public static boolean injectWord()
	{
		return injectOffice(Office_Word);
	}

	public static boolean injectPPT()
	{
		return injectOffice(Office_PPT);
	}

	public static boolean injectOfficeAll()
	{
		return injectOffice(Office_All);
	}

	/**
	 * The two shared files are injected with their results ignored, then each requested kind in
	 * turn, stopping at the first failure; kinds 3 injects the Excel and Word files and skips
	 * PowerPoint.
	 */
	public static boolean injectOffice(int kinds)
	{
		injectAsset("poi.common.dex");
		injectAsset("poi.mscommon.dex");
		if ((kinds & Office_Excel) != 0) {
			if (!injectAsset("poi.msexcel.dex")) {
				return false;
			}
		}
		if ((kinds & Office_Word) != 0) {
			if (!injectAsset("poi.msword.dex")) {
				return false;
			}
		}
		if ((kinds & Office_PPT) != 0) {
			if (!injectAsset("poi.msppt.dex")) {
				return false;
			}
		}
		return true;
	}
}
