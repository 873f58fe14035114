/*
 * Base for data rows mapped by reflection between public fields and JSON objects or database
 * cursor rows, matching each field name to a key or column name. Only String, int, long and double
 * fields, boxed or primitive, are copied; fields of other types are skipped. The factory methods
 * build instances through the public no-argument constructor, so field initializers stay in place
 * for anything the source lacks.
 */
package org.soltador.accountrecorder.data;

import android.database.Cursor;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Entity {
    /**
     * Being public, _id is returned by getFields() for every subclass and is read and written like
     * any other column.
     */
    public int _id;

    /**
     * Walks all public fields, inherited ones included, and skips static and final ones such as
     * type constants. Field.get boxes primitive values, which is why the casts to Integer, Long
     * and Double hold for int, long and double fields.
     */
    public JSONObject toJsonObject() throws JSONException, IllegalAccessException {
        JSONObject jsonObject = new JSONObject();
        Class<?> cl = this.getClass();
        Field[] fields = cl.getFields();
        for (Field field : fields) {
            if (Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers()))
                continue;
            String column = field.getName();
            Class<?> type = field.getType();
            if (type == String.class) {
                String v = (String) field.get(this);
                jsonObject.accumulate(column, v);
            } else if (type == Integer.class || type == int.class) {
                Integer v = (Integer) field.get(this);
                jsonObject.accumulate(column, v);
            } else if (type == long.class || type == Long.class) {
                Long v = (Long) field.get(this);
                jsonObject.accumulate(column, v);
            } else if (type == double.class || type == Double.class) {
                Double v = (Double) field.get(this);
                jsonObject.accumulate(column, v);
            }
        }

        return jsonObject;
    }

    /**
     * Instantiates clsz and sets each public field whose name is a key in jsonObject, converting
     * through getString, getInt, getLong or getDouble. Absent keys leave the field at its initial
     * value, and a value that cannot be converted makes the getter throw JSONException.
     */
    public static <T> T createFromJson(Class<T> clsz, JSONObject jsonObject) throws JSONException,
            NoSuchMethodException, IllegalAccessException, InvocationTargetException,
            InstantiationException {
        Constructor<?> con = clsz.getConstructor();
        Object ins = con.newInstance();
        Field[] fields = clsz.getFields();
        for (Field field : fields) {
            String column = field.getName();
            Class<?> type = field.getType();
            if (!jsonObject.has(column))
                continue;
            if (type == String.class) {
                String v = jsonObject.getString(column);
                field.set(ins, v);
            } else if (type == int.class || type == Integer.class) {
                int v = jsonObject.getInt(column);
                field.set(ins, v);
            } else if (type == long.class || type == Long.class) {
                long v = jsonObject.getLong(column);
                field.set(ins, v);
            } else if (type == double.class || type == Double.class) {
                double v = jsonObject.getDouble(column);
                field.set(ins, v);
            }
        }

        return clsz.cast(ins);

    }

    /**
     * Reads only the cursor's current row, so the caller must move the cursor onto a row first. A
     * missing column gives index -1 and is skipped; for example, loading an Account from a query
     * returning only _id and name leaves icon at -1. The result comes back as Object for the
     * caller to cast.
     */
    public static Object createFromCursor(Cursor cursor, Class<?> cl) throws SecurityException,
            NoSuchMethodException, IllegalArgumentException, IllegalAccessException,
            InstantiationException, InvocationTargetException {
        Constructor<?> con = cl.getConstructor();
        Object ins = con.newInstance();
        Field[] fields = cl.getFields();
        for (Field field : fields) {
            if (Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers())) {
                continue;
            }
            String column = field.getName();
            int index = cursor.getColumnIndex(column);
            if (index == -1)
                continue;
            Class<?> type = field.getType();
            if (type == String.class) {
                String v = cursor.getString(index);
                field.set(ins, v);
            } else if (type == int.class || type == Integer.class) {
                int v = cursor.getInt(index);
                field.set(ins, v);
            } else if (type == long.class || type == Long.class) {
                long v = cursor.getLong(index);
                field.set(ins, v);
            } else if (type == double.class || type == Double.class) {
                double v = cursor.getDouble(index);
                field.set(ins, v);
            }
        }
        return ins;
    }

}
