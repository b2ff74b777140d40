/*
 * Fetches text and resumable files over HttpURLConnection, retrying failed requests up to
 * retryCount times. downloadFiles spreads items over a fixed pool and keeps one shared byte
 * counter that starts at the sum of the resume offsets; the first failure stops the rest.
 * downloadFile repeats fetch until the item's size is reached, and each fetch asks with a Range
 * header from the file position. The static fields and ServiceHandler track the engine's
 * background download, which the handler polls every 100 ms, then calls stop() and reports to
 * listener.
 */
package jp.co.talrovo.vaanigemalib.downloader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import common.CryptoUtil;
import common.StorageException;

/**
 * Plain HttpURLConnection downloads: a text file, and files that each go on from their offset with a
 * Range request, the bytes so far reported to the listener, which can stop them. The statics hold
 * the engine's background download, which runs in the download service and ServiceHandler polls.
 */
public class Downloader {
    public static Activity activity = null;
    /**
     * ServiceHandler tells this listener how the background download ended.
     */
    public static DownloadListener listener = null;
    public static String appId = null;
    /**
     * The save folder that DownloadConnection gives its DataDownloadTask.
     */
    public static String storagePath = null;
    /**
     * When set, ServiceHandler finishes activity after a successful end.
     */
    public static boolean closeAfterDownload = false;
    /**
     * Read by DownloadConnection when the service binds; off Wi-Fi, the run then ends with state
     * 5.
     */
    public static boolean useWifiOnly = false;
    /**
     * ServiceHandler polls its service, and stop() unbinds it.
     */
    public static DownloadConnection connection = null;
    public static ServiceHandler handler = null;
    /**
     * Cleared by stop().
     */
    public static boolean started = false;

    /** Sent as the Cookie header when a request names none. */
    public String cookie = null;
    /** How many times a failed request is tried again. */
    public int retryCount = 0;
    /** Bytes asked for per request; 0 asks for the rest of the file at once. */
    public int chunkSize = 0;
    /** How many files download at once. */
    public int threadCount = 1;

    /**
     * offset is where the local file resumes and size is where downloadFile stops; missing parent
     * folders of localPath are created.
     */
    public class DownloadItem {
        public String url;
        public String name;
        public long size;
        public long offset;
        public String localPath;
    }

    /**
     * Every method has a default, so an implementation overrides only what it needs. downloadFiles
     * calls only shouldStop and onProgress, and reports failure by throwing.
     */
    public interface DownloadListener {
        default void onProgress(String path, long bytes) {
        }

        default boolean shouldStop() {
            return false;
        }

        default void onError(String message) {
        }

        default void onSuccess() {
        }
    }

    /**
     * Tries up to retryCount + 1 times, so with retryCount 2 the third failure is thrown, whether
     * an I/O error or a non-2xx status from check. A cookie passed in wins over the field.
     */
    public String downloadText(String url, String cookie) throws IOException {
        for (int tries = 0; ; tries++) {
            HttpURLConnection conn = open(url, cookie != null ? cookie : this.cookie);
            try {
                check(conn, url);
                InputStream in = conn.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int len;
                while ((len = in.read(buf)) > 0)
                    out.write(buf, 0, len);
                in.close();
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                if (tries >= retryCount)
                    throw e;
            } finally {
                // Each attempt's connection is released, whether the attempt returned or failed.
                conn.disconnect();
            }
        }
    }

