/*
 * Downloads one file on a worker thread into the app's files directory, naming it from the cleaned
 * title plus a pdf or epub extension, and reports whole-percent progress through a
 * DownloadNotification. Another thread can call stopDownload, which sets a volatile flag and
 * interrupts the worker; the read loop checks the flag after each read and throws, so a stop ends
 * in the failure path. Afterwards, whether it succeeded or not, it raises the day's count in
 * shared preferences and removes itself from DownloadManager, where it must have been added for a
 * stop by id to reach it.
 */
package com.eltezo.freebooks.broadcast;

import android.content.Context;
import android.content.SharedPreferences;

import com.eltezo.freebooks.DownloadNotification;
import com.eltezo.freebooks.utility.DownloadUtility;
import com.loopj.android.http.AsyncHttpClient;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

public class DownloadRunnable implements Runnable {
    private String fileURL;
    private Map<String, String> data;
    private Context context;
    /**
     * Volatile so that a false written by stopDownload on another thread is seen by the read loop.
     */
    private volatile boolean isRunning = true;
    private String downloadId;
    private transient SharedPreferences sharedPreferences;
    /**
     * Set when run starts, so it is null if stopDownload comes first; in that case only the flag
     * is set, and the loop throws on its first chunk.
     */
    private volatile Thread worker;

    public DownloadRunnable(String fileURL,Map<String, String> data,Context context,String downloadId) {
        this.fileURL = fileURL;
        this.data = data;
        this.context = context;
        this.downloadId = downloadId;
        sharedPreferences = context.getSharedPreferences("com.eltezo.freebooks", Context.MODE_PRIVATE);
    }

    @Override
    public void run() {
        worker = Thread.currentThread();

        DownloadNotification downloadNotification = new DownloadNotification(context, data,downloadId);

        // "epub" in any letter case gives epub; any other value, or a missing or empty type, gives
        // pdf.
        String type = "pdf";

        if (data.get("type") != null && !data.get("type").isEmpty()) {
            if (data.get("type").toLowerCase().equals("epub")) {
                type = "epub";
            } else {
                type = "pdf";
            }
        }

        HttpURLConnection connection = null;
        BufferedInputStream input = null;
        FileOutputStream output = null;

        try {
            String fileName = DownloadUtility.removeSpecialCharacters(data.get("title"))+"."+type;
            String directory = context.getFilesDir().toString() + "/" + fileName;
            downloadNotification.startNotification();
            AsyncHttpClient.log.i("DIRECTORY ===", directory);
            URL url = new URL(fileURL);
            connection = (HttpURLConnection) url.openConnection();
            // Returns -1 when the server sends no length; the percentage below then stays at 0.
            int fileSize = connection.getContentLength();

            // Get InputStream for connection
            input = new BufferedInputStream(connection.getInputStream());
            output = new FileOutputStream(directory);


            byte[] buffer = new byte[1024];
            long totalBytesRead = 0;
            int count;
            int progressPercent = 0;
            while ((count = input.read(buffer, 0, 1024)) != -1) {
                if(!isRunning) {
                    // Lands in the catch below, so a stop is reported through downloadFailed, like
                    // any other error.
                    throw new InterruptedException();
                }

                totalBytesRead += count;
                output.write(buffer, 0, count);
                // Publish progress
                int progress = fileSize > 0 ? (int) (totalBytesRead * 100 / fileSize) : 0;
                // The percent is computed in long arithmetic, for example 1,010,240 of 2,000,000
                // bytes gives 101,024,000 / 2,000,000 = 50, and the notification is updated only
                // when the whole percent changes, not for each 1 KB chunk.
                if (progress != progressPercent) {
                    progressPercent = progress;
                    downloadNotification.updateNotification(progressPercent);
                }
            }
            isRunning = false;
            downloadNotification.downloadComplete();
            // The completion flag is keyed by the file's base name plus "downloadCompleted", so a
            // file X.epub gives XdownloadCompleted; it is written only on a normal end, and commit
            // writes it before the count update below.
            sharedPreferences.edit().putBoolean(FilenameUtils.getBaseName(DownloadUtility.removeSpecialCharacters(data.get("title"))+"."+type)+"downloadCompleted", true).commit();
        } catch (Exception e) {
            downloadNotification.downloadFailed();
            e.printStackTrace();
        } finally {
            // closeQuietly skips null streams, so this also works when the connection failed
            // before the streams were opened.
            IOUtils.closeQuietly(input);
            IOUtils.closeQuietly(output);
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Runs after success, failure and stop alike, so every attempt counts toward the day's
        // total keyed by date. Locked so two downloads ending together both count.
        synchronized (DownloadRunnable.class) {
            sharedPreferences.edit().putInt(DownloadUtility.getDate(), sharedPreferences.getInt(DownloadUtility.getDate(), 0)+1).apply();
        }
        DownloadManager.removeDownload(downloadId);
    }

    public void stopDownload() {
        isRunning = false;
        // Interrupts the thread running run(), not the caller, such as the receiver's thread.
        if (worker != null) {
            worker.interrupt();
        }
    }

}
