// Replacement for PRDownloader's com.downloader.OnPauseListener (not served by the registry; see PRDownloader).
package com.downloader;

public interface OnPauseListener {
    void onPause();
}
