/*
 * Shows the login layout and places the sign-in options fragment in its container once.
 */
package com.velderen.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.velderen.R
import com.velderen.fragments.LoginOptionsFragment

/** The login screen: hosts the sign-in options. */
class LoginRegistrationActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_registration)
        // Skipped when state is restored, since the fragment manager brings the fragment back and
        // a second add would duplicate it.
        if (savedInstanceState == null)
            supportFragmentManager.beginTransaction()
                .add(R.id.container_login_registration, LoginOptionsFragment()).commit()
    }
}
