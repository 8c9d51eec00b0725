/*
 * Wraps a private SharedPreferences file, with a lazily created shared instance for the
 * "KMPrefConfig" file. Writes go through one Editor that is opened on first use and kept in
 * m_editor until commit writes it synchronously and drops it. Reads go straight to the
 * preferences, so values put but not yet committed are not seen by getString or getBool.
 */
package com.prilania.common;

import android.content.Context;
import android.content.SharedPreferences;

public class KMini {
	protected final SharedPreferences m_ref;
	protected SharedPreferences.Editor m_editor;
	protected static KMini m_instance = null;

	private KMini() {
		this(KMPrefConfig);
	}

	// Constructor by the SharedPreferences data
	public KMini(String preferenceName) {
		m_ref = KMApplication.getApplication().getSharedPreferences(
				preferenceName, Context.MODE_PRIVATE);
	}

	public final static String KMPrefConfig = "KMPrefConfig";

	public static KMini getInstance() {
		if (m_instance == null) {
			m_instance = new KMini();
		}

		return m_instance;
	}

	// Save enum data to the SharedPreference
	public <T extends Enum<T>> KMini putEnum(String key, T value) {
		// A null value stores null, which the SharedPreferences editor treats as removing the key.
		putStr(key, value == null ? null : value.toString());
		return this;
	}

	// Fetch enum data from the SharedPreference
	public <T extends Enum<T>> T getEnum(T[] enums, String key, T defaultValue) {
		// The stored text, or the default's text when the key is absent, is handed with enums and
		// defaultValue to KMEnum2.parseEnum.
		return KMEnum2.parseEnum(enums, getString(key,
				defaultValue == null ? null : defaultValue.toString()),
				defaultValue);
	}

	public String getString(String key, String defValue) {
		return m_ref.getString(key, defValue);
	}
	
	public boolean getBool(String key, boolean defValue) {
		return m_ref.getBoolean(key, defValue);
	}

	// Open the SharedPreference for editing
	public SharedPreferences.Editor enteredit() {
		if (m_editor == null) {
			m_editor = m_ref.edit();
		}

		return m_editor;
	}

	public KMini putStr(String key, String value) {
		enteredit().putString(key, value);
		return this;
	}

	public KMini putbool(String key, boolean value) {
		enteredit().putBoolean(key, value);
		return this;
	}

	// Commit the changed data to the sharedpreference
	public KMini commit() {
		if (m_editor != null) {
			m_editor.commit();
			// Dropping the editor makes the next put open a fresh one.
			m_editor = null;
		}
		return this;
	}
}
