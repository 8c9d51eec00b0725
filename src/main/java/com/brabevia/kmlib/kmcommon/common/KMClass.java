/*
 * Static reflection and call-site helpers. getField and getMethod look in a class, then recurse
 * into its superclasses, and return the first declared match made accessible, or null once the
 * chain runs out. The typed getField* accessors build on getField: they take the class from obj
 * when none is given and return the caller's default on any failure. The stack-trace helpers read
 * the frame of whoever called them.
 */
package com.brabevia.kmlib.kmcommon.common;

import android.text.TextUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

@SuppressWarnings("unused")
public abstract class KMClass
{
	public final static KMLog Log = KMLog.getLog("KMClass");

	/**
	 * A null or empty name, or one for which KMFile.getExtName reports no extension, is returned
	 * unchanged; otherwise the extension text minus its first character replaces the whole name.
	 */
	public static String getSimpleName(String name)
	{
		if (!TextUtils.isEmpty(name))
		{
			String ext = KMFile.getExtName(name);
			if (!TextUtils.isEmpty(ext))
			{
				name = ext.substring(1);
			}
		}
		return name;
	}

	public static String getSimpleName(Class<?> clazz)
	{
		if (clazz == null)
		{
			return null;
		}
		return getSimpleName(clazz.getSimpleName());
	}

	/**
	 * On a miss, or on any exception including a null fieldName, the search repeats on the
	 * superclass. It ends at the null check once getSuperclass returns null. Because
	 * getDeclaredField is used, private fields of superclasses are found, and a subclass field
	 * hides one of the same name higher up.
	 */
	public static Field getField(Class<?> clazz, String fieldName)
	{
		Field field = null;
		try {
			if (clazz == null) {
				return null;
			}
			field = clazz.getDeclaredField(fieldName);
			if (field != null) {
				field.setAccessible(true);
				return field;
			}
		} catch (NoSuchFieldException e) {
			// not declared here, look in the superclass
		} catch (Exception e) {
			// not accessible here, look in the superclass
		}
		field = getField(clazz.getSuperclass(), fieldName);
		return field;
	}

	public static int getFieldInt(Object obj, String fieldName)
	{
		return getFieldInt(null, obj, fieldName, 0);
	}

	public static int getFieldInt(Object obj, String fieldName, int defValue)
	{
		return getFieldInt(null, obj, fieldName, defValue);
	}

	public static int getFieldInt(Class<?> clazz, Object obj, String fieldName)
	{
		return getFieldInt(clazz, obj, fieldName, 0);
	}

	/**
	 * A given clazz is used even when obj is of a subclass; obj may be null for a static field,
	 * but a null obj with a null clazz returns defValue at once. Any read failure, such as a
	 * non-int field or an instance field read with null obj, also leaves defValue; getInt widens
	 * byte, short and char fields.
	 */
	public static int getFieldInt(Class<?> clazz, Object obj, String fieldName, int defValue)
	{
		int intValue = defValue;
		if (obj != null && clazz == null)
		{
			clazz = obj.getClass();
		}
		if (clazz != null)
		{
			Field field = getField(clazz, fieldName);
			if (field != null)
			{
				try
				{
					intValue = field.getInt(obj);
				}
				catch (Throwable e)
				{
				}
			}
		}
		return intValue;
	}

	public static boolean getFieldBoolean(Object obj, String fieldName)
	{
		return getFieldBoolean(null, obj, fieldName, false);
	}

	public static boolean getFieldBoolean(Object obj, String fieldName, boolean defValue)
	{
		return getFieldBoolean(null, obj, fieldName, defValue);
	}

	public static boolean getFieldBoolean(Class<?> clazz, Object obj, String fieldName)
	{
		return getFieldBoolean(clazz, obj, fieldName, false);
	}

	/**
	 * Same lookup and fallback as getFieldInt, but only a boolean field can be read; any other
	 * type falls back to defValue.
	 */
	public static boolean getFieldBoolean(Class<?> clazz, Object obj, String fieldName, boolean defValue)
	{
		boolean value = defValue;
		if (obj != null && clazz == null)
		{
			clazz = obj.getClass();
		}
		if (clazz != null)
		{
			Field field = getField(clazz, fieldName);
			if (field != null)
			{
				try
				{
					value = field.getBoolean(obj);
				}
				catch (Throwable e)
				{
				}
			}
		}
		return value;
	}

	public static float getFieldFloat(Object obj, String fieldName)
	{
		return getFieldFloat(null, obj, fieldName, 0.0f);
	}

	public static float getFieldFloat(Object obj, String fieldName, float defValue)
	{
		return getFieldFloat(null, obj, fieldName, defValue);
	}

	public static float getFieldFloat(Class<?> clazz, Object obj, String fieldName)
	{
		return getFieldFloat(clazz, obj, fieldName, 0.0f);
	}

