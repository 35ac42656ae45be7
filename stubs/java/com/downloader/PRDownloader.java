// Stand-in for PRDownloader (not served by a reachable registry): downloads a URL with OkHttp into
// dirPath/fileName on a background thread and reports start, progress, cancel, completion and errors
// on the main thread.
package com.downloader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class PRDownloader {
    private static final OkHttpClient client = new OkHttpClient();
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    private static final Handler main = new Handler(Looper.getMainLooper());
    private static final AtomicInteger ids = new AtomicInteger();

    // Nothing to set up: the stand-in keeps no database and shares one OkHttp client.
    public static void initialize(Context context) {
    }

    public static void initialize(Context context, PRDownloaderConfig config) {
    }

    public static DownloadRequestBuilder download(String url, String dirPath, String fileName) {
        return new DownloadRequestBuilder(url, dirPath, fileName);
    }

    public static class DownloadRequestBuilder {
        private final String url, dirPath, fileName;

        DownloadRequestBuilder(String url, String dirPath, String fileName) {
            this.url = url;
            this.dirPath = dirPath;
            this.fileName = fileName;
        }

        public DownloadRequest build() {
            return new DownloadRequest(url, dirPath, fileName);
        }
    }

    public static class DownloadRequest {
        private final String url, dirPath, fileName;
        private OnStartOrResumeListener onStartOrResume;
        private OnCancelListener onCancel;
        private OnProgressListener onProgress;

        DownloadRequest(String url, String dirPath, String fileName) {
            this.url = url;
            this.dirPath = dirPath;
            this.fileName = fileName;
        }

        public DownloadRequest setOnStartOrResumeListener(OnStartOrResumeListener listener) {
            onStartOrResume = listener;
            return this;
        }

        // a download here never pauses, so this listener is never called
        public DownloadRequest setOnPauseListener(OnPauseListener listener) {
            return this;
        }

        public DownloadRequest setOnCancelListener(OnCancelListener listener) {
            onCancel = listener;
            return this;
        }

        public DownloadRequest setOnProgressListener(OnProgressListener listener) {
            onProgress = listener;
            return this;
        }

        /** Starts the download and returns its id. */
        public int start(OnDownloadListener listener) {
            Call call = client.newCall(new Request.Builder().url(url).build());
            executor.execute(() -> run(call, listener));
            // The id is a running count, so the same URL and path downloaded twice get two ids;
            // the library derives the id from url, dirPath and fileName.
            return ids.incrementAndGet();
        }

        private void run(Call call, OnDownloadListener listener) {
            if (onStartOrResume != null) main.post(onStartOrResume::onStartOrResume);
            try (Response response = call.execute()) {
                if (!response.isSuccessful()) throw new IOException("HTTP " + response.code() + " for " + url);
                ResponseBody body = response.body();
                long total = body.contentLength();
                // Bytes go straight to the final file with no resume, so a failed download leaves
                // a partial file there; the library writes to a temporary file and renames it on
                // completion.
                File file = new File(dirPath, fileName);
                file.getParentFile().mkdirs();
                try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    long done = 0;
                    long reported = -1;
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                        done += n;
                        // progress only against a known length, once per percent
                        if (onProgress != null && total > 0 && done * 100 / total != reported) {
                            reported = done * 100 / total;
                            Progress progress = new Progress(done, total);
                            main.post(() -> onProgress.onProgress(progress));
                        }
                    }
                }
                main.post(listener::onDownloadComplete);
            } catch (IOException e) {
                if (call.isCanceled() && onCancel != null) main.post(onCancel::onCancel);
                else main.post(() -> listener.onError(new Error(e)));
            }
        }
    }
}
