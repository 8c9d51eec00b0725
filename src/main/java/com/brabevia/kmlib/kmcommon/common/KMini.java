/*
 * Stores strings, booleans, floats, ints and enums in a named SharedPreferences file. Every put
 * shares one Editor that is created on first use. Puts reach storage only when commit() runs, and
 * reads go straight to the preferences, so they do not see uncommitted puts. getInstance returns a
 * lazily created instance on a fixed file name, and the public constructor opens any other file.
 * Put methods return this so calls can be chained.
 */
package com.brabevia.kmlib.kmcommon.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 利用SharedPreferences实现轻量级数据配置
 *
 */
public class KMini {
	private static KMini m_instance;
	
	private final SharedPreferences m_ref;
	private SharedPreferences.Editor m_editor;
	
	public static KMini getInstance () {
		if (m_instance == null)
			m_instance = new KMini();
		
		return m_instance;
	}
	
	private KMini() {
		this("KMPrefConfig");
	}
	
	public KMini(String configName) {
		m_ref = KMApplication.getApplication().getSharedPreferences(configName, Context.MODE_PRIVATE);
	}

	public <T extends Enum<T>> KMini putEnum(String key, T en) {
		// A null enum stores a null string, which SharedPreferences treats as removing the key;
		// getString then falls back to the default value's text.
		return putStr(key, en == null ? null : en.toString());
	}
	
	public <T extends Enum<T>> T getEnum(T[] enums, String key, T defaultValue) {
		// The enum is stored by its toString() and matched back through KMEnum2.findEnum, with
		// defaultValue as the fallback.
		String value = getString(key, defaultValue == null ? null : defaultValue.toString());
		return KMEnum2.findEnum(enums, value, defaultValue);
	}

	public KMini putStr(String key, String value) {
		SharedPreferences.Editor editor = enteredit();
		editor.putString(key, value);
		return this;
	}
	public String getString(String key, String defval) {
		return m_ref.getString(key, defval);
	}

	public KMini putBool(String key, boolean value) {
		SharedPreferences.Editor editor = enteredit();
		editor.putBoolean(key, value);
		return this;
	}
	public boolean getBool(String key, boolean defval) {
		return m_ref.getBoolean(key, defval);
	}

	public KMini putFloat(String key, float value) {
		SharedPreferences.Editor editor = enteredit();
		editor.putFloat(key, value);
		return this;
	}
	public float getFloat(String key, float defval) {
		return m_ref.getFloat(key, defval);
	}
	
	public KMini putInt(String key, int value) {
		SharedPreferences.Editor editor = enteredit();
		editor.putInt(key, value);
		return this;
	}
	public int getInt(String key, int defval) {
		return m_ref.getInt(key, defval);
	}
	
	public SharedPreferences.Editor enteredit() {
		if (m_editor == null)
			m_editor = m_ref.edit();
		return m_editor;
	}

	public KMini commit() {
		if (m_editor != null) {
			// commit writes synchronously on the calling thread; clearing the field makes the next
			// put open a new editor.
			m_editor.commit();
			m_editor = null;
		}
		return this;
	}
}
