/*
 * Relays seek bar movement to the voice volume. Each progress change is stored on app, passed to
 * the music service when one exists, and saved in preferences under PREF_MAIN_VOICE_VOL.
 */
package com.velderen.activity

import android.widget.SeekBar
import com.velderen.ServiceUtil
import com.velderen.app
import com.velderen.utils.PrefUtils

class VoiceVolumeSeekBarListener internal constructor() : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        app.main_voice_vol = progress
        if (ServiceUtil.getInstance().musicService != null) {
            // setVoiceVolume takes a fraction, so progress 80 becomes 0.8f.
            ServiceUtil.getInstance().musicService.setVoiceVolume(progress / 100f)
        }
        PrefUtils.putInt("PREF_MAIN_VOICE_VOL", progress)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {}
    override fun onStopTrackingTouch(seekBar: SeekBar?) {}
}
