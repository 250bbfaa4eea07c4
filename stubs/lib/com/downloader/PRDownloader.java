// Replacement for PRDownloader (com.downloader, not served by the registry): downloads with OkHttp on background threads into dirPath/fileName (via fileName.temp), listeners called on the main thread.
package com.downloader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class PRDownloader {
    /**
     * Ids here count up from 1 within the process. The library instead derives an id from url,
     * folder and file name, so the same file gets the same id again.
     */
    private static final AtomicInteger IDS = new AtomicInteger();
    private static final ExecutorService POOL = Executors.newFixedThreadPool(3, r -> {
        Thread t = new Thread(r, "PRDownloader");
        t.setDaemon(true);
        return t;
    });
    private static OkHttpClient client = new OkHttpClient();

    public static void initialize(Context context, PRDownloaderConfig config) {
        client = new OkHttpClient.Builder()
                .readTimeout(config.readTimeout, TimeUnit.MILLISECONDS)
                .connectTimeout(config.connectTimeout, TimeUnit.MILLISECONDS)
                .build();
    }

    public static DownloadRequestBuilder download(String url, String dirPath, String fileName) {
        return new DownloadRequestBuilder(url, dirPath, fileName);
    }

    public static class DownloadRequestBuilder {
        private final DownloadRequest request;

        DownloadRequestBuilder(String url, String dirPath, String fileName) {
            request = new DownloadRequest(url, new File(dirPath, fileName));
        }

        /** Accepted for compatibility: nothing here reads tags. */
        public DownloadRequestBuilder setTag(Object tag) {
            return this;
        }

        public DownloadRequest build() {
            return request;
        }
    }

    public static class DownloadRequest {
        private final String url;
        private final File file;
        private OnStartOrResumeListener onStartOrResume;
        private OnProgressListener onProgress;

        DownloadRequest(String url, File file) {
            this.url = url;
            this.file = file;
        }

        public DownloadRequest setOnStartOrResumeListener(OnStartOrResumeListener listener) {
            onStartOrResume = listener;
            return this;
        }

        /** Accepted for compatibility: this replacement has no pause, so the listener is never called. */
        public DownloadRequest setOnPauseListener(OnPauseListener listener) {
            return this;
        }

        /** Accepted for compatibility: this replacement has no cancel, so the listener is never called. */
        public DownloadRequest setOnCancelListener(OnCancelListener listener) {
            return this;
        }

        public DownloadRequest setOnProgressListener(OnProgressListener listener) {
            onProgress = listener;
            return this;
        }

        /** Starts the download; returns its id. */
        public int start(OnDownloadListener listener) {
            POOL.execute(() -> run(listener));
            return IDS.incrementAndGet();
        }

        private void run(OnDownloadListener listener) {
            Handler main = new Handler(Looper.getMainLooper());
            if (onStartOrResume != null) main.post(onStartOrResume::onStartOrResume);
            File temp = new File(file.getPath() + ".temp");
            try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
                if (!response.isSuccessful()) throw new IOException("HTTP " + response.code() + " for " + url);
                long total = response.body().contentLength();
                long done = 0;
                byte[] buffer = new byte[8192];
                // The temp file is always written from its start. The library can resume a partial
                // .temp file with a range request; this stub cannot.
                try (InputStream in = response.body().byteStream(); OutputStream out = Files.newOutputStream(temp.toPath())) {
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                        done += n;
                        if (onProgress != null) {
                            Progress progress = new Progress(done, total);
                            main.post(() -> onProgress.onProgress(progress));
                        }
                    }
                }
                if (!temp.renameTo(file)) throw new IOException("Cannot rename " + temp + " to " + file);
                main.post(listener::onDownloadComplete);
            } catch (IOException e) {
                temp.delete();
                main.post(() -> listener.onError(new Error(e)));
            }
        }
    }
}
