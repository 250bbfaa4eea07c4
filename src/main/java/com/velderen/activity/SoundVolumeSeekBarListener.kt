/*
 * Relays seek bar movement to the sound volume. Each progress change is stored on app, passed to
 * the music service when one exists, and saved in preferences under PREF_BACK_SOUND_VOL.
 */
package com.velderen.activity

import android.widget.SeekBar
import com.velderen.ServiceUtil
import com.velderen.app
import com.velderen.utils.PrefUtils

class SoundVolumeSeekBarListener internal constructor() : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        app.back_sound_vol = progress
        if (ServiceUtil.getInstance().musicService != null) {
            // setSoundVolume takes a fraction, so progress 25 becomes 0.25f.
            ServiceUtil.getInstance().musicService.setSoundVolume(progress / 100f)
        }
        PrefUtils.putInt("PREF_BACK_SOUND_VOL", progress)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {}
    override fun onStopTrackingTouch(seekBar: SeekBar?) {}
}
