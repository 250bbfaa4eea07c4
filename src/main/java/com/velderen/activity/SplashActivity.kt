package com.velderen.activity

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.velderen.utils.PrefUtils

/** The launcher: language screen on the first start, then the dashboard when signed in, else the login screen. */
class SplashActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        PrefUtils.initPreference(this)
        startActivity(
            when {
                !PrefUtils.contains("PREF_LANGUAGE_ID") ->
                    Intent(this, ChangeLanguageActivity::class.java).putExtra("fromWhere", "Splash")
                PrefUtils.contains("PREF_USER_INFO") -> Intent(this, DashboardActivity::class.java)
                else -> Intent(this, LoginRegistrationActivity::class.java)
            }
        )
        finish()
    }
}
