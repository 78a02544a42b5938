/*
 * Downloads content packs over HTTP on a bounded thread pool, writes them into a per-pack
 * directory through a PackWriter, and reports start, progress, error and finish as DownloadEvents
 * on the default EventBus. loadPack submits one DownloadTask per pack id unless one is still
 * running, and pendingFutures, guarded by the instance lock, tracks each task until the task
 * removes its own entry. An OkHttp interceptor reads the packId request header and wraps each
 * response body, so every read updates the pack's received bytes and posts a percentage. Relative
 * pack URLs are tried against each server URL in order.
 */
package com.ixlevia.pipcamera.download;

import com.ixlevia.photostudio.core.AppContext;
import com.ixlevia.photostudio.data.ContentPack;
import com.ixlevia.photostudio.data.events.DownloadEvent;
import com.ixlevia.photostudio.packs.PackSource;
import com.ixlevia.photostudio.utils.AppConstants;
import com.ixlevia.photostudio.utils.FileIOTools;
import com.ixlevia.photostudio.utils.packs.PackWriter;
import com.ixlevia.photostudio.utils.packs.PostDownloadListener;
import com.ixlevia.pipcamera.db.PackageItem;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

import org.greenrobot.eventbus.EventBus;

public class PackDownloader extends PackSource {
    /**
     * Shared by all tasks; its interceptor means every request through it must carry the packId
     * header.
     */
    private OkHttpClient client;

    private PostDownloadListener listener;

    /**
     * Keyed by pack id; an entry lives from submit until the end of the task's run, so isLoaded is
     * true only when no task is queued or running.
     */
    private HashMap<Integer, Future> pendingFutures;

    private ThreadPoolExecutor executor;

    public PackDownloader(PostDownloadListener listener) {
        this.listener = listener;
        // Progress from the wrapped response body is forwarded to notifyDownloadUpdate, which
        // drops the tag.
        PackSource.ProgressListener<Object> progressListener = (packId, progress, done, tag) -> notifyDownloadUpdate(packId, progress, done, tag);
        pendingFutures = new HashMap<>();
        client = new OkHttpClient.Builder()
                .connectTimeout(30L, TimeUnit.SECONDS)
                .readTimeout(30L, TimeUnit.SECONDS)
                .writeTimeout(30L, TimeUnit.SECONDS)
                .addInterceptor(chain -> applyProgressInterceptor(progressListener, chain))
                .build();

        int cores = Runtime.getRuntime().availableProcessors();
        // Two threads per core plus one, capped at 10: 4 cores give 9 threads, 8 cores give 17,
        // which is capped to 10.
        int corePoolSize = cores * 2 + 1;
        if (corePoolSize > 10) {
            corePoolSize = 10;
        }

        // Max equals core size and the queue is unbounded, so extra downloads wait in the queue
        // instead of adding threads; the 20 ms keep-alive does not apply to core threads.
        int maxSize = corePoolSize;
        int keepAliveTimeout = 20;
        TimeUnit timeUnit = TimeUnit.MILLISECONDS;
        LinkedBlockingQueue<Runnable> blockingQueue = new LinkedBlockingQueue<>();

        executor = new ThreadPoolExecutor(corePoolSize, maxSize, keepAliveTimeout, timeUnit, blockingQueue);
    }

    private static Response applyProgressInterceptor(ProgressListener<Object> progressListener, Interceptor.Chain chain) throws IOException {
        // Integer.parseInt throws on a missing or non-numeric header, before the request is sent.
        int packId = Integer.parseInt(chain.request().header("packId"));
        Response originalResponse = chain.proceed(chain.request());
        // The body is swapped for a progress-reporting wrapper; progress flows only while the
        // caller reads it.
        return originalResponse.newBuilder()
                .body(new ProgressResponseBody(packId, originalResponse.body(), progressListener)).build();
    }

    private void notifyDownloadUpdate(int packId, int progress, boolean done, Object tag) {
        // The final read, with done true, posts nothing; the finish event comes from
        // postDownloadFinished instead.
        if (!done) {
            postDownloadProgress(packId, progress, null);
        }
    }

    public void postDownloadProgress(int packId, int progress, Object tag) {
        // Kind 2 carries the percentage; the sibling methods post 1 for start, 3 for finish and 4
        // for error.
        EventBus.getDefault().post(new DownloadEvent(2, packId, progress));
    }

    public void postDownloadError(int packId, int errorCode, String message, Object tag) {
        EventBus.getDefault().post(new DownloadEvent(4, packId, errorCode, message));
    }

