/*
 * Static helpers for reading field values and calling methods through reflection, plus helpers
 * that report the caller's source position. getField and getMethod search the given class and then
 * each superclass, making the member they find accessible. The typed getField overloads take the
 * class from the object when none is given and return a supplied default on any failure.
 * invokeMethod logs reflective failures and returns null. The position helpers read element 1 of a
 * fresh stack trace, which is the method that called them.
 */
package com.prilania.common;

import android.text.TextUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public abstract class KMClass {
	public static final KMLog Log = KMLog.getLog("KMClass");
	/****************************************************************
	 * getSimpleName
	 ****************************************************************/
	public static String getSimpleName(String name) {
		// When KMFile.getExtName yields a non-empty extension, the result is that extension
		// without its first character; otherwise the input comes back unchanged, including null or
		// empty.
		if (!TextUtils.isEmpty(name)) {
			String ext = KMFile.getExtName(name);
			if (!TextUtils.isEmpty(ext)) {
				name = ext.substring(1);
			}
		}
		return name;
	}

	public static String getSimpleName(Class<?> clazz) {
		// A null class gives null; otherwise the simple class name goes through the same extension
		// rule.
		return clazz == null ? null : getSimpleName(clazz.getSimpleName());
	}
	/****************************************************************
	 * Field
	 ****************************************************************/
	public static Field getField(Class<?> clazz, String fieldName) {
		// Ends the superclass walk: Object's superclass is null, so an absent field makes the
		// recursion return null.
		if (clazz == null) {
			return null;
		}
		try {
			Field field = clazz.getDeclaredField(fieldName);
			if (field != null) {
				// setAccessible lets private and protected fields be read by the callers below.
				field.setAccessible(true);
				return field;
			}
		} catch (NoSuchFieldException ex) {
		} catch (Exception ex) {
		}
		// Any failure in this class, not only a missing field, moves the search one level up.
		return getField(clazz.getSuperclass(), fieldName);
	}

	/**
	 * The two- and three-argument overloads of each getter pass null for the class and use 0,
	 * false, 0f or null as the default.
	 */
	public static int getFieldInt(Object object, String fieldName) {
		return getFieldInt(null, object, fieldName, 0);
	}

	public static int getFieldInt(Object object, String fieldName, int defaultValue) {
		return getFieldInt(null, object, fieldName, defaultValue);
	}

	public static int getFieldInt(Class<?> clazz, Object object, String fieldName) {
		return getFieldInt(clazz, object, fieldName, 0);
	}

	public static int getFieldInt(Class<?> clazz, Object object, String fieldName, int defaultValue) {
		// An explicit class with a null object reads a static field, e.g. getFieldInt(Foo.class,
		// null, "COUNT").
		if (object != null && clazz == null) {
			clazz = object.getClass();
		}
		if (clazz != null) {
			Field field = getField(clazz, fieldName);
			if (field != null) {
				try {
					// Field.getInt widens byte, short and char fields; a long field, a wrong owner
					// or an instance field with a null object throws, and the default is kept.
					defaultValue = field.getInt(object);
				} catch (Throwable e) {
				}
			}
		}
		return defaultValue;
	}

	public static boolean getFieldBoolean(Object object, String fieldName) {
		return getFieldBoolean(null, object, fieldName, false);
	}

	public static boolean getFieldBoolean(Object object, String fieldName, boolean defaultValue) {
		return getFieldBoolean(null, object, fieldName, defaultValue);
	}

	public static boolean getFieldBoolean(Class<?> clazz, Object object, String fieldName) {
		return getFieldBoolean(clazz, object, fieldName, false);
	}

	public static boolean getFieldBoolean(Class<?> clazz, Object object, String fieldName, boolean defaultValue) {
		if (object != null && clazz == null) {
			clazz = object.getClass();
		}
		if (clazz != null) {
			Field field = getField(clazz, fieldName);
			if (field != null) {
				try {
					// Only a boolean field can be read this way; any other type leaves the
					// default.
					defaultValue = field.getBoolean(object);
				} catch (Throwable e) {
				}
			}
		}
		return defaultValue;
	}

	public static float getFieldFloat(Object object, String fieldName) {
		return getFieldFloat(null, object, fieldName, 0f);
	}

	public static float getFieldFloat(Object object, String fieldName, float defaultValue) {
		return getFieldFloat(null, object, fieldName, defaultValue);
	}

	public static float getFieldFloat(Class<?> clazz, Object object, String fieldName) {
		return getFieldFloat(clazz, object, fieldName, 0f);
	}

	public static float getFieldFloat(Class<?> clazz, Object object, String fieldName, float defaultValue) {
		if (object != null && clazz == null) {
			clazz = object.getClass();
		}
		if (clazz != null) {
			Field field = getField(clazz, fieldName);
			if (field != null) {
				try {
					// Field.getFloat also widens int and long fields, so an int 3 reads as 3.0f.
					defaultValue = field.getFloat(object);
				} catch (Throwable e) {
				}
			}
		}
		return defaultValue;
	}

	public static Object getFieldObject(Object object, String fieldName) {
		return getFieldObject(null, object, fieldName, null);
	}

	public static Object getFieldObject(Object object, String fieldName, Object defaultValue) {
		return getFieldObject(null, object, fieldName, defaultValue);
	}

	public static Object getFieldObject(Class<?> clazz, Object object, String fieldName) {
		return getFieldObject(clazz, object, fieldName, null);
	}

	public static Object getFieldObject(Class<?> clazz, Object object, String fieldName, Object defaultValue) {
		if (object != null && clazz == null) {
			clazz = object.getClass();
		}
		if (clazz != null) {
			Field field = getField(clazz, fieldName);
			if (field != null) {
				try {
					// Primitive fields come back boxed, e.g. an int field as Integer.
					defaultValue = field.get(object);
				} catch (Throwable e) {
				}
			}
		}
		return defaultValue;
	}

	/****************************************************************
	 * Method
	 ****************************************************************/
	public static Method getMethod(Class<?> clazz, String methodName, @SuppressWarnings("rawtypes") Class... paramTypes) {
		// Parameter types must match the declaration exactly; an int parameter needs int.class,
		// not Integer.class.
		if (clazz == null) {
			return null;
		}
		try {
			Method method = clazz.getDeclaredMethod(methodName, paramTypes);
			if (method != null) {
				method.setAccessible(true);
				return method;
			}
		} catch (NoSuchMethodException ex) {
		} catch (Exception ex) {
		}
		// As in getField, any failure moves the search to the superclass, ending with null after
		// Object.
		return getMethod(clazz.getSuperclass(), methodName, paramTypes);
	}

	/**
	 * A null result means a null method, a failed call or a method returning void or null.
	 * Exceptions other than the three caught below, such as a NullPointerException for an instance
	 * method called with a null obj, reach the caller.
	 */
	public static Object invokeMethod(Method method, Object obj, Object... args) {
		Object result = null;
		if (method != null) {
			try {
				result = method.invoke(obj, args);
			} catch (IllegalArgumentException e) {
				// An InvocationTargetException wraps whatever the invoked method itself threw.
				Log.e("", "KMClass.invokeMethod(%s, %s, ..) failed for IllegalArgumentException %s", method.getName(), obj, e.toString());
			} catch (IllegalAccessException e) {
				Log.e("", "KMClass.invokeMethod(%s, %s, ..) failed for IllegalAccessException %s", method.getName(), obj, e.toString());
			} catch (InvocationTargetException e) {
				Log.e("", "KMClass.invokeMethod(%s, %s, ..) failed for InvocationTargetException %s", method.getName(), obj, e.toString());
			}
		}
		return result;
	}

	public static String getFileLineMethod() {
		// Index 0 is this method and index 1 its caller, giving e.g. "[Foo.java | 42 | bar]".
		StackTraceElement traceElement = ((new Exception()).getStackTrace())[1];
		StringBuffer toStringBuffer = new StringBuffer("[").append(traceElement.getFileName()).append(" | ")
				.append(traceElement.getLineNumber()).append(" | ").append(traceElement.getMethodName()).append("]");
		return toStringBuffer.toString();
	}

	public static String getClassLineMethod() {
		// Same as getFileLineMethod but with the fully qualified class name in place of the file
		// name.
		StackTraceElement traceElement = ((new Exception()).getStackTrace())[1];
		StringBuffer toStringBuffer = new StringBuffer("[").append(traceElement.getClassName()).append(" | ")
				.append(traceElement.getLineNumber()).append(" | ").append(traceElement.getMethodName()).append("]");
		return toStringBuffer.toString();
	}
	
	public static String clazz() {
		StackTraceElement traceElement = ((new Exception()).getStackTrace())[1];
		return traceElement.getClassName();
	}
	public static String clazzName() {
		StackTraceElement traceElement = ((new Exception()).getStackTrace())[1];
		String clsName = traceElement.getClassName();
		// "com.a.B" gives "B"; a name without dots has lastIndexOf -1, so the whole name is
		// returned.
		return clsName.substring(clsName.lastIndexOf(".") + 1);
	}
	public static String file() {
		StackTraceElement traceElement = ((new Exception()).getStackTrace())[1];
		return traceElement.getFileName();
	}
	public static String func() {
		StackTraceElement traceElement = ((new Exception()).getStackTrace())[1];
		return traceElement.getMethodName();
	}
	public static int line() {
		StackTraceElement traceElement = ((new Exception()).getStackTrace())[1];
		// A negative value means the line number is not available in the stack trace.
		return traceElement.getLineNumber();
	}
}
