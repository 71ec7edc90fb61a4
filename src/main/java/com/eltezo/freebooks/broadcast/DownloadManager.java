/*
 * Keeps a process-wide, thread-safe map from download id to its DownloadRunnable, so a
 * notification action can stop a download by id. stopDownload signals the runnable and drops its
 * entry, and an unknown id is ignored. Adding an id twice keeps only the newer runnable.
 */
package com.eltezo.freebooks.broadcast;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DownloadManager {
    private static final Map<String, DownloadRunnable> downloads = new ConcurrentHashMap<>();

    public static void addDownload(String downloadId, DownloadRunnable runnable) {
        downloads.put(downloadId, runnable);
    }

    public static void stopDownload(String downloadId) {
        DownloadRunnable runnable = downloads.get(downloadId);
        if (runnable != null) {
            runnable.stopDownload();
            downloads.remove(downloadId);
        }
    }

    /** Drops a download that has ended, so its runnable and Context are not kept. */
    public static void removeDownload(String downloadId) {
        downloads.remove(downloadId);
    }
}
