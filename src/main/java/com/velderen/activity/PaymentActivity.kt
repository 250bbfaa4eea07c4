/*
 * Shows ReminderFragment inside the payment container, under a localized title; the back icon
 * closes the activity.
 */
package com.velderen.activity

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.velderen.R
import com.velderen.fragments.ReminderFragment
import com.velderen.utils.LabelUtils

class PaymentActivity : AppCompatActivity(), View.OnClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment)
        // commitAllowingStateLoss commits even if the state was already saved, where commit would
        // throw.
        supportFragmentManager.beginTransaction().add(R.id.container_payment, ReminderFragment())
            .commitAllowingStateLoss()
        setLabel()
        setClickListener()
    }

    private fun setLabel() {
        findViewById<AppCompatTextView>(R.id.txt_title).text = LabelUtils.getLabel(this, "velderen_muscle_training")
    }

    private fun setClickListener() {
        findViewById<AppCompatImageView>(R.id.img_back).setOnClickListener(this)
    }

    override fun onClick(v: View) {
        if (v.id == R.id.img_back) {
            finish()
        }
    }
}
