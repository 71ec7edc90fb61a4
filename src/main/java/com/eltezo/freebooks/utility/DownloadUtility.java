package com.eltezo.freebooks.utility;

import android.content.Context;

import com.eltezo.freebooks.broadcast.DownloadManager;
import com.eltezo.freebooks.broadcast.DownloadRunnable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

/**
 * Background downloads without Fetch: each runs a DownloadRunnable on its own thread, registered in
 * DownloadManager under the id its notification's Cancel action carries.
 */
public class DownloadUtility {

    /**
     * Keeps letters, digits, spaces, dots, dashes and underscores, so a title is a safe file name.
     */
    public static String removeSpecialCharacters(String title) {
        // Drops every other character, then trims the ends, e.g. "Emma: A Novel?" becomes "Emma A
        // Novel".
        return title.replaceAll("[^\\p{L}\\p{N} ._-]", "").trim();
    }

    /**
     * Today as "yyyy-MM-dd", the key of the day's download counter.
     */
    public static String getDate() {
        // Uses the device's time zone, so the day changes at local midnight.
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    public static void downloadFileWithProgressMain(String url, Map<String, String> data, Context context) {
        String downloadId = UUID.randomUUID().toString();
        // The application context keeps the thread from holding on to an activity.
        DownloadRunnable runnable = new DownloadRunnable(url, data, context.getApplicationContext(), downloadId);
        // Registered before the thread starts, so a Cancel that arrives at once finds it.
        DownloadManager.addDownload(downloadId, runnable);
        new Thread(runnable, "download-" + downloadId).start();
    }
}
