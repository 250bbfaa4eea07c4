// Stand-in for Firebase Auth's com.google.firebase.auth.FirebaseAuth (not served; a sign-in service): no user is ever signed in, signInWithCredential answers a failed Task.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** No signed-in user: always null. */
    public FirebaseUser getCurrentUser() {
        return null;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        return Tasks.forException(new Exception("Firebase sign-in is not available (stand-in)"));
    }
}
