// Stand-in for the Firebase Realtime Database used under Robolectric here, with only the members the app calls.
package com.google.firebase.database;

public class DatabaseError {
    private final String message;

    public DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
