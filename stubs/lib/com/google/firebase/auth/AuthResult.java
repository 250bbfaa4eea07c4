// Stand-in for Firebase Auth's com.google.firebase.auth.AuthResult (not served; see FirebaseAuth).
package com.google.firebase.auth;

public interface AuthResult {
    FirebaseUser getUser();
}