    public void postDownloadStarted(int id, Object tag) {
        EventBus.getDefault().post(new DownloadEvent(1, id, 0));
    }

    @Override
    public synchronized void loadPack(ContentPack pack) {
        int id = pack.getId();
        DownloadTask task = new DownloadTask(client, id);

        if (!isDownloading(id)) {
            Future future = executor.submit(task);
            pendingFutures.put(id, future);
        }
    }

    @Override
    public synchronized boolean isLoaded() {
        // True once every submitted task has reached the end of its run and removed its entry.
        return pendingFutures.isEmpty();
    }

    @Override
    public synchronized boolean isDownloading(int id) {
        Future future = pendingFutures.get(id);
        // Only an entry whose future has not completed counts as a running download.
        return future != null && !future.isDone();
    }

    public void postDownloadFinished(int packId, Object tag) {
        // The post-download listener runs only if the registry now marks the pack installed, so
        // error paths that call this still post the finish event without triggering it.
        ContentPack pack = AppContext.getPackRegistry().getPack(packId);
        if (pack != null && pack.isInstalled()) {
            listener.onPostDownload(packId);
        }
        EventBus.getDefault().post(new DownloadEvent(3, packId, 0));
    }

    /**
     * Wraps a response body so that reading it through source() reports progress for one pack id.
     */
    private static class ProgressResponseBody extends ResponseBody {
        private final ProgressListener<Object> listener;
        private final int packId;
        private final ResponseBody originalBody;
        private BufferedSource bufferedSource;
        /**
         * Looked up once at construction; every read writes the running byte count into it.
         */
        private ContentPack pack;

        ProgressResponseBody(int packId, ResponseBody responseBody, ProgressListener<Object> listener) {
            this.packId = packId;
            this.originalBody = responseBody;
            this.listener = listener;
            this.pack = AppContext.getPackRegistry().getPack(packId);
        }

        private Source wrapSource(Source source) {
            return new ForwardingSource(source) {
                // Running total across reads of this source; the end-of-stream -1 adds nothing.
                long totalBytes = 0L;

                @Override
                public long read(Buffer cb, long count) throws IOException {
                    long bytesRead = super.read(cb, count);
                    totalBytes += bytesRead != -1 ? bytesRead : 0;
                    pack.setReceivedBytes((int) totalBytes);
                    // an unknown length (-1) reports 0 until the end
                    long length = originalBody.contentLength();
                    // Example: 512 of 2048 bytes read gives 25; done is true only on the read that
                    // returns -1.
                    listener.update(packId, length > 0 ? (int) ((double) totalBytes / length * 100) : 0, bytesRead == -1, null);
                    return bytesRead;
                }
            };
        }

        @Override
        public MediaType contentType() {
            return originalBody.contentType();
        }

        @Override
        public long contentLength() {
            return originalBody.contentLength();
        }

        @Override
        public BufferedSource source() {
            // Built once, so repeated source() calls share one wrapper and one byte counter.
            if (bufferedSource == null) {
                bufferedSource = Okio.buffer(wrapSource(originalBody.source()));
            }
            return bufferedSource;
        }

        @Override
        public void close() {
            super.close();
        }
    }

    /**
     * Runs one pack's download, attempt by attempt; as an inner class it posts events and clears
     * pendingFutures on the enclosing downloader.
     */
    private class DownloadTask implements Runnable {
        private final OkHttpClient client;
        private int packId;

        DownloadTask(OkHttpClient client, int packId) {
            this.client = client;
            this.packId = packId;
        }

