// Stand-in for the Firebase Realtime Database used under Robolectric here, with only the members the app calls.
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/** An immutable copy of the data at one location (null when the location is empty). */
public class DataSnapshot {
    private final String key;
    private final Object value; // null, String, Long, Double, Boolean or a TreeMap of these

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    /**
     * The raw tree comes back as this stub's TreeMap, with lists still held as maps keyed "0",
     * "1", ...; Firebase gives a Map, or a List for such keys.
     */
    public Object getValue() {
        return value;
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> type) {
        return (T) convert(value, type, type);
    }

    public DataSnapshot child(String relativePath) {
        List<String> segments = Query.append(new ArrayList<String>(), relativePath);
        Object data = value;
        for (String segment : segments) {
            data = data instanceof Map ? ((Map<?, ?>) data).get(segment) : null;
        }
        return new DataSnapshot(segments.isEmpty() ? key : segments.get(segments.size() - 1), data);
    }

    public boolean hasChild(String relativePath) {
        return child(relativePath).exists();
    }

    public boolean exists() {
        return value != null;
    }

    public long getChildrenCount() {
        return value instanceof Map ? ((Map<?, ?>) value).size() : 0;
    }

    /**
     * Children come in plain string order of their keys, so "10" precedes "2"; Firebase by default
     * puts integer keys first, in numeric order.
     */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<DataSnapshot>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                children.add(new DataSnapshot((String) e.getKey(), e.getValue()));
            }
        }
        return children;
    }

    /** Converts tree data to the given type; generic is the field's declared type (for lists). */
    private static Object convert(Object data, Class<?> type, Type generic) {
        if (data == null || type == Object.class) return data;
        if (type == String.class) return data instanceof Map ? null : String.valueOf(data);
        // Any value other than the text "true" gives false here, where Firebase throws a
        // DatabaseException for a non-boolean value.
        if (type == Boolean.class || type == boolean.class) return Boolean.valueOf(String.valueOf(data));
        if (type == Long.class || type == long.class) return number(data).longValue();
        if (type == Integer.class || type == int.class) return number(data).intValue();
        if (type == Double.class || type == double.class) return number(data).doubleValue();
        if (type == Float.class || type == float.class) return number(data).floatValue();
        if (Map.class.isAssignableFrom(type)) return data instanceof Map ? data : null;
        if (type.isAssignableFrom(ArrayList.class)) return toList(data, generic);
        return data instanceof Map ? toObject((Map<?, ?>) data, type) : null;
    }

    private static Number number(Object data) {
        // Strings are parsed as numbers here; Firebase throws a DatabaseException for them
        // instead.
        return data instanceof Number ? (Number) data : Double.valueOf(String.valueOf(data));
    }

    /** A list stored as a map keyed "0", "1", ... (in numeric order), or a java List. */
    private static ArrayList<Object> toList(Object data, Type generic) {
        Class<?> element = Object.class;
        if (generic instanceof ParameterizedType) {
            Type arg = ((ParameterizedType) generic).getActualTypeArguments()[0];
            if (arg instanceof Class) {
                element = (Class<?>) arg;
            }
        }
        List<Object> items = new ArrayList<Object>();
        if (data instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) data;
            List<Object> keys = new ArrayList<Object>(map.keySet());
            keys.sort((a, b) -> compareIndex((String) a, (String) b));
            for (Object k : keys) {
                items.add(map.get(k));
            }
        } else if (data instanceof Collection) {
            items.addAll((Collection<?>) data);
        } else {
            return null;
        }
        ArrayList<Object> result = new ArrayList<Object>();
        for (Object item : items) {
            result.add(convert(item, element, element));
        }
        return result;
    }

    /** Numeric keys in numeric order ("2" before "10"), other keys in string order. */
    private static int compareIndex(String a, String b) {
        try {
            return Long.compare(Long.parseLong(a), Long.parseLong(b));
        } catch (NumberFormatException e) {
            return a.compareTo(b);
        }
    }

    /** A new instance (no-arg constructor) with public fields filled from the map by name. */
    private static Object toObject(Map<?, ?> map, Class<?> type) {
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object result = constructor.newInstance();
            for (Field f : type.getFields()) {
                int modifiers = f.getModifiers();
                Object v = convert(map.get(f.getName()), f.getType(), f.getGenericType());
                if (v != null && !Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers)) {
                    f.set(result, v);
                }
            }
            return result;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Cannot create " + type.getName() + " from " + map, e);
        }
    }
}
