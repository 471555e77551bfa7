// Stand-in for Firebase Auth, a sign-in service: the outcome of a sign-up.
package com.google.firebase.auth;

public interface AuthResult {
    FirebaseUser getUser();
}
