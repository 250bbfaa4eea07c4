// Replacement for PRDownloader's com.downloader.Error (not served by the registry; see PRDownloader).
package com.downloader;

public class Error {
    private final Exception connectionException;

    Error(Exception connectionException) {
        this.connectionException = connectionException;
    }

    public Exception getConnectionException() {
        return connectionException;
    }
}
