/*
 * Lists background music or sound entries, and type decides which activity callback receives the
 * chosen index: "music" goes to musicItemPosition and anything else goes to soundItemPosition.
 * Selection is single: a click clears every isSelected flag, sets the clicked one and rebinds all
 * rows. The play icon opens a dialog that fetches the entry's audio through FileUtils and plays
 * it. The dialog's only button stops and releases the player, and it sets a flag so that a
 * download callback arriving later leaves the released player alone.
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
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.velderen.R
import com.velderen.activity.SettingActivity
import com.velderen.model.BGMusicAudio
import com.velderen.utils.FileUtils
import com.velderen.utils.LabelUtils

class BGMusicSoundAdapter(
    val activity: SettingActivity,
    var bgMusicSoundList: List<BGMusicAudio>,
    var type: String
) :
    RecyclerView.Adapter<BGMusicSoundAdapter.ViewHolder>() {

    /**
     * One FileUtils instance is created per adapter and shared by every dialog it opens.
     */
    var fileUtils: FileUtils = FileUtils(activity)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(activity).inflate(R.layout.item_music, parent, false)
        )
    }

    override fun getItemCount(): Int {
        return bgMusicSoundList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val bgMusicData = bgMusicSoundList[position]

        // The stroked background marks the one selected entry.
        if (bgMusicSoundList[position].isSelected) {
            holder.layoutMusic.background =
                ResourcesCompat.getDrawable(
                    activity.resources,
                    R.drawable.rectangle_background_stroke,
                    activity.theme
                )
        } else {
            holder.layoutMusic.background =
                ResourcesCompat.getDrawable(
                    activity.resources,
                    R.drawable.rectangle_background,
                    activity.theme
                )
        }

        Log.e("musicName", LabelUtils.getLabel(activity, bgMusicData.name_key))
        holder.txtMusic.text = LabelUtils.getLabel(activity, bgMusicData.name_key)
        // The text view is set selected for every row, whatever the model's isSelected value.
        holder.txtMusic.isSelected = true

        // The activity is notified first, then the model flags are reset so that exactly one entry
        // stays selected.
        holder.layoutMusic.setOnClickListener {
            if (type == "music") {
                activity.musicItemPosition(position)
            } else {
                activity.soundItemPosition(position)
            }

            for (i in bgMusicSoundList.indices)
                bgMusicSoundList[i].isSelected = false

            bgMusicSoundList[position].isSelected = true
            notifyDataSetChanged()
        }

        holder.imgPlay.setOnClickListener {
            showMediaDialog(position)
        }

        Glide.with(activity).load(bgMusicData.image).into(holder.imgMusic)
    }

    /**
     * Builds and shows a borderless, untitled confirmation dialog that plays the entry at
     * position, with its header showing that entry's label.
     */
    private fun showMediaDialog(position: Int) {
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // The dialog can't be dismissed by back or an outside tap, so the player is stopped and
        // released through the button below.
        dialog.setCancelable(false)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setContentView(R.layout.dialog_confirm)

        val txtHeader = dialog.findViewById(R.id.txt_dialog_header) as TextView
        txtHeader.text = LabelUtils.getLabel(activity, bgMusicSoundList[position].name_key)
        val txtMessage = dialog.findViewById(R.id.txt_dialog_message) as TextView
        txtMessage.text = LabelUtils.getLabel(activity, "please_wait")

        val txtNo = dialog.findViewById(R.id.txt_dialog_no) as TextView
        // Only the second button stays visible, and it is relabeled as cancel.
        txtNo.visibility = View.GONE

        val mediaPlayer = MediaPlayer()

        mediaPlayer.setAudioAttributes(
            AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build()
        )
        // Set by cancel, and checked by both download callbacks so they skip the player once it
        // has been released.
        var cancelled = false

        fileUtils.getSingleMusicFile(
            bgMusicSoundList[position].audio,
            object : FileUtils.OnDownloadComplete {
                // The downloaded file is prepared synchronously, then started, and the message
                // switches to the playing text.
                override fun onSuccess(destinationFile: String) {
                    if (cancelled) return
                    mediaPlayer.setDataSource(destinationFile)
                    mediaPlayer.prepare()
                    mediaPlayer.start()
                    txtMessage.text = LabelUtils.getLabel(activity, "playing_press_cancel_to_stop")
                }

                // On failure, playback uses sourceFilePath and prepares it asynchronously,
                // starting only once the prepared listener fires.
                override fun onFailed(sourceFilePath: String) {
                    if (cancelled) return
                    mediaPlayer.setDataSource(sourceFilePath)
                    mediaPlayer.prepareAsync()
                    mediaPlayer.setOnPreparedListener {
                        it.start()
                        txtMessage.text =
                            LabelUtils.getLabel(activity, "playing_press_cancel_to_stop")
                    }
                }
            })

        val txtYes = dialog.findViewById(R.id.txt_dialog_yes) as TextView
        txtYes.text = LabelUtils.getLabel(activity, "cancel")
        // Cancel stops and releases the player, so it must not be reused after this.
        txtYes.setOnClickListener {
            cancelled = true
            mediaPlayer.stop()
            mediaPlayer.release()
            dialog.dismiss()
        }

        dialog.show()
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imgMusic: AppCompatImageView = view.findViewById(R.id.img_music)
        val imgPlay: AppCompatImageView = view.findViewById(R.id.img_play)
        val txtMusic: AppCompatTextView = view.findViewById(R.id.txt_music)
        val layoutMusic: ConstraintLayout = view.findViewById(R.id.layout_music)
    }
}
