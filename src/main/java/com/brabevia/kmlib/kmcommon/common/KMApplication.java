/*
 * Keeps a static reference to the running application, applies a language from the default shared
 * preferences over the system locale, and offers static helpers for package info, a process-wide
 * bit-flag set and debug-build checks. The constructor stores the instance in sApp, which
 * getApplication, getContext and the debuggable checks read. getApplication uses reflection when
 * sApp is still null. onCreate picks the locale once, and onConfigurationChanged writes it back on
 * each configuration change. Flag changes are announced through GlobalIntent with the bits that
 * were set or cleared.
 */
package com.brabevia.kmlib.kmcommon.common;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.brabevia.kmlib.R;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Locale;

import javax.security.auth.x500.X500Principal;

public class KMApplication extends Application {
  public final static KMLog Log = KMLog.getLog("KMApplication");

  /**
   * Runs when the framework creates the application, before onCreate, so the static helpers can
   * reach the instance from the start.
   */
  public KMApplication() {
    sApp = this;
  }

  @Override
  public void onCreate() {
    KMLog.initDefaultLogLevel();
    super.onCreate();

    Log.d("Application onCreate()");

    // 读取设置的语言
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
    Configuration config = getBaseContext().getResources().getConfiguration();
    // The preference key comes from a string resource. With no stored value the default is "en",
    // so a device in another language is switched to English. An empty stored value turns the
    // override off.
    String lang = preferences.getString(getString(R.string.pref_locale), "en");
    String systemLang = getSystemLocale(config).getLanguage();
    // Only language codes are compared. For example, preference "zh" on an "en" system sets locale
    // to zh, while "en" on an "en" system leaves locale null, so onConfigurationChanged then does
    // nothing.
    if (!"".equals(lang) && !systemLang.equals(lang)) {
      locale = new Locale(lang);
      Locale.setDefault(locale);
      setSystemLocale(config, locale);
      updateConfiguration(config);
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // newConfig carries the system's locale, so the chosen one is written into it and into the
    // base resources again on every change.
    if (locale != null) {
      setSystemLocale(newConfig, locale);
      Locale.setDefault(locale);
      updateConfiguration(newConfig);
    }
  }
  protected static Application sApp = null;
  /**
   * Returns the cached instance. Otherwise it looks up ActivityThread.currentApplication through
   * KMClass.getMethod, invokes it and caches the result. Each failure is logged and leaves the
   * result null.
   */
  public static Application getApplication() {
    if (sApp == null) {
      try {
        // 通过反射从ActivityThread获取当前应用
        Class<?> clazzActivityThread = Class.forName("android.app.ActivityThread");
        Method method = KMClass.getMethod(clazzActivityThread, "currentApplication", (Class<?>[])null);
        if (method == null)
          Log.e("Get method android.app.ActivityThread.currentApplication failed!");
        else
          sApp = (Application) method.invoke(null, (Object[]) null);
      } catch (ClassNotFoundException e) {
        Log.e("ClassNotFoundException: android.app.ActivityThread");
      } catch (Throwable t) {
        Log.e("", "KMApplication.getApplication() failed for %s", t.toString());
      }
    }
    return sApp;
  }
  public static Context getContext() { return getApplication(); }
  public static PackageInfo getPackageInfo() {
    return getPackageInfo(getContext());
  }
  public static PackageInfo getPackageInfo(Context context) {
    return context == null ? null : getPackageInfo(context, context.getPackageName());
  }
  public static PackageInfo getPackageInfo(String packageName) {
    return getPackageInfo(null, packageName);
  }
  /**
   * Every getPackageInfo overload ends here. A null context falls back to getContext(). An empty
   * package name, no context at all, or an unknown package gives null. Flags 0 requests no
   * optional fields such as signatures.
   */
  public static PackageInfo getPackageInfo(Context context, String packageName) {
    PackageInfo pi = null;
    if (!TextUtils.isEmpty(packageName)) {
      if (context == null) {
        context = getContext();
        if (context == null) return pi;
      }
      PackageManager pm = context.getPackageManager();
      try {
        pi = pm.getPackageInfo(packageName, 0);
      } catch (PackageManager.NameNotFoundException nnfe) {
        Log.e("", "KMApplication.getPackageInfo(%s) failed for NameNotFoundException", packageName);
      }
    }
    return pi;
  }

  ////////////////////////////////////////////////////////////////////////////////////////////
  public final static ProcessIntent GlobalIntent = new ProcessIntent();

  public final static int WhatGI_FlagsChanged  = 1;

  ////////////////////////////////////////////////////////////////////////////////////////////
  protected volatile static int sFlags = 0x00000000;

  /**
   * True only when every bit of flag is set: with sFlags 0b101, flag 0b001 gives true and 0b011
   * gives false. A flag of 0 always gives true.
   */
  synchronized public static boolean hasFlag(int flag) {
    return (sFlags & flag) == flag;
  }

  /**
   * Broadcasts only when a bit is newly set, and arg1 holds just those bits. Example: sFlags
   * 0b0101 with setFlag(0b0110) becomes 0b0111 and sends arg1 0b0010, arg2 0.
   */
  synchronized public static void setFlag(int flag) {
    int oldFlags = sFlags;
    sFlags |= flag;
    if (oldFlags != sFlags) GlobalIntent.sendBroadcast(WhatGI_FlagsChanged, sFlags & ~oldFlags, 0);
  }

  synchronized public static void resetFlag(int flag) {
    int oldFlags = sFlags;
    sFlags &= ~flag;
    // arg2 holds only the bits actually cleared: 0b0111 with resetFlag(0b0011) becomes 0b0100 and
    // sends arg2 0b0011. Clearing bits that are already clear sends nothing.
    if (oldFlags != sFlags) GlobalIntent.sendBroadcast(WhatGI_FlagsChanged, 0, ~sFlags & oldFlags);
  }

  ////////////////////////////////////////////////////////////////////////////////////////////
  protected final static X500Principal DEBUG_DN = new X500Principal("CN=Android Debug,O=Android,C=US");

  /**
   * The three checks run in order and stop at the first true one. sApp is read directly instead of
   * through getApplication, so the result is false while sApp is null.
   */
  public static boolean isDebuggable() {
    boolean yes = false;
    if (sApp != null)
      yes = isAppInfoDebuggable() || isStringDebuggable() || isSignKeyDebuggable();
    return yes;
  }

  public static boolean isAppInfoDebuggable() {
    boolean yes = false;
    if (sApp != null) {
      try {
        ApplicationInfo appInfo = sApp.getApplicationInfo();
        yes = (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
      } catch (Throwable t) { }
    }
    return yes;
  }

  public static boolean isStringDebuggable() {
    boolean yes = false;
    if (sApp != null) {
      try {
        String s = sApp.getResources().getString(R.string.debuggable);
        yes = KMBoolean.valueOf(s);
      } catch (Throwable t) { }
    }
    return yes;
  }

  /**
   * Parses each signature as an X.509 certificate, and the first whose subject equals DEBUG_DN
   * gives true. Any exception ends as false.
   */
  public static boolean isSignKeyDebuggable() {
    boolean yes = false;
    if (sApp != null) {
      try {
        PackageInfo pinfo = sApp.getPackageManager()
                          .getPackageInfo(sApp.getPackageName(),
                                          PackageManager.GET_SIGNATURES);
        Signature signatures[] = pinfo.signatures;
        for (int i = 0; i < signatures.length; i++) {
          CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
          ByteArrayInputStream stream = new ByteArrayInputStream(signatures[i].toByteArray());
          X509Certificate cert = (X509Certificate) certFactory.generateCertificate(stream);
          if (cert.getSubjectX500Principal().equals(DEBUG_DN)) {
            yes = true;
            break;
          }
        }
      } catch (PackageManager.NameNotFoundException | CertificateException e) {
      } catch (Throwable t) { }
    }
    return yes;
  }

  /**
   * Set only by onCreate. It stays null when the stored language is empty or matches the system.
   */
  @SuppressWarnings("deprecation")
  private Locale locale = null;

  @SuppressWarnings("deprecation")
  private static Locale getSystemLocale(Configuration config) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      // From API 24 a configuration holds a locale list, and its first entry is the primary
      // locale.
      return config.getLocales().get(0);
    } else {
      return config.locale;
    }
  }
  @SuppressWarnings("deprecation")
  private static void setSystemLocale(Configuration config, Locale locale) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      config.setLocale(locale);
    } else {
      config.locale = locale;
    }
  }
  @SuppressWarnings("deprecation")
  private void updateConfiguration(Configuration config) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
    }else{
      getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
    }
  }

  /**
   * Returns "" when no application is found, otherwise the label text, or null if reading the
   * label throws. If only the String cast below throws, the toString() result from the first
   * assignment is returned.
   */
  public static String getAppName(){
    if (getApplication() == null){
      return "";
    }
    PackageManager packageManager = sApp.getPackageManager();
    String label = null;
    try {
      //获取到应用信息
      ApplicationInfo info = sApp.getApplicationInfo();
      label = packageManager.getApplicationLabel(info).toString();
      //另一种写法
      label  = (String) packageManager.getApplicationLabel(info);
    } catch (Exception e) {
      e.printStackTrace();
      Log.d("GsonUtils", "Exception=" + e.toString());
    }
    return label;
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
}