        @Override
        public void run() {
            String originalUrl = AppContext.getPackRegistry().getPack(packId).getUrl();

            String[] urls = AppContext.getBannerSource().getServerUrls();
            String[] downloadUrls;
            // A relative pack URL is appended to each server URL, one attempt per server; an
            // absolute http(s) URL is tried once as is.
            if (!originalUrl.startsWith("http")) {
                downloadUrls = new String[urls.length];
                for (int i = 0; i < urls.length; i++) {
                    downloadUrls[i] = urls[i] + originalUrl;
                }

            } else {
                downloadUrls = new String[] { originalUrl };
            }

            // Success, an unsuccessful HTTP response and a final I/O error all break out; a
            // retryable IOException or any other exception moves on to the next URL.
            for (int i = 0; i < downloadUrls.length; i++) {
                String url = downloadUrls[i];

                // declared outside the try so they can be closed in finally
                Response response = null;
                InputStream inputStream = null, bufferedInputStream = null;
                PackWriter packWriter = null;
                try {
                    Request request = new Request.Builder()
                            .header("packId", String.valueOf(packId))
                            .url(url)
                            .build();

                    // Posted per attempt, so a retried pack reports start again.
                    postDownloadStarted(packId, null);

                    response = client.newCall(request).execute();
                    // A non-2xx response is not retried on other URLs: it posts error, then
                    // finish, and stops.
                    if (!response.isSuccessful()) {
                        postDownloadError(packId, response.code(), response.message(), null);
                        postDownloadFinished(packId, null);
                        break;
                    }

                    String mainDir = FileIOTools.getDataDir(AppContext.getContext());
                    PackageItem packageItem = (PackageItem) AppContext.getPackRegistry().getPack(packId);
                    // The registry entry must be a PackageItem; any other ContentPack type raises
                    // ClassCastException, which the general catch reports as -1.
                    String packageDir = FileIOTools.createDirectoryForPack(mainDir, packageItem.getName());

                    inputStream = response.body().byteStream();
                    bufferedInputStream = new BufferedInputStream(inputStream);

                    byte[] buffer = new byte[1024];
                    int count;
                    int bytesRead = 0;

                    // The writer gets the pack's key, IV and checksum from the registry and
                    // receives every chunk as it is read.
                    packWriter = new PackWriter(packageDir, AppContext.getPackRegistry().getPackKey(packId),
                            AppContext.getPackRegistry().getPackIv(packId), AppContext.getPackRegistry().getPackChecksum(packId));
                    // This stream reads through ProgressResponseBody, so progress events and
                    // received bytes update during the loop.
                    while ((count = bufferedInputStream.read(buffer)) > 0) {
                        packWriter.write(buffer, 0, count);
                        bytesRead += count;
                    }

                    // reads the descriptor, which sets the size compared below
                    packageItem.getPackageInfo();
                    // The install is recorded only when the byte count equals the descriptor's
                    // size; a mismatch throws into the general catch, which posts -1 and then
                    // tries the next URL.
                    if (packageItem.getSize() == bytesRead) {
                        packageItem.setPackagePath(packageDir);
                        packageItem.setReceivedBytes(bytesRead);
                        packageItem.setInstalled(true);
                        AppContext.getPackRegistry().updatePack(packageItem);
                    } else {
                        throw new Exception("Parse error in unpack files(" + packId + "): pack size = " +
                                packageItem.getSize() + ", bytesRead = " + bytesRead + ", url = " + url);
                    }
                    // Posted after the registry update, so postDownloadFinished sees the pack
                    // installed and calls the listener.
                    postDownloadFinished(packId, null);
                    break;
                } catch (IOException e) {
                    if (AppConstants.DEBUG_MODE) {
                        System.out.println("::::IOException step " + i + ": " + e);
                    }
                    String msg;
                    int errorCode;
                    if (response != null && !response.isSuccessful()) {
                        errorCode = response.code();
                        msg = response.message();
                    } else {
                        msg = e.toString();
                        // Example: an IOException whose text contains ENOSPC maps to 1006, an
                        // UnknownHostException to -100, anything else to -1.
                        if (msg.contains("No space left") || msg.contains("ENOSPC")) {
                            errorCode = 1006;
                        } else if (e instanceof UnknownHostException) {
                            errorCode = -100;
                        } else {
                            errorCode = -1;
                        }
                    }

                    // A full disk is never retried; other I/O errors move on until the last URL.
                    // With three URLs, failures at i = 0 and 1 continue, and i = 2 posts the error
                    // with device info and the index appended.
                    if (errorCode != 1006 && i < downloadUrls.length - 1) {
                        continue;
                    } else {
                        msg += FileIOTools.getExtraInfo(AppContext.getContext());
                        msg += " Index: " + i;
                        postDownloadError(packId, errorCode, msg, null);
                        break;
                    }
                } catch (Exception e) {
                    // Posts -1 with no break, so the loop goes on to the next URL; after the last
                    // one the task just ends.
                    String msg = e.toString() + FileIOTools.getExtraInfo(AppContext.getContext());
                    postDownloadError(packId, -1, msg, null);
                } finally {
                    // Runs after every attempt, including success and break, so each attempt's
                    // response and streams are closed before the next URL is tried.
                    if (response != null) response.close();
                    if (packWriter != null) packWriter.close();
                    FileIOTools.close(bufferedInputStream);
                    FileIOTools.close(inputStream);
                }
            }
            // after loadPack has put this task's future, so it is not left behind
            synchronized (PackDownloader.this) {
                pendingFutures.remove(packId);
            }
        }
    }
}
