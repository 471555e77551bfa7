// Stand-in for the Firebase Realtime Database used under Robolectric here, with only the members the app calls.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * One in-memory tree per process, guarded by one lock. Every write re-evaluates the listeners
 * on, above or below the written path; their events are posted to the main thread in order.
 */
public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();
    private static final Object LOCK = new Object();
    private static final Object NOT_REPORTED = new Object();

    private static Object root; // null or a TreeMap; leaves are String, Long, Double, Boolean
    private static final List<Registration> registrations = new ArrayList<Registration>();

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public static FirebaseDatabase getInstance(FirebaseApp app) {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(Collections.<String>emptyList());
    }

    public void setPersistenceEnabled(boolean enabled) {
    }

    /** Test hook: empties the tree and drops every listener (queued events are not delivered). */
    public static void reset() {
        synchronized (LOCK) {
            root = null;
            for (Registration r : registrations) {
                r.active = false;
            }
            registrations.clear();
        }
    }

    static void write(List<String> path, Object data) {
        synchronized (LOCK) {
            root = put(root, path, 0, data);
            for (Registration r : new ArrayList<Registration>(registrations)) {
                if (!r.once && (startsWith(path, r.path) || startsWith(r.path, path))) {
                    report(r);
                }
            }
        }
    }

    static void addListener(Query query, Object listener, boolean child, boolean once) {
        synchronized (LOCK) {
            Registration r = new Registration(query, listener, child, once);
            registrations.add(r);
            report(r);
        }
    }

    static void removeListener(Object listener) {
        synchronized (LOCK) {
            for (Registration r : new ArrayList<Registration>(registrations)) {
                if (r.listener == listener) {
                    r.active = false;
                    registrations.remove(r);
                }
            }
        }
    }

    /** Sets the node at path[i..] below node to data; returns the new node (null when empty). */
    @SuppressWarnings("unchecked")
    private static Object put(Object node, List<String> path, int i, Object data) {
        if (i == path.size()) {
            return data;
        }
        TreeMap<String, Object> map = node instanceof TreeMap
                ? (TreeMap<String, Object>) node : new TreeMap<String, Object>();
        String key = path.get(i);
        Object child = put(map.get(key), path, i + 1, data);
        if (child == null) {
            map.remove(key);
        } else {
            map.put(key, child);
        }
        return map.isEmpty() ? null : map;
    }

    private static boolean startsWith(List<String> path, List<String> prefix) {
        return prefix.size() <= path.size() && path.subList(0, prefix.size()).equals(prefix);
    }

    /** A deep copy of data; for a map with limit > 0 only its last limit children are kept. */
    @SuppressWarnings("unchecked")
    private static Object copy(Object data, int limit) {
        if (!(data instanceof TreeMap)) {
            return data;
        }
        TreeMap<String, Object> source = (TreeMap<String, Object>) data;
        TreeMap<String, Object> result = new TreeMap<String, Object>();
        int skip = limit > 0 ? source.size() - limit : 0;
        for (Map.Entry<String, Object> e : source.entrySet()) {
            if (skip > 0) {
                skip--;
            } else {
                result.put(e.getKey(), copy(e.getValue(), 0));
            }
        }
        return result.isEmpty() ? null : result;
    }

    /** Computes the listener's current view, posts the events that differ from its last view. */
    @SuppressWarnings("unchecked")
    private static void report(Registration r) {
        Object node = root;
        for (String segment : r.path) {
            node = node instanceof TreeMap ? ((TreeMap<String, Object>) node).get(segment) : null;
        }
        Object now = copy(node, r.limit);
        Object before = r.lastView;
        r.lastView = now;
        String key = r.path.isEmpty() ? null : r.path.get(r.path.size() - 1);
        if (!r.child) {
            if (before == NOT_REPORTED || !Objects.equals(before, now)) {
                DataSnapshot snapshot = new DataSnapshot(key, now);
                post(r, () -> ((ValueEventListener) r.listener).onDataChange(snapshot));
            }
            return;
        }
        ChildEventListener listener = (ChildEventListener) r.listener;
        TreeMap<String, Object> oldChildren = asMap(before);
        TreeMap<String, Object> newChildren = asMap(now);
        for (Map.Entry<String, Object> e : oldChildren.entrySet()) {
            if (!newChildren.containsKey(e.getKey())) {
                DataSnapshot snapshot = new DataSnapshot(e.getKey(), e.getValue());
                post(r, () -> listener.onChildRemoved(snapshot));
            }
        }
        for (Map.Entry<String, Object> e : newChildren.entrySet()) {
            Object old = oldChildren.get(e.getKey());
            DataSnapshot snapshot = new DataSnapshot(e.getKey(), e.getValue());
            String previous = newChildren.lowerKey(e.getKey());
            if (old == null) {
                post(r, () -> listener.onChildAdded(snapshot, previous));
            } else if (!old.equals(e.getValue())) {
                post(r, () -> listener.onChildChanged(snapshot, previous));
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static TreeMap<String, Object> asMap(Object view) {
        return view instanceof TreeMap ? (TreeMap<String, Object>) view : new TreeMap<String, Object>();
    }

    /**
     * Queues a callback on the main thread; it is skipped if the listener is removed by then.
     * Called under LOCK, so events from all threads are queued in the order they are produced.
     */
    private static void post(final Registration r, final Runnable callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!r.active) {
                return;
            }
            if (r.once) {
                r.active = false;
                synchronized (LOCK) {
                    registrations.remove(r);
                }
            }
            callback.run();
        });
    }

    private static class Registration {
        final List<String> path;
        final int limit;
        final Object listener;
        final boolean child;
        final boolean once;
        volatile boolean active = true;
        Object lastView = NOT_REPORTED;

        Registration(Query query, Object listener, boolean child, boolean once) {
            this.path = query.path;
            this.limit = query.limit;
            this.listener = listener;
            this.child = child;
            this.once = once;
        }
    }
}
