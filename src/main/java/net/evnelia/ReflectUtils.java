package net.evnelia;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reads a value that older platforms keep behind a hidden getter or field: the getter is tried
 * first, then the field; null when neither gives a value of the wanted type.
 */
public class ReflectUtils {
    public static <T> T invokeOrReadField(Class<?> cls, Object target, Class<T> type, String method, String field) {
        try {
            Method m = cls.getDeclaredMethod(method);
            m.setAccessible(true);
            return type.cast(m.invoke(target));
        } catch (Exception ignore) {
            // fall back to the field
        }
        try {
            Field f = cls.getDeclaredField(field);
            f.setAccessible(true);
            return type.cast(f.get(target));
        } catch (Exception e) {
            return null;
        }
    }
}
