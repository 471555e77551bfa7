// Stand-in for Firebase Remote Config, a service of settings published from a console: values
// kept in memory; nothing is published until a test publishes it.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    private final Map<String, Object> defaults = new HashMap<>();
    private final Map<String, Object> published = new HashMap<>();
    private Map<String, Object> fetched;
    private Map<String, Object> active = new HashMap<>();

    private FirebaseRemoteConfig() {}

    public static FirebaseRemoteConfig getInstance() { return INSTANCE; }

    public synchronized void setDefaults(Map<String, Object> values) {
        defaults.clear();
        if (values != null) defaults.putAll(values);
    }

    /** Always succeeds: takes the published values as the fetched set (no caching here). */
    public Task<Void> fetch(long cacheExpirationSeconds) {
        synchronized (this) {
            fetched = new HashMap<>(published);
        }
        Task<Void> task = new Task<>();
        task.setResult(null);
        return task;
    }

    /** Makes the fetched values active; false if there was nothing fetched since the last call. */
    public synchronized boolean activateFetched() {
        if (fetched == null) return false;
        active = fetched;
        fetched = null;
        return true;
    }

    public boolean getBoolean(String key) {
        Object v = value(key);
        if (v instanceof Boolean) return (Boolean) v;
        String s = v == null ? "" : v.toString().trim();
        return s.equalsIgnoreCase("true") || s.equals("1");
    }

    public String getString(String key) {
        Object v = value(key);
        return v == null ? "" : v.toString();
    }

    /** For tests, the console side: publishes a value (null withdraws it) for the next fetch. */
    public synchronized void setPublishedValue(String key, Object value) {
        if (value == null) published.remove(key);
        else published.put(key, value);
    }

    private synchronized Object value(String key) {
        return active.containsKey(key) ? active.get(key) : defaults.get(key);
    }
}
