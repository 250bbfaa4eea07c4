/*
 * Shows a fixed list of ten voice rows in the settings screen and lets the user pick one and
 * preview it. The chosen row index lives in the shared app.selectedVoiceInSheet, so every click
 * stores the new index and rebinds all rows to move the checked radio. Row enablement depends on
 * isSkip and on the user's free, paid and trial flags. The play button opens a dialog that finds
 * the voice file for the current language, downloads it and plays it until Cancel is pressed.
 */
package com.velderen.adapters

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView

import com.velderen.R
import com.velderen.activity.SettingActivity
import com.velderen.app
import com.velderen.model.User
import com.velderen.utils.FileUtils
import com.velderen.utils.LabelUtils
import com.velderen.utils.PrefUtils

/**
 * listVoiceFiles supplies the row titles and dialog headers by position, so it needs at least as
 * many entries as getItemCount reports.
 */
class VoiceSelectionAdapter(
    val activity: SettingActivity,
    private val listVoiceFiles: List<String>,
    private val user: User,
    private val isSkip: Boolean,
) : RecyclerView.Adapter<VoiceSelectionAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val radiobtn: AppCompatRadioButton = view.findViewById(R.id.btn_radio)
        val txt_session: AppCompatTextView = view.findViewById(R.id.txt_session)
        val btn_play: AppCompatImageView = view.findViewById(R.id.btn_play)
        val cnstrnt_voice_selection: ConstraintLayout = view.findViewById(R.id.cnstrnt_voice_selection)
    }

    var fileUtils = FileUtils(activity)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val adapterLayout = LayoutInflater.from(activity)
            .inflate(R.layout.item_voice_selection, parent, false)
        return ViewHolder(adapterLayout)
    }

    /**
     * The count is fixed at ten and does not follow listVoiceFiles, so rows 0 to 9 always exist.
     */
    override fun getItemCount() = 10

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Only rows after the first are enabled or disabled here; the first row keeps the state
        // its view already has.
        if (position > 0) {
            // In skip mode every later row is greyed and cannot be selected, but its preview
            // button still works.
            if (isSkip) {
                holder.radiobtn.isEnabled = false
                holder.txt_session.isEnabled = false
                holder.btn_play.isEnabled = true
                holder.cnstrnt_voice_selection.isEnabled = false
                holder.txt_session.setTextColor(
                    ResourcesCompat.getColor(
                        activity.resources, R.color.gray, activity.theme
                    )
                )
            } else {
                // A user flagged free or paid gets full access to every row.
                if (user.free_user == 1 || user.paiduser == 1) {
                    holder.radiobtn.isEnabled = true
                    holder.txt_session.isEnabled = true
                    holder.btn_play.isEnabled = true
                    holder.cnstrnt_voice_selection.isEnabled = true
                    holder.txt_session.setTextColor(
                        ResourcesCompat.getColor(
                            activity.resources, R.color.gray, activity.theme
                        )
                    )
                } else if (user.free_user == 0 || user.paiduser == 0) {
                    // Otherwise the radio is usable only for a trial user, while the row itself
                    // stays unclickable; if neither flag is 0 or 1, no state is changed.
                    holder.radiobtn.isEnabled = user.istrialuser != 0
                    holder.txt_session.isEnabled = false
                    holder.btn_play.isEnabled = true
                    holder.cnstrnt_voice_selection.isEnabled = false
                    holder.txt_session.setTextColor(
                        ResourcesCompat.getColor(
                            activity.resources, R.color.gray, activity.theme
                        )
                    )
                }
            }

        }
        holder.txt_session.text = listVoiceFiles[position]
        // Both the row and the radio store this position and then refresh the whole list, so the
        // previously checked row is unchecked on rebind.
        holder.cnstrnt_voice_selection.setOnClickListener {
            app.selectedVoiceInSheet = position
            notifyDataSetChanged()
        }
        holder.radiobtn.isChecked = position == app.selectedVoiceInSheet
        holder.radiobtn.setOnClickListener {
            app.selectedVoiceInSheet = position
            notifyDataSetChanged()
        }
        holder.btn_play.setOnClickListener {
            showMediaDialog(position)
        }
    }

    private fun showMediaDialog(position: Int) {
        PrefUtils.initPreference(activity)
        // Voice numbers run from 1 to 10 for positions 0 to 9, and language id 1 shares the
        // numbering of language 0.
        val voiceNumber = position + 1
        var language_id = PrefUtils.getInt("PREF_LANGUAGE_ID")
        Log.e("language_id", "$language_id")
        if (language_id == 1) {
            language_id = 0
        }

        // The voice file name is built from the language id and the voice number
        var selectedVoice = ""
        // Example: language 2 at position 2 gives voice 3 and "23"; language 3 gives "63" and
        // language 4 gives "43"; language 1 gives "03".
        if (voiceNumber < 10) {
            selectedVoice = if (language_id == 3 || language_id == 4) {

                if (language_id == 3) {
                    "6$voiceNumber"
                } else {
                    "4$voiceNumber"
                }
            } else {
                "$language_id$voiceNumber"
            }
        } else {
            // The tenth voice rolls over into the next prefix: language 2 gives "30", language 3
            // gives "70" and language 4 gives "50".
            selectedVoice = if (language_id == 3 || language_id == 4) {

                if (language_id == 3) {
                    "70"
                } else {
                    "50"
                }
            } else {
                "${language_id + 1}0"
            }
        }
        var voiceName = "v${selectedVoice}pmr-relax-expert"
        Log.e("voicename_select", "==> $voiceName")
        // This may be null, and then nothing is downloaded and the dialog keeps showing the wait
        // label until Cancel is pressed.
        var voiceFile = fileUtils.getVoiceFileByName(voiceName)


        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // The dialog cannot be dismissed from outside, so the relabeled yes button is the only way
        // to stop playback and close it.
        dialog.setCancelable(false)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setContentView(R.layout.dialog_confirm)

        val header = dialog.findViewById(R.id.txt_dialog_header) as TextView
        val body = dialog.findViewById(R.id.txt_dialog_message) as TextView
        header.text = listVoiceFiles[position]
        body.text = LabelUtils.getLabel(activity, "please_wait")

        val yesBtn = dialog.findViewById(R.id.txt_dialog_yes) as TextView
        val noBtn = dialog.findViewById(R.id.txt_dialog_no) as TextView
        noBtn.visibility = View.GONE

        val mediaPlayer = MediaPlayer().apply {
            setAudioAttributes(
                AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
            )
        }
        // The download callbacks check this flag, so a file that arrives after Cancel never
        // reaches the already released player.
        var cancelled = false

        voiceFile?.let {
            fileUtils.getSingleMusicFile(
                it.url,
                object : FileUtils.OnDownloadComplete {
                    // The downloaded local file is prepared synchronously and played at once.
                    override fun onSuccess(destinationFile: String) {
                        if (cancelled) return
                        mediaPlayer.apply {
                            setDataSource(destinationFile)
                            prepare()
                            start()
                        }
                        body.text = LabelUtils.getLabel(activity, "playing_press_cancel_to_stop")

                    }

                    // If the download fails, the player streams the source path instead and starts
                    // only once asynchronous preparation is done.
                    override fun onFailed(sourceFilePath: String) {
                        if (cancelled) return
                        mediaPlayer.apply {
                            setDataSource(sourceFilePath)
                            prepareAsync()
                            setOnPreparedListener {
                                start()
                                body.text =
                                    LabelUtils.getLabel(activity, "playing_press_cancel_to_stop")
                            }
                        }
                    }

                }
            )
        }

        yesBtn.text = LabelUtils.getLabel(activity, "cancel")

        // The player is stopped before it is released, and the flag is set first so that late
        // callbacks are ignored.
        yesBtn.setOnClickListener {
            cancelled = true
            mediaPlayer.stop()
            mediaPlayer.release()
            dialog.dismiss()
        }



        dialog.show()
    }
}
