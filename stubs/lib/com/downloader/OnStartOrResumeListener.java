// Replacement for PRDownloader's com.downloader.OnStartOrResumeListener (not served by the registry; see PRDownloader).
package com.downloader;

public interface OnStartOrResumeListener {
    void onStartOrResume();
}
