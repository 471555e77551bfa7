// Stand-in for the Firebase Realtime Database used under Robolectric here, with only the members the app calls.
package com.google.firebase.database;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DatabaseReference extends Query {
    private static long lastPushTime;
    private static int pushCounter;

    DatabaseReference(List<String> path) {
        super(path, 0);
    }

    public DatabaseReference child(String relativePath) {
        return new DatabaseReference(append(path, relativePath));
    }

    /** A child with a new key that sorts after every earlier push key. */
    public DatabaseReference push() {
        return new DatabaseReference(append(path, nextPushKey()));
    }

    public void setValue(Object value) {
        FirebaseDatabase.write(path, toData(value));
    }

    public void removeValue() {
        FirebaseDatabase.write(path, null);
    }

    public void keepSynced(boolean keepSynced) {
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    @Override
    public String toString() {
        return "/" + String.join("/", path);
    }

    /** 9 base-36 digits of milliseconds, then 4 of a counter that restarts each new millisecond. */
    private static synchronized String nextPushKey() {
        long now = Math.max(System.currentTimeMillis(), lastPushTime);
        pushCounter = now == lastPushTime ? pushCounter + 1 : 0;
        lastPushTime = now;
        return pad(Long.toString(now, 36), 9) + pad(Integer.toString(pushCounter, 36), 4);
    }

    private static String pad(String digits, int width) {
        return String.format("%" + width + "s", digits).replace(' ', '0');
    }

    /**
     * Converts a value to tree data: null, String, Long, Double, Boolean or a TreeMap of these.
     * Lists become maps keyed "0", "1", ...; POJOs become maps of their public non-static fields.
     * Nulls and empty maps are left out (an empty result is null).
     */
    static Object toData(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Float || value instanceof Double) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Character || value instanceof Enum) {
            return value.toString();
        }
        TreeMap<String, Object> map = new TreeMap<String, Object>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                putData(map, String.valueOf(e.getKey()), e.getValue());
            }
        } else if (value instanceof Collection) {
            int i = 0;
            for (Object item : (Collection<?>) value) {
                putData(map, String.valueOf(i++), item);
            }
        } else {
            for (Field f : value.getClass().getFields()) {
                if (!Modifier.isStatic(f.getModifiers())) {
                    try {
                        putData(map, f.getName(), f.get(value));
                    } catch (IllegalAccessException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        return map.isEmpty() ? null : map;
    }

    private static void putData(Map<String, Object> map, String key, Object value) {
        Object data = toData(value);
        if (data != null) {
            map.put(key, data);
        }
    }
}
