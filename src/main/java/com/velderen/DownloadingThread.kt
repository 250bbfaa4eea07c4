package com.velderen

import com.velderen.utils.FileUtils

/** Downloads one voice file into the sound folder; DownloadService runs several at once. */
class DownloadingThread(private val tag: String, private val fileUtils: FileUtils, private val url: String) : Runnable {
    override fun run() {
        fileUtils.downloadFile(tag, url)
    }
}
