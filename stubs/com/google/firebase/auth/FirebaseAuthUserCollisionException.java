// Stand-in for Firebase Auth, a sign-in service: sign-up with an email that already has an account.
package com.google.firebase.auth;

public class FirebaseAuthUserCollisionException extends Exception {
    public FirebaseAuthUserCollisionException(String message) { super(message); }
}
