// Stand-in for Firebase Auth, a sign-in service: accounts kept in memory.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private final Map<String, FirebaseUser> accounts = new HashMap<>();
    private FirebaseUser currentUser;

    private FirebaseAuth() {}

    public static FirebaseAuth getInstance() { return INSTANCE; }
    public synchronized FirebaseUser getCurrentUser() { return currentUser; }

    /**
     * A new account gets a new uid and becomes the current user; a badly formed email fails, and
     * a known one fails with a collision.
     */
    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        Task<AuthResult> task = new Task<>();
        String key = email == null ? "" : email.trim().toLowerCase(Locale.ROOT);
        final FirebaseUser user;
        if (!key.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            task.setException(new IllegalArgumentException("The email address is badly formatted."));
            return task;
        }
        synchronized (this) {
            if (accounts.containsKey(key)) {
                user = null;
            } else {
                user = new FirebaseUser(UUID.randomUUID().toString().replace("-", ""));
                accounts.put(key, user);
                currentUser = user;
            }
        }
        if (user == null) {
            task.setException(new FirebaseAuthUserCollisionException(
                    "The email address is already in use by another account."));
        } else {
            task.setResult(() -> user);
        }
        return task;
    }

    /** Forgets the current user (the accounts stay). */
    public synchronized void signOut() { currentUser = null; }
}
