/*
 * Shows a trial reminder screen with localized text, and its one button opens DashboardActivity.
 * onCreateView fills the labels and then attaches the click listener.
 */
package com.velderen.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment

import com.google.android.material.button.MaterialButton
import com.velderen.R
import com.velderen.activity.DashboardActivity
import com.velderen.utils.LabelUtils

/**
 * The fragment is the click listener for its own button, and onClick tells views apart by id.
 */
class ReminderFragment : Fragment(), View.OnClickListener {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val v = inflater.inflate(R.layout.fragment_reminder, container, false)
        setLabel(v)
        setClickListener(v)
        return v
    }

    /**
     * Every text comes from LabelUtils keys, including the button text set inside apply, so no
     * text in this screen depends on the layout.
     */
    private fun setLabel(v: View) {
        v.findViewById<AppCompatTextView>(R.id.txt_description).text =
            LabelUtils.getLabel(context, "all_of_velderen_muscle_training_free_for_seven_day")
        v.findViewById<AppCompatTextView>(R.id.txt_free_for).text =
            LabelUtils.getLabel(context, "free_for_seven_days")
        v.findViewById<AppCompatTextView>(R.id.txt_reminder).text =
            LabelUtils.getLabel(context, "reminder")
        v.findViewById<AppCompatTextView>(R.id.txt_end_trial).text =
            LabelUtils.getLabel(context, "end_of_trial")
        v.findViewById<AppCompatTextView>(R.id.txt_email_reminder).text =
            LabelUtils.getLabel(context, "we_will_email_you_reminder")
        v.findViewById<MaterialButton>(R.id.btn_free).apply {
            text = LabelUtils.getLabel(context, "try_seven_days_free")

        }
    }

    private fun setClickListener(v: View){
        v.findViewById<MaterialButton>(R.id.btn_free).setOnClickListener(this)

    }

    /**
     * The view is asserted non-null. Only btn_free is registered, so it is the only branch, and it
     * starts the dashboard without finishing the host activity.
     */
    override fun onClick(v: View?) {
        when(v!!.id){
            R.id.btn_free ->{
                startActivity(Intent(context, DashboardActivity::class.java))
            }
        }
    }

}
