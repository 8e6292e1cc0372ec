package com.activeandroid.util;

import java.lang.reflect.Field;

/**
 * Stand-in for ActiveAndroid's reflection helper (the library is not served): reads a field that a
 * class declares, whatever its access.
 */
public final class ReflectionUtils {
	private ReflectionUtils() {
	}

	/** The value of the field of this name that the class declares on the object; null when it can't be read. */
	public static Object getPrivateField(Class<?> type, Object target, String name) {
		if (target == null) {
			return null;
		}
		try {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(target);
		} catch (ReflectiveOperationException | RuntimeException e) {
			return null;
		}
	}
}
