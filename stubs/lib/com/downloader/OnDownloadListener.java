// Replacement for PRDownloader's com.downloader.OnDownloadListener (not served by the registry; see PRDownloader).
package com.downloader;

public interface OnDownloadListener {
    void onDownloadComplete();

    void onError(Error error);
}
