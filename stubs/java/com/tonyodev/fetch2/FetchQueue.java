// Stand-in (not the Fetch library's code): a small working download queue, one per application.
// Requests are fetched over HTTP into their files on worker threads; every callback and listener
// event runs on the main thread. Pause stops the transfer, resume and retry fetch the file again,
// delete also removes the file, remove only forgets the download. Nothing is kept across processes.
package com.tonyodev.fetch2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tonyodev.fetch2core.DownloadBlock;
import com.tonyodev.fetch2core.Func;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

final class FetchQueue implements Fetch {
    private static final Map<Context, FetchQueue> QUEUES = new WeakHashMap<>();

    private final Map<Integer, Item> downloads = Collections.synchronizedMap(new LinkedHashMap<>());
    private final List<FetchListener> listeners = new CopyOnWriteArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService workers;

    private FetchQueue(int concurrentLimit) {
        workers = Executors.newFixedThreadPool(Math.max(concurrentLimit, 1), runnable -> {
            Thread thread = new Thread(runnable, "fetch-worker");
            thread.setDaemon(true);
            return thread;
        });
    }

    static synchronized FetchQueue of(FetchConfiguration configuration) {
        return QUEUES.computeIfAbsent(configuration.appContext, context -> new FetchQueue(configuration.concurrentLimit));
    }

    @Override
    public Fetch enqueue(Request request, Func<Request> func, Func<Error> func2) {
        Item existing = downloads.get(request.getId());
        if (existing != null && existing.status != Status.COMPLETED) {
            main.post(() -> func2.call(Error.REQUEST_ALREADY_EXIST));
            return this;
        }
        Item item = new Item(request);
        downloads.put(item.getId(), item);
        main.post(() -> func.call(request));
        emit(item, listener -> listener.onAdded(item));
        start(item);
        return this;
    }

    @Override
    public Fetch getDownloads(Func<List<Download>> func) {
        List<Download> list;
        synchronized (downloads) {
            list = new ArrayList<>(downloads.values());
        }
        main.post(() -> func.call(list));
        return this;
    }

    @Override
    public Fetch addListener(FetchListener listener) {
        listeners.add(listener);
        return this;
    }

    @Override
    public Fetch pause(int id) {
        Item item = downloads.get(id);
        if (item != null && (item.status == Status.QUEUED || item.status == Status.DOWNLOADING)) {
            item.status = Status.PAUSED;
            emit(item, listener -> listener.onPaused(item));
        }
        return this;
    }

    @Override
    public Fetch resume(int id) {
        Item item = downloads.get(id);
        if (item != null && item.status == Status.PAUSED) {
            emit(item, listener -> listener.onResumed(item));
            start(item);
        }
        return this;
    }

    @Override
    public Fetch retry(int id) {
        Item item = downloads.get(id);
        if (item != null && (item.status == Status.FAILED || item.status == Status.CANCELLED)) {
            start(item);
        }
        return this;
    }

    @Override
    public Fetch delete(int id) {
        Item item = downloads.remove(id);
        if (item != null) {
            item.status = Status.DELETED;
            new File(item.request.getFile()).delete();
            emit(item, listener -> listener.onDeleted(item));
        }
        return this;
    }

    @Override
    public Fetch remove(int id) {
        Item item = downloads.remove(id);
        if (item != null) {
            item.status = Status.REMOVED;
            emit(item, listener -> listener.onRemoved(item));
        }
        return this;
    }

    @Override
    public Fetch removeAll() {
        List<Integer> ids;
        synchronized (downloads) {
            ids = new ArrayList<>(downloads.keySet());
        }
        for (int id : ids) {
            remove(id);
        }
        return this;
    }

    private void start(Item item) {
        item.status = Status.QUEUED;
        item.error = Error.NONE;
        emit(item, listener -> listener.onQueued(item, false));
        int run = ++item.runs;
        // Workers take runs in the order they are submitted, so the Request's priority has no
        // effect, unlike Fetch, which starts higher-priority downloads first.
        workers.execute(() -> transfer(item, run));
    }

    private void emit(Item item, Consumer<FetchListener> event) {
        main.post(() -> {
            for (FetchListener listener : listeners) {
                event.accept(listener);
            }
        });
    }

    /** Runs on a worker; stops quietly once the item is no longer downloading (paused, removed). */
    private void transfer(Item item, int run) {
        synchronized (item) {
            if (item.status != Status.QUEUED || item.runs != run) {
                return;
            }
            item.status = Status.DOWNLOADING;
        }
        emit(item, listener -> listener.onStarted(item, new ArrayList<DownloadBlock>(), 1));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(item.request.getUrl()).openConnection();
            for (Map.Entry<String, String> header : item.request.getHeaders().entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (connection.getResponseCode() >= 400) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            item.total = connection.getContentLengthLong();
            item.downloaded = 0;
            File file = new File(item.request.getFile());
            file.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                int lastProgress = -1;
                while ((count = in.read(buffer)) != -1) {
                    if (item.status != Status.DOWNLOADING || item.runs != run) {
                        return;
                    }
                    out.write(buffer, 0, count);
                    item.downloaded += count;
                    if (item.getProgress() != lastProgress) {
                        lastProgress = item.getProgress();
                        // ETA and speed are always -1 here; Fetch reports estimates for both.
                        emit(item, listener -> listener.onProgress(item, -1, -1));
                    }
                }
            }
            if (item.status == Status.DOWNLOADING && item.runs == run) {
                item.total = item.downloaded;
                item.status = Status.COMPLETED;
                emit(item, listener -> listener.onCompleted(item));
            }
        } catch (IOException e) {
            if (item.status == Status.DOWNLOADING) {
                item.status = Status.FAILED;
                item.error = e.getMessage() != null && e.getMessage().startsWith("HTTP ") ? Error.REQUEST_NOT_SUCCESSFUL : Error.UNKNOWN;
                emit(item, listener -> listener.onError(item, item.error, e));
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static final class Item implements Download {
        final Request request;
        final long created = System.currentTimeMillis();
        volatile Status status = Status.ADDED;
        volatile Error error = Error.NONE;
        volatile long downloaded;
        volatile long total = -1;
        volatile int runs;

        Item(Request request) {
            this.request = request;
        }

        public int getId() {
            return request.getId();
        }

        public String getUrl() {
            return request.getUrl();
        }

        public String getFile() {
            return request.getFile();
        }

        public Status getStatus() {
            return status;
        }

        public Error getError() {
            return error;
        }

        public int getProgress() {
            return total > 0 ? (int) (downloaded * 100 / total) : -1;
        }

        public long getCreated() {
            return created;
        }
    }
}
