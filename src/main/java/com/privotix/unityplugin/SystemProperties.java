/*
 * Reads Android system properties through reflection on android.os.SystemProperties, which is
 * resolved once when the class loads. Each getter looks up the static method of matching name and
 * parameter types and invokes it. Any failure returns the caller's default, after a warning in
 * debug builds.
 */
package com.privotix.unityplugin;

import java.lang.reflect.Method;

public class SystemProperties {

	private static final String TAG = "SystemProperties";
	
	/**
	 * Null when Class.forName fails. SP.getMethod then throws in every getter, so each one returns
	 * its default.
	 */
	private static final Class<?> SP = getSystemPropertiesClass();
	
	public static String get(final String key) {
		// Missing or unreadable properties come back as "".
		return get(key, "");
	}
	
	public static String get(final String key, final String defaultValue) {
		try {
			final Method method = SP.getMethod("get", new Class<?>[]{String.class, String.class});
			return (String)method.invoke(null, new Object[]{key, defaultValue});
		} catch (final Throwable tr) {
			if (Utile.isDebug()) {
				Utile.LogWarn(TAG, "get, Throwable: " + tr.toString());
			}
		}
		
		return defaultValue;
	}
	
	public static int getInt(final String key, final int defaultValue) {
		try {
			final Method method = SP.getMethod("getInt", new Class<?>[]{String.class, Integer.TYPE});
			// invoke returns the primitive result boxed, so it is cast to Integer and unboxed.
			return (Integer)method.invoke(null, new Object[]{key, defaultValue});
		} catch (final Throwable tr) {
			if (Utile.isDebug()) {
				Utile.LogWarn(TAG, "getInt, Throwable: " + tr.toString());
			}
		}
		
		return defaultValue;
	}
	
	public static long getLong(final String key, final long defaultValue) {
		try {
			final Method method = SP.getMethod("getLong", new Class<?>[]{String.class, Long.TYPE});
			return (Long)method.invoke(null, new Object[]{key, defaultValue});
		} catch (final Throwable tr) {
			if (Utile.isDebug()) {
				Utile.LogWarn(TAG, "getLong, Throwable: " + tr.toString());
			}
		}
		
		return defaultValue;
	}
	
	public static boolean getBoolean(final String key, final boolean defaultValue) {
		try {
			final Method method = SP.getMethod("getBoolean", new Class<?>[]{String.class, Boolean.TYPE});
			return (Boolean)method.invoke(null, new Object[]{key, defaultValue});
		} catch (final Throwable tr) {
			if (Utile.isDebug()) {
				Utile.LogWarn(TAG, "getBoolean, Throwable: " + tr.toString());
			}
		}
		
		return defaultValue;
	}
	
	private static Class<?> getSystemPropertiesClass() {
		try {
			return Class.forName("android.os.SystemProperties");
		} catch (final Throwable tr) {
			if (Utile.isDebug()) {
				Utile.LogWarn(TAG, "getSystemPropertiesClass, Throwable: " + tr.toString());
			}
		}
		
		return null;
	}
	
}
