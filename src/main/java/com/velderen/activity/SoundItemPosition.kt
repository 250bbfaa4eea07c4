package com.velderen.activity

/** What the music / sound list of the settings sheet tells its screen when an item is picked. */
interface SoundItemPosition {
    fun musicItemPosition(position: Int)
    fun soundItemPosition(position: Int)
}
