// Replacement for PRDownloader's com.downloader.OnCancelListener (not served by the registry; see PRDownloader).
package com.downloader;

public interface OnCancelListener {
    void onCancel();
}
