// Stand-in for Firebase Auth's com.google.firebase.auth.FirebaseUser (not served; see FirebaseAuth).
package com.google.firebase.auth;

public interface FirebaseUser {
    String getDisplayName();

    String getEmail();
}
