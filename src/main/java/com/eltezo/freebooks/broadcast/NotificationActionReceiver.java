package com.eltezo.freebooks.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

/**
 * Handles the notification's cancel action using the "notification_id" and "download_id" extras.
 */
public class NotificationActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Handle the "Cancel" button press
        Log.i("Pressed cancel","True");
        // -1 stands for a missing id; it is still passed to cancel below.
        int notificationId = intent.getIntExtra("notification_id", -1);
        String downloadId = intent.getStringExtra("download_id");

        // Stop the download and remove it from DownloadManager
        if (downloadId != null) {
            // The download id is used as the DownloadManager key, so downloads must be registered
            // under that same string.
            DownloadManager.stopDownload(downloadId);
            // Cancel the notification
            NotificationManagerCompat.from(context).cancel(notificationId);
        }
    }
}
