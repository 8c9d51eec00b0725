/*
 * Application subclass that stores the running instance in a static field, so static helpers can
 * reach a Context anywhere in the process. Those helpers look up PackageInfo, check from three
 * separate sources whether the build is debuggable, and keep a process-wide bitmask of flags. Flag
 * changes are made under the class lock and are reported through GlobalIntent with the bits that
 * were set or cleared.
 */
package com.prilania.common;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.Signature;
import android.text.TextUtils;

import com.prilania.R;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

public class KMApplication extends Application {
	public static final KMLog Log = KMLog.getLog("KMApplication");

	/**
	 * Carries the WhatGI_FlagsChanged broadcasts sent by setFlag and resetFlag.
	 */
	public static final ProcessIntent GlobalIntent = new ProcessIntent();
	
	public static final int WhatGI_FlagsChanged = 1;

	protected static Application sApp = null;
	
	/**
	 * KMApplication keeps only flags that are useful to all parts of the application 
	 */
	protected static volatile int sFlags = 0;
	
	public KMApplication() {
		super();
		
		// Set here in the constructor, before onCreate, so getApplication needs no reflection once
		// the Application exists.
		sApp = this;
	}
	
	@Override
	public void onCreate() {
		
		KMLog.initDefaultLogLevel();
		
		super.onCreate();
		
		Log.d("Application onCreate()");
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		
		Log.d("Application onLowMemory()");
	}
	
	@Override
	public void onTerminate() {
		
		Log.d("Application onTerminate()");
		
		super.onTerminate();
	}
	
	/**
	 * Returns the current Application, looked up through
	 * android.app.ActivityThread.currentApplication() if no instance was created yet.
	 */
	public static Application getApplication() {
		// Fallback for callers that run before this class is constructed. A found instance is
		// cached in sApp; on any failure the error is logged and null is returned.
		if (sApp == null) {
			try {
				Class<?> clazzActivityThread = Class.forName("android.app.ActivityThread");
				Method method = KMClass.getMethod(clazzActivityThread, "currentApplication", (Class[])null);
				if (method == null) {
					Log.e("Get method android.app.ActivityThread.currentApplication failed!");
				} else {
					sApp = (Application) method.invoke(null, (Object[])null);
				}
			} catch (ClassNotFoundException e) {
				Log.e("ClassNotFoundException: android.app.ActivityThread");
			} catch (Throwable e) {
				Log.e("", "KMApplication.getApplication() failed for %s", e.toString());
			}
		}
		return sApp;
	}
	
	public static Context getContext() {
		return getApplication();
	}
	
	public static PackageInfo getPackageInfo() {
		return getPackageInfo(getContext());
	}
	
	public static PackageInfo getPackageInfo(Context ctx) {
		return ctx == null ? null : getPackageInfo(ctx, ctx.getPackageName());
	}
	
	public static PackageInfo getPackageInfo(String packageName) {
		return getPackageInfo(null, packageName);
	}
	
	public static PackageInfo getPackageInfo(Context ctx, String packageName) {
		PackageInfo pinfo = null;
		// An empty package name or no reachable Context gives null, as does an unknown package
		// after it is logged.
		if (!TextUtils.isEmpty(packageName)) {
			if (ctx == null) {
				ctx = getContext();
				if (ctx == null) {
					return pinfo;
				}
			}
			PackageManager pm = ctx.getPackageManager();
			try {
				pinfo = pm.getPackageInfo(packageName, 0);
			} catch (NameNotFoundException e) {
				Log.e("", "KMApplication.getPackageInfo(%s) failed for NameNotFoundException", packageName);
			}
		}
		return pinfo;
	}
	
	//******************************************************************
	// ***** Global Variables ******
	// *****************************
	
	public static synchronized boolean hasFlag(int flag){
		// True only if every bit of flag is set: with sFlags 0b0100, hasFlag(0b0110) is false. A
		// flag of 0 is always true.
		return (sFlags & flag) == flag;
	}
	
	public static synchronized void setFlag(int flag){
		int oldFlags = sFlags;
		sFlags |= flag;
		// Broadcasts only on a real change and passes the newly set bits: sFlags 0b0101 with
		// setFlag(0b0011) becomes 0b0111 and reports 0b0010.
		if (oldFlags != sFlags) { 
			GlobalIntent.sendBroadcast(WhatGI_FlagsChanged, sFlags & ~oldFlags, 0);
		}
	}
	
	public static synchronized void resetFlag(int flag){
		int oldFlags = sFlags;
		sFlags &= ~flag;
		if (oldFlags != sFlags) { 
			// Passes the cleared bits as the third argument: sFlags 0b0111 with resetFlag(0b0110)
			// becomes 0b0001 and reports 0b0110.
			GlobalIntent.sendBroadcast(WhatGI_FlagsChanged, 0, ~sFlags & oldFlags);
		}
	}
	
	//******************************************************************
	//******************************************************************
	
	public static boolean isDebuggable() {
		if (sApp == null) {
			return false;
		}
		// Short-circuits, so the later checks run only while the earlier ones are false.
		return isAppInfoDebuggable() || isStringDebuggable() || isSignKeyDebuggable();
	}
	
	public static boolean isAppInfoDebuggable() {
		if (sApp != null) {
			try {
				int appFlags = sApp.getApplicationInfo().flags;
				if ((appFlags & ApplicationInfo.FLAG_DEBUGGABLE) != 0){
					return true;
				}
			} catch (Throwable e) {
			}
		}
		return false;
	}
	
	public static boolean isStringDebuggable() {
		if (sApp != null) {
			try {
				// The debuggable string resource is parsed by KMBoolean.valueOf; a missing
				// resource or any error gives false.
				String debuggable = sApp.getResources().getString(R.string.debuggable);
				return KMBoolean.valueOf(debuggable);
			} catch (Throwable e) {
			}
		}
		return false;
	}
	
	protected static final X500Principal DEBUG_DN = new X500Principal("CN=Android Debug,O=Android,C=US");
	public static boolean isSignKeyDebuggable() {
		if (sApp != null) {
			try {
				PackageInfo pinfo = sApp.getPackageManager().getPackageInfo(sApp.getPackageName(),
						PackageManager.GET_SIGNATURES);
				Signature[] signatures = pinfo.signatures;
				// One signing certificate with the debug subject is enough to return true; any
				// exception ends the check as false.
				for (int i = 0; i < signatures.length; i++) {
					CertificateFactory cf = CertificateFactory.getInstance("X.509");
					ByteArrayInputStream stream = new ByteArrayInputStream(signatures[i].toByteArray());
					X509Certificate cert = (X509Certificate) cf.generateCertificate(stream);
					boolean debuggable = cert.getSubjectX500Principal().equals(DEBUG_DN);
					if (debuggable) {
						return true;
					}
				}
			}
			catch (NameNotFoundException e) {
			}
			catch (CertificateException e) {
			} catch (Throwable e) {
			}
		}
		return false;
	}	
}
