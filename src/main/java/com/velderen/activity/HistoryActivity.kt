/*
 * Shows the history screen's layout and places one HistoryFragment in its container.
 */
package com.velderen.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.velderen.R
import com.velderen.fragments.HistoryFragment

/** The history screen: hosts HistoryFragment. */
class HistoryActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_history)
        // On a recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null)
            supportFragmentManager.beginTransaction().add(R.id.container_history, HistoryFragment()).commit()
    }
}
