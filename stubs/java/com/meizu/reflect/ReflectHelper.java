/*
 * A stand-in for Meizu's reflection helper (com.meizu.reflect.ReflectHelper), which no registry
 * here serves. Reads fields by plain Java reflection; any failure gives null.
 */
package com.meizu.reflect;

import java.lang.reflect.Field;

public class ReflectHelper {

    /** Value of a static field, e.g. ("com.android.internal.R$dimen", "status_bar_height"). */
    public static Object getStaticField(String className, String fieldName) {
        try {
            return getField(null, Class.forName(className), fieldName);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /** Value of a field declared by clss on obj; obj is null for a static field. */
    public static Object getField(Object obj, Class<?> clss, String fieldName) {
        try {
            Field field = clss.getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(obj);
        } catch (Exception e) {
            return null;
        }
    }
}
