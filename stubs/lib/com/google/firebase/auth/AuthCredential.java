// Stand-in for Firebase Auth's com.google.firebase.auth.AuthCredential (not served; see FirebaseAuth).
package com.google.firebase.auth;

public class AuthCredential {
}
