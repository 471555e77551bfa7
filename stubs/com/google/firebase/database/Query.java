// Stand-in for the Firebase Realtime Database used under Robolectric here, with only the members the app calls.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A location in the tree, optionally limited to its last n children (by key). */
public class Query {
    final List<String> path;
    final int limit; // 0 = no limit

    Query(List<String> path, int limit) {
        this.path = Collections.unmodifiableList(path);
        this.limit = limit;
    }

    public Query limitToLast(int n) {
        return new Query(path, n);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        FirebaseDatabase.addListener(this, listener, true, false);
        return listener;
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        FirebaseDatabase.addListener(this, listener, false, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        FirebaseDatabase.addListener(this, listener, false, true);
    }

    public void removeEventListener(ValueEventListener listener) {
        FirebaseDatabase.removeListener(listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        FirebaseDatabase.removeListener(listener);
    }

    /** base plus the segments of a '/'-separated path (empty segments are skipped). */
    static List<String> append(List<String> base, String relative) {
        List<String> result = new ArrayList<String>(base);
        for (String segment : relative.split("/")) {
            if (!segment.isEmpty()) {
                result.add(segment);
            }
        }
        return result;
    }
}