    /**
     * Downloads the items, threadCount at a time. The listener is asked once before anything
     * starts, then before each read; the first failure stops the rest and is thrown.
     */
    public void downloadFiles(Context context, List<DownloadItem> items, final DownloadListener listener)
            throws StorageException {
        if (listener.shouldStop())
            return;
        // Progress counts bytes across all items and includes resumed bytes from the start:
        // offsets 100 and 200 make the first report 300 plus the bytes read.
        final AtomicLong done = new AtomicLong();
        for (DownloadItem item : items)
            done.addAndGet(item.offset);
        final AtomicReference<String> error = new AtomicReference<String>();
        // The wrapper lets the first error stop every other download, since each asks shouldStop
        // before its next read. It runs on pool threads, so with threadCount above 1 the listener
        // is called from several threads at once.
        final DownloadListener each = new DownloadListener() {
            @Override
            public void onProgress(String path, long bytes) {
                listener.onProgress(path, bytes);
            }

            @Override
            public boolean shouldStop() {
                return error.get() != null || listener.shouldStop();
            }
        };
        // threadCount must be at least 1, or newFixedThreadPool throws IllegalArgumentException.
        ExecutorService pool = Executors.newFixedThreadPool(threadCount);
        List<Future<?>> futures = new ArrayList<Future<?>>();
        for (final DownloadItem item : items) {
            futures.add(pool.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        downloadFile(item, done, each);
                    } catch (IOException e) {
                        // compareAndSet keeps only the first failure's message.
                        error.compareAndSet(null, "ダウンロードに失敗しました。(" + item.name + ")\n" + e.getMessage());
                    }
                }
            }));
        }
        try {
            // Waits for every item, so no download is still writing when the error, if any, is
            // thrown.
            for (Future<?> future : futures)
                future.get();
        } catch (InterruptedException e) {
            // A cancel: the downloads see it through shouldStop.
        } catch (ExecutionException e) {
            // A runtime exception inside a download arrives here, wrapped in ExecutionException.
            error.compareAndSet(null, e.getCause().toString());
        } finally {
            // shutdown() accepts no new work and does not interrupt downloads still running.
            pool.shutdown();
        }
        // An interrupt with no error returns normally, just like a finished run.
        if (error.get() != null)
            throw new StorageException(error.get());
    }

    private void downloadFile(DownloadItem item, AtomicLong done, DownloadListener listener) throws IOException {
        File target = new File(item.localPath);
        target.getParentFile().mkdirs();
        // The "rw" mode keeps the bytes already on disk, so seeking to offset resumes after them.
        try (RandomAccessFile file = new RandomAccessFile(target, "rw")) {
            file.seek(item.offset);
            // failures counts across the whole file and is not reset after a good request, so with
            // retryCount 1 the second failed fetch is thrown.
            int failures = 0;
            // A stop leaves the loop with the file short of size and no error.
            while (file.getFilePointer() < item.size && !listener.shouldStop()) {
                try {
                    // A fetch that fails part way keeps the bytes it wrote, so the next one asks
                    // from the new position.
                    fetch(item, file, done, listener);
                } catch (IOException e) {
                    if (++failures > retryCount)
                        throw e;
                }
            }
        }
    }

    /** One request from the file's position, to the end or one chunk further. */
    private void fetch(DownloadItem item, RandomAccessFile file, AtomicLong done, DownloadListener listener)
            throws IOException {
        long pos = file.getFilePointer();
        HttpURLConnection conn = open(item.url, cookie);
        // Position 0 without chunks sends no Range. Position 1000 asks for bytes=1000-1499 with
        // chunkSize 500, and for bytes=1000- with chunkSize 0.
        if (pos > 0 || chunkSize > 0)
            conn.setRequestProperty("Range", "bytes=" + pos + "-" + (chunkSize > 0 ? String.valueOf(pos + chunkSize - 1) : ""));
        try {
            // check throws for non-2xx, and any other 2xx than 206 counts as a full answer, which
            // at position 0 is simply written.
            if (check(conn, item.url) != HttpURLConnection.HTTP_PARTIAL && pos > 0) {
                // The server sent the whole file: it is written again from the start.
                done.addAndGet(-pos);
                file.setLength(0);
                file.seek(0);
            }
            // start is taken after the possible reset, to see whether this request wrote anything.
            long start = file.getFilePointer();
            InputStream in = conn.getInputStream();
            byte[] buf = new byte[8192];
            int len;
            // shouldStop is checked before every read, so a stop ends the transfer within one 8 KB
            // buffer.
            while (!listener.shouldStop() && (len = in.read(buf)) > 0) {
                file.write(buf, 0, len);
                listener.onProgress(item.localPath, done.addAndGet(len));
            }
            in.close();
            // An empty answer counts as a failure, so downloadFile's retry limit ends a server
            // that keeps sending nothing.
            if (file.getFilePointer() == start && !listener.shouldStop())
                throw new IOException("データを受信できませんでした。" + item.url);
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Every request gets 30-second connect and read timeouts and the shared User-Agent; a Cookie
     * header is sent only when one is given.
     */
    private static HttpURLConnection open(String url, String cookie) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(30000);
        conn.setReadTimeout(30000);
        conn.setRequestProperty("User-Agent", CryptoUtil.USER_AGENT);
        if (cookie != null)
            conn.setRequestProperty("Cookie", cookie);
        return conn;
    }

    /**
     * Accepts every 2xx, such as 200 or 206 (206 / 100 is 2), and throws for the rest, 304
     * included. The code is returned so fetch can tell a partial answer from a full one.
     */
    private static int check(HttpURLConnection conn, String url) throws IOException {
        int code = conn.getResponseCode();
        if (code / 100 != 2)
            throw new IOException("HTTP " + code + " " + url);
        return code;
    }

    /** Ends the background download: no more polling, the task cancelled, the service unbound and stopped. */
    public static void stop() {
        // Removing the pending what-0 messages ends the poll.
        if (handler != null) {
            handler.removeMessages(0);
            handler = null;
        }
        // With no bound service there is nothing to cancel or unbind.
        if (connection != null && connection.service != null) {
            VAAnigemaLibDownloadService3 service = connection.service;
            // A cancel also ends a DataDownloadTask's wait for confirmation.
            if (service.task != null)
                service.task.cancel(true);
            Context context = service.getApplicationContext();
            context.unbindService(connection);
            // stopService also ends the service if it was started, which unbinding alone would
            // not.
            context.stopService(new Intent(context, VAAnigemaLibDownloadService3.class));
            connection.service = null;
        }
        started = false;
    }

    /**
     * Polls the background download on the main thread until the service reports its end (4 done,
     * 5 error, 6 cancelled, 7 nothing to download), then stops it and tells the listener.
     */
    public static class ServiceHandler extends Handler {
        /**
         * Bound to the main looper whatever thread builds it, so handleMessage and the listener
         * calls run on the main thread.
         */
        public ServiceHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            VAAnigemaLibDownloadService3 service = connection != null ? connection.service : null;
            // When not bound, still holding a task, or below state 4, it checks again in 100 ms.
            if (service == null || service.task != null || service.state < 4) {
                sendMessageDelayed(obtainMessage(0), 100);
                return;
            }
            // State, message, listener and activity are read before stop(), which unbinds the
            // service and clears connection.service.
            int state = service.state;
            String message = service.errorMessage;
            DownloadListener result = listener;
            Activity act = activity;
            stop();
            if (state == 5) {
                result.onError(message);
            } else if (state == 6) {
                result.onError("ダウンロードをキャンセルしました。");
            } else {
                // States 4 and 7 both end here as a success.
                result.onSuccess();
                if (closeAfterDownload && act != null)
                    act.finish();
            }
        }
    }
}
