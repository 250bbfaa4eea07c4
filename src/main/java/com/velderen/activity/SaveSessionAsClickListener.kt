/*
 * Saves the settings chosen on the settings screen as a named SettingsData record in Realm when
 * the dialog's save button is clicked. The click handler reads the session name from the dialog
 * view and the other options from widgets in the activity. It builds one record inside a single
 * Realm transaction, then closes the dialog, shows a confirmation toast and goes back. A blank
 * name only shows a prompt toast and leaves the dialog open. The shared app object supplies the
 * volume levels and receives the saved name.
 */
package com.velderen.activity

import android.app.AlertDialog
import android.view.View
import android.widget.Toast
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatSpinner
import androidx.appcompat.widget.SwitchCompat
import com.velderen.R
import com.velderen.app
import com.velderen.model.SettingsData
import com.velderen.utils.LabelUtils

/**
 * dialogView holds the name field, activity supplies the realm and the option widgets, and dialog
 * is dismissed only after a save.
 */
class SaveSessionAsClickListener(private val dialogView: View, private val activity: SettingActivity, private val dialog: AlertDialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        val text = dialogView.findViewById<AppCompatEditText>(R.id.et_session_name).text!!
        // Trimming makes a name of only spaces count as empty, so nothing is written and the
        // dialog stays open.
        if (text.trim().isEmpty()) {
            Toast.makeText(
                activity,
                LabelUtils.getLabel(activity, "please_enter_session_name"),
                Toast.LENGTH_SHORT
            ).show()
        } else {
            activity.realm.executeTransaction {
                var settingsData = SettingsData()
                // next id after the current maximum, or 1 when nothing is stored yet
                var maxId: Int
                // Realm's max returns null on an empty table; with stored ids 1, 2 and 5 the new
                // id is 6, so gaps are not reused.
                if (activity.realm.where(SettingsData::class.java).max("settingId") == null) {
                    maxId = 1
                } else {
                    maxId =
                        activity.realm.where(SettingsData::class.java).max("settingId")!!
                            .toInt() + 1
                }

                // The beginner checkbox wins, giving 0, even if advanced is also checked; advanced
                // alone gives 1, and neither gives 2.
                if (activity.findViewById<AppCompatCheckBox>(R.id.checkbox_beginner).isChecked) {
                    settingsData.typePosition =
                        0
                } else {
                    if (activity.findViewById<AppCompatCheckBox>(R.id.checkbox_advanced).isChecked) {
                        settingsData.typePosition = 1
                    } else {
                        settingsData.typePosition = 2
                    }
                }

                // Spinners store zero-based indices of the selected item, not the displayed
                // values.
                settingsData.voicePosition =
                    activity.findViewById<AppCompatSpinner>(R.id.spinner_voice).selectedItemPosition


                // The repeat position is always stored as 0, whatever the screen shows.
                settingsData.repeatposition =
                    0
                settingsData.bgmusicsession =
                    activity.findViewById<AppCompatSpinner>(R.id.spinner_bg_music_session).selectedItemPosition
                settingsData.bgsoundsession =
                    activity.findViewById<AppCompatSpinner>(R.id.spinner_bg_sound_session).selectedItemPosition
                settingsData.tensionposition =
                    activity.findViewById<AppCompatSpinner>(R.id.spinner_tension_time).selectedItemPosition
                settingsData.relaxposition =
                    activity.findViewById<AppCompatSpinner>(R.id.spinner_relaxation_time).selectedItemPosition
                settingsData.beginingposition =
                    activity.findViewById<AppCompatSpinner>(R.id.spinner_beginner).selectedItemPosition
                settingsData.endingposition =
                    activity.findViewById<AppCompatSpinner>(R.id.spinner_ending).selectedItemPosition
                settingsData.bgMusicposition = activity.musicPosition
                settingsData.bgSoundposition = activity.soundPosition
                settingsData.musicVolumeposition = app.back_music_vol
                settingsData.soundVolumeposition = app.back_sound_vol
                settingsData.voiceVolumeposition = app.main_voice_vol
                // The session length is always saved as this fixed string, not read from any
                // widget.
                settingsData.sessionTime = "05:00"
                settingsData.muscleData = activity.muscledata
                settingsData.from = activity.isfrom
                // The name is trimmed, so "  Morning " is stored as "Morning", and the same value
                // is copied to app.settingName.
                settingsData.settingname = text.toString().trim()
                settingsData.settingId = maxId
                settingsData.beginner = activity.findViewById<AppCompatCheckBox>(R.id.checkbox_beginner).isChecked
                settingsData.tensionChecked = activity.findViewById<SwitchCompat>(R.id.switchtoggletension).isChecked
                settingsData.relaxChecked = activity.findViewById<SwitchCompat>(R.id.switchtogglerelaxation).isChecked
                app.settingName = text.toString().trim()
                it.insertOrUpdate(settingsData)
            }
            // executeTransaction runs synchronously on this thread, so the record is committed
            // before the dialog closes and back navigation starts.
            dialog.dismiss()
            Toast.makeText(activity, LabelUtils.getLabel(activity, "session_saved"), Toast.LENGTH_SHORT).show()
            activity.onBackPressed()
        }
    }
}
