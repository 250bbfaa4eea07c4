/*
 * Presents the plan-choice screen in the fragment_guidelines layout. It fills the view texts and a
 * RecyclerView of feature lines with labels looked up by key in LabelUtils, then wires the links
 * and buttons. "Basic" returns to DashboardActivity with the free-trial extra set to false and
 * finishes this screen. "Advanced" opens UpdateCardActivity and keeps this screen on the back
 * stack. The close icon is hidden here.
 */
package com.velderen.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.velderen.R
import com.velderen.adapters.GuidelinesAdapter
import com.velderen.utils.LabelUtils
import com.velderen.utils.PrefUtils
import com.velderen.utils.StringEnum
import com.velderen.utils.Utils

class GuidelinesActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_guidelines)
        // Initialises PrefUtils for this activity, as DashboardActivity also does.
        PrefUtils.initPreference(this)

        setLabel()
        setGuideLineAdapter()
        setClickListener()

        // A GONE view gets no clicks, so the finish() listener on img_cross never fires in this
        // activity.
        findViewById<AppCompatImageView>(R.id.img_cross).visibility = View.GONE
    }

    private fun setClickListener() {
        findViewById<AppCompatTextView>(R.id.txt_privacy_policy).setOnClickListener {
            // Each link hands a fixed URL from StringEnum.WebUrls to Utils.openWebPage.
            Utils.openWebPage(this, StringEnum.WebUrls.PrivacyPolicy.url)
        }
        findViewById<AppCompatTextView>(R.id.txt_terms_cond).setOnClickListener {
            Utils.openWebPage(this, StringEnum.WebUrls.TermsOfUse.url)
        }
        findViewById<MaterialButton>(R.id.btn_basic).setOnClickListener {
            // CLEAR_TOP removes the activities above an existing DashboardActivity in the task.
            // The false extra stops DashboardActivity.setLabel from showing the free-trial dialog.
            startActivity(
                Intent(
                    this, DashboardActivity::class.java
                )
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("showfreetrialdialog", false)
            )
            // Removes this screen, so back from the dashboard does not return here.
            finish()
        }
        findViewById<MaterialButton>(R.id.btn_advanced).setOnClickListener {
            // No finish() here, so back from UpdateCardActivity returns to this screen.
            startActivity(Intent(this, UpdateCardActivity::class.java))
        }
        findViewById<AppCompatImageView>(R.id.img_cross).setOnClickListener {
            finish()
        }
    }

    private fun setGuideLineAdapter() {
        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(this)
        // The adapter receives a new list built by addItemsToArray on every call.
        recyclerView.adapter = GuidelinesAdapter(recyclerView.context, addItemsToArray())
    }

    private fun setLabel() {
        // Each view gets its text from LabelUtils by a fixed key, so the wording follows the
        // current labels rather than layout strings.
        findViewById<AppCompatTextView>(R.id.textView).text = LabelUtils.getLabel(this, "unlock_velderen_muscle_training")
        findViewById<MaterialButton>(R.id.btn_basic).text = LabelUtils.getLabel(this, "basic")
        findViewById<AppCompatTextView>(R.id.txt_or).text = LabelUtils.getLabel(this, "or")
        findViewById<MaterialButton>(R.id.btn_advanced).text = LabelUtils.getLabel(this, "advanced")
        findViewById<AppCompatTextView>(R.id.txt_free_for).text = LabelUtils.getLabel(this, "free_for_seven_days")
        findViewById<AppCompatTextView>(R.id.txt_terms_cond).text = LabelUtils.getLabel(this, "terms_and_conditions")
        findViewById<AppCompatTextView>(R.id.txt_privacy_policy).text = LabelUtils.getLabel(this, "privacy_policy")
    }

    /**
     * Items are added in display order: nine feature lines, ending with the monthly price line.
     */
    private fun addItemsToArray() : ArrayList<String> {
        val guidelineList = ArrayList<String>()
        guidelineList.add(LabelUtils.getLabel(this, "nine_more_voices_and_de_essed"))
        guidelineList.add(LabelUtils.getLabel(this, "customize_relax_and_tension_times"))
        guidelineList.add(LabelUtils.getLabel(this, "reduce_talking_in_the_app"))
        guidelineList.add(LabelUtils.getLabel(this, "customize_your_muscles"))
        guidelineList.add(LabelUtils.getLabel(this, "create_short_sessions"))
        guidelineList.add(LabelUtils.getLabel(this, "options_for_beginning_and_ending"))
        guidelineList.add(LabelUtils.getLabel(this, "play_background_music_and_sounds_after_session_ends"))
        guidelineList.add(LabelUtils.getLabel(this, "go_to_sleep_sessions"))
        guidelineList.add(LabelUtils.getLabel(this, "only_price_per_month"))

        return guidelineList
    }
}
