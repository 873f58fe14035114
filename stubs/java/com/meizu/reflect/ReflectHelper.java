/*
 * A stand-in for Meizu's reflection helper (com.meizu.reflect.ReflectHelper), which no registry
 * here serves. Reads fields by plain Java reflection; any failure gives null.
 */
package com.meizu.reflect;

import android.util.Log;

import java.lang.reflect.Field;

public class ReflectHelper {
    private static final String TAG = "ReflectHelper";

    /** Value of a static field, e.g. ("com.android.internal.R$dimen", "status_bar_height"). */
    public static Object getStaticField(String className, String fieldName) {
        try {
            Class<?> clss = Class.forName(className);
            return getField(null, clss, fieldName);
        } catch (ClassNotFoundException e) {
            Log.w(TAG, "no class " + className);
            return null;
        }
    }

    /** Value of a field declared by clss (or a superclass) on obj; obj is null for a static field. */
    public static Object getField(Object obj, Class<?> clss, String fieldName) {
        for (Class<?> c = clss; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field.get(obj);
            } catch (NoSuchFieldException e) {
                // 在父类中继续找
            } catch (Exception e) {
                Log.w(TAG, "cannot read " + clss.getName() + "." + fieldName + ": " + e);
                return null;
            }
        }
        Log.w(TAG, "no field " + fieldName + " in " + (clss == null ? "null" : clss.getName()));
        return null;
    }
}
