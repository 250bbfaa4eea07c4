/*
 * Shows the settings screen for one training session and launches playback with the chosen values.
 * onCreate fills the localized labels, the header title, two spinners and the first voice and
 * music texts, then attaches the seek-bar listeners. Those listeners and the pick dialogs write
 * into the activity's fields, which hold the latest choices. Tapping play reads those fields and
 * both spinners' current selections, stores the voice and relaxation positions in
 * app.settingsData, and passes the rest as Intent extras to PlayPauseActivity. Back, from the icon
 * or the system, pops a fragment back-stack entry first and closes the activity only when none
 * remain.
 */
package com.velderen.activity

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ArrayAdapter
import android.widget.SeekBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.appcompat.widget.AppCompatSpinner
import androidx.appcompat.widget.AppCompatTextView
import com.velderen.R
import com.velderen.ServiceUtil
import com.velderen.app
import com.velderen.fragments.MenuFragment
import com.velderen.utils.LabelUtils

class TrainingDetailActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * Last progress reported by each seek bar; each stays 0 until its bar reports a change, and
     * all three are sent as extras when play is tapped.
     */
    private var seekBarVoiceValue: Int = 0
    private var seekBarMusic1Value: Int = 0
    private var seekBarMusic2Value: Int = 0
    /**
     * Index chosen in the voice and music pick dialogs; the default 0 matches the first entries
     * written into txt_voice and txt_music1 in onCreate.
     */
    private var voicePosition: Int = 0
    private var musicPosition: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_training_detail)
        setClickListener()
        setLabel()
        // The !! throws if trainingDetailActivityHdr is null; a value other than "1" to "4" leaves
        // the layout's title text unchanged.
        setHrdTitle(ServiceUtil.getInstance().trainingDetailActivityHdr!!)

        // Repeat count offers "1" to "10" and relaxation time offers "10" to "90"; the selected
        // strings are read back in onClick when play is tapped.
        findViewById<AppCompatSpinner>(R.id.spinner_repeat_count)
            .setAdapter(listAdapter(this, R.layout.item_spinner, spinnerItem()))
        findViewById<AppCompatSpinner>(R.id.spinner_relaxation_time)
            .setAdapter(listAdapter(this, R.layout.item_spinner, durationList()))

        // Shows the first option of each list, so the text agrees with the 0 defaults of
        // voicePosition and musicPosition until the user picks another.
        findViewById<AppCompatTextView>(R.id.txt_voice).text = dialogList()[0]
        findViewById<AppCompatTextView>(R.id.txt_music1).text = music1List()[0]

        findViewById<AppCompatSeekBar>(R.id.seekbar_voice).setBackgroundColor(
            resources.getColor(
                android.R.color.background_dark,
                null
            )
        )
        setVolume()
    }


    /**
     * Sets each caption from LabelUtils by key.
     */
    private fun setLabel() {
        findViewById<AppCompatTextView>(R.id.txt_lvl).text = LabelUtils.getLabel(this, "beginner")
        findViewById<AppCompatTextView>(R.id.txt_repeat_session).text =
            LabelUtils.getLabel(this, "repeat_session")
        findViewById<AppCompatTextView>(R.id.txt_repeat).text = LabelUtils.getLabel(this, "repeat")
        findViewById<AppCompatTextView>(R.id.txt_select_session_time).text = LabelUtils.getLabel(this, "select_session_time")
        findViewById<AppCompatTextView>(R.id.txt_session_time).text = LabelUtils.getLabel(this, "session_time")
        findViewById<AppCompatTextView>(R.id.txt_duration_relaxation).text = LabelUtils.getLabel(this, "duration_of_relaxation")
        findViewById<AppCompatTextView>(R.id.txt_relaxation).text = LabelUtils.getLabel(this, "relaxation")

    }

    /**
     * Routes every tappable view to this activity's onClick, which dispatches on the view id.
     */
    private fun setClickListener() {
        findViewById<AppCompatImageView>(R.id.img_menu).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.img_back).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.img_play).setOnClickListener(this)
        findViewById<AppCompatTextView>(R.id.txt_voice).setOnClickListener(this)
        findViewById<AppCompatTextView>(R.id.txt_music1).setOnClickListener(this)
    }

    /**
     * Each listener keeps only the latest progress value in its field; nothing is applied until
     * play is tapped, and drag start and stop are ignored. Progress changes made from code land
     * here too, because fromUser is not checked.
     */
    private fun setVolume() {

        findViewById<AppCompatSeekBar>(R.id.seekbar_voice).setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                seekBarVoiceValue = progress
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }
        }
        )

        findViewById<AppCompatSeekBar>(R.id.seekbar_music1).setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                seekBarMusic1Value = progress
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }
        }
        )

        findViewById<AppCompatSeekBar>(R.id.seekbar_music2).setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                seekBarMusic2Value = progress
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }
        }
        )
    }

    /**
     * view is asserted non-null; ids not listed in the when branches are ignored.
     */
    override fun onClick(view: View?) {
        when (view!!.id) {
            R.id.img_menu -> MenuFragment().also {
                it.show(
                    supportFragmentManager.beginTransaction(),
                    "TrainingDetailActivity"
                )
            }
            // Opens a pick dialog; mode 1 writes the voice choice and mode 2 the music choice.
            R.id.txt_voice -> dialogAdapter(this, 1, android.R.layout.select_dialog_item, dialogList())

            R.id.txt_music1 -> dialogAdapter(this, 2, android.R.layout.select_dialog_item, music1List())
            R.id.img_back -> if (supportFragmentManager.backStackEntryCount != 0) {
                supportFragmentManager.popBackStack()
            } else {
                finish()
            }
            R.id.img_play -> {
                app.settingsData.voicePosition = voicePosition
                // Parses the chosen duration text and subtracts one, so "10" gives 9 and "90"
                // gives 89; the parse works because every durationList entry is numeric.
                app.settingsData.relaxposition =
                    findViewById<AppCompatSpinner>(R.id.spinner_relaxation_time).selectedItem.toString().toInt() - 1
                // The repeat count goes as the raw selected string, for example "3", while the
                // positions and seek values go as Ints.
                startActivity(
                    Intent(this, PlayPauseActivity::class.java)
                        .putExtra("VOICEPOSITION", voicePosition)
                        .putExtra("MUSICPOSITION", musicPosition)
                        .putExtra(
                            "repeatCount",
                            findViewById<AppCompatSpinner>(R.id.spinner_repeat_count).selectedItem.toString()
                        )
                        .putExtra("seekBarVoiceValue", seekBarVoiceValue)
                        .putExtra("seekBarMusic1Value", seekBarMusic1Value)
                        .putExtra("seekBarMusic2Value", seekBarMusic2Value)
                )
            }
        }
    }

    /**
     * Same rule as the back icon: pop one back-stack entry if any exists, otherwise close.
     */
    override fun onBackPressed() {
        if (supportFragmentManager.backStackEntryCount != 0) {
            supportFragmentManager.popBackStack()
        } else {
            finish()
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        Log.w("Destroyed", "SettingActivity.kt")
        super.onDestroy()
    }

    /**
     * layout draws the closed spinner, while the dropdown rows use the platform
     * simple_spinner_dropdown_item.
     */
    private fun listAdapter(
        context: Context,
        layout: Int,
        arrayList: ArrayList<String>
    ): ArrayAdapter<String> {
        val adapter: ArrayAdapter<String> = ArrayAdapter(
            context, layout,
            arrayList
        )
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        return adapter
    }

    // position 1 updates the voice label, position 2 the music label
    private fun dialogAdapter(
        context: Context,
        position: Int,
        layout: Int,
        list: ArrayList<String>
    ) {
        // The click listener receives the tapped row index, which indexes list directly because
        // the adapter shows list in order; a position other than 1 or 2 only dismisses the dialog.
        val builder = AlertDialog.Builder(context)
        builder.setAdapter(
            ArrayAdapter(context, layout, list),
            DialogInterface.OnClickListener { dialogInterface, index ->
                when (position) {
                    1 -> {
                        findViewById<AppCompatTextView>(R.id.txt_voice).text = list[index]
                        voicePosition = index
                    }
                    2 -> {
                        findViewById<AppCompatTextView>(R.id.txt_music1).text = list[index]
                        musicPosition = index
                    }
                }
                dialogInterface.dismiss()
            }
        )
        builder.show()
    }

    /**
     * Whole numbers as text, in order, so index 0 is "1".
     */
    private fun spinnerItem(): ArrayList<String> {
        val list: ArrayList<String> = ArrayList()
        list.add("1")
        list.add("2")
        list.add("3")
        list.add("4")
        list.add("5")
        list.add("6")
        list.add("7")
        list.add("8")
        list.add("9")
        list.add("10")
        return list
    }

    /**
     * Each entry must stay a whole number as text, since onClick parses the selected one with
     * toInt and a non-numeric entry would throw there.
     */
    private fun durationList(): ArrayList<String> {
        val list: ArrayList<String> = ArrayList()
        list.add("10")
        list.add("20")
        list.add("30")
        list.add("40")
        list.add("50")
        list.add("60")
        list.add("70")
        list.add("80")
        list.add("90")
        return list
    }

    /**
     * The index picked from this list is what voicePosition records, so index 0 is the "male"
     * label and index 1 the "female" label.
     */
    private fun dialogList(): ArrayList<String> {
        val list: ArrayList<String> = ArrayList()
        list.add(LabelUtils.getLabel(this, "male"))
        list.add(LabelUtils.getLabel(this, "female"))
        return list
    }

    /**
     * Four entries, so musicPosition ranges from 0 to 3 in list order.
     */
    private fun music1List(): ArrayList<String> {
        val list: ArrayList<String> = ArrayList()
        list.add(LabelUtils.getLabel(this, "music_one"))
        list.add(LabelUtils.getLabel(this, "music_two"))
        list.add(LabelUtils.getLabel(this, "music_three"))
        list.add(LabelUtils.getLabel(this, "music_four"))
        return list
    }

    /**
     * Maps the header code to a title label key; any other code sets nothing.
     */
    private fun setHrdTitle(from: String) {
        when (from) {
            "1" -> findViewById<AppCompatTextView>(R.id.txt_title).text =
                LabelUtils.getLabel(this, "muscle_relaxation_training")
            "2" -> findViewById<AppCompatTextView>(R.id.txt_title).text =
                LabelUtils.getLabel(this, "sequential_relaxation")
            "3" -> findViewById<AppCompatTextView>(R.id.txt_title).text =
                LabelUtils.getLabel(this, "total_instant_relaxation")
            "4" -> findViewById<AppCompatTextView>(R.id.txt_title).text =
                LabelUtils.getLabel(this, "velderen_muscle_relaxation")
        }
    }
}
