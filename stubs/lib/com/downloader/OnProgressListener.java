// Replacement for PRDownloader's com.downloader.OnProgressListener (not served by the registry; see PRDownloader).
package com.downloader;

public interface OnProgressListener {
    void onProgress(Progress progress);
}