	/**
	 * Same lookup and fallback as getFieldInt; getFloat also widens integer fields, so an int
	 * field holding 3 returns 3.0f.
	 */
	public static float getFieldFloat(Class<?> clazz, Object obj, String fieldName, float defValue)
	{
		float floatValue = defValue;
		if (obj != null && clazz == null)
		{
			clazz = obj.getClass();
		}
		if (clazz != null)
		{
			Field field = getField(clazz, fieldName);
			if (field != null)
			{
				try
				{
					floatValue = field.getFloat(obj);
				}
				catch (Throwable e)
				{
				}
			}
		}
		return floatValue;
	}

	public static Object getFieldObject(Object obj, String fieldName)
	{
		return getFieldObject(null, obj, fieldName, null);
	}

	public static Object getFieldObject(Object obj, String fieldName, Object defValue)
	{
		return getFieldObject(null, obj, fieldName, defValue);
	}

	public static Object getFieldObject(Class<?> clazz, Object obj, String fieldName)
	{
		return getFieldObject(clazz, obj, fieldName, null);
	}

	/**
	 * Same lookup and fallback as getFieldInt; field.get returns primitive values boxed.
	 */
	public static Object getFieldObject(Class<?> clazz, Object obj, String fieldName, Object defValue)
	{
		Object objValue = defValue;
		if (obj != null && clazz == null)
		{
			clazz = obj.getClass();
		}
		if (clazz != null)
		{
			Field field = getField(clazz, fieldName);
			if (field != null)
			{
				try
				{
					objValue = field.get(obj);
				}
				catch (Throwable e)
				{
				}
			}
		}
		return objValue;
	}

	/**
	 * The parameter types must exactly match the declared ones, because getDeclaredMethod does no
	 * conversion. The superclass search works as in getField.
	 */
	public static Method getMethod(Class<?> clazz, String methodName, Class... argsType)
	{
		Method method = null;
		try {
			if (clazz == null) {
				return null;
			}
			method = clazz.getDeclaredMethod(methodName, argsType);
			if (method != null) {
				method.setAccessible(true);
				return method;
			}
		} catch (NoSuchMethodException e) {
			// not declared here, look in the superclass
		} catch (Exception e) {
			// not accessible here, look in the superclass
		}
		method = getMethod(clazz.getSuperclass(), methodName, argsType);
		return method;
	}

	/**
	 * Passing null for ps calls a static method. On failure the error is logged and null is
	 * returned, the same as for a method that returns null or void; an exception thrown inside the
	 * method itself is logged as an InvocationTargetException.
	 */
	public static Object invokeMethod(Method method, Object ps, Object... args)
	{
		Object obj = null;
		if (method != null)
		{
			try
			{
				obj = method.invoke(ps, args);
			}
			catch (IllegalArgumentException e)
			{
				Log.e("", "KMClass.invokeMethod(%s, %s, ..) failed for IllegalArgumentException %s", method.getName(), ps, e.toString());
			}
			catch (IllegalAccessException e)
			{
				Log.e("", "KMClass.invokeMethod(%s, %s, ..) failed for IllegalAccessException %s", method.getName(), ps, e.toString());
			}
			catch (InvocationTargetException e)
			{
				Log.e("", "KMClass.invokeMethod(%s, %s, ..) failed for InvocationTargetException %s", method.getName(), ps, e.toString());
			}
		}
		return obj;
	}

	public static String getFileLineMethod()
	{
		// Frame 0 is this helper itself and frame 1 is its caller, giving a result such as
		// "[Main.java | 42 | run]"; the line number is negative when the information is not
		// available.
		StackTraceElement ste = (new Exception()).getStackTrace()[1];
		StringBuffer toStringBuffer = new StringBuffer("[").append(ste.getFileName())
				.append(" | ").append(ste.getLineNumber()).append(" | ")
				.append(ste.getMethodName()).append("]");
		return toStringBuffer.toString();
	}

	public static String getClassLineMethod()
	{
		StackTraceElement ste = (new Exception()).getStackTrace()[1];
		// Same as getFileLineMethod but with the fully qualified class name in place of the file
		// name.
		StringBuffer toStringBuffer = new StringBuffer("[").append(ste.getClassName())
				.append(" | ").append(ste.getLineNumber()).append(" | ")
				.append(ste.getMethodName()).append("]");
		return toStringBuffer.toString();
	}

	public static String clazz()
	{
		StackTraceElement ste = (new Exception()).getStackTrace()[1];
		return ste.getClassName();
	}

    public static String clazzName()
    {
        StackTraceElement ste = (new Exception()).getStackTrace()[1];
        String className = ste.getClassName();
        // Drops the package prefix, so "a.b.Outer$Inner" gives "Outer$Inner"; a name with no dot
        // is returned whole because lastIndexOf gives -1.
        return className.substring(className.lastIndexOf(".") + 1);
    }

	public static String file()
	{
		StackTraceElement ste = (new Exception()).getStackTrace()[1];
		return ste.getFileName();
	}

	public static String func()
	{
		StackTraceElement ste = (new Exception()).getStackTrace()[1];
		return ste.getMethodName();
	}

	public static int line()
	{
		StackTraceElement ste = (new Exception()).getStackTrace()[1];
		return ste.getLineNumber();
	}
}
