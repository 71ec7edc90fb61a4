/*
 * Handles a DownloadManager broadcast for one download ID. When the broadcast's ID matches, it
 * looks up that download's status. A successful download gets a "Download Complete" notification;
 * otherwise the download is removed from DownloadManager. Broadcasts that carry any other ID are
 * ignored.
 */
package com.eltezo.freebooks;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.concurrent.ThreadLocalRandom;

public class DownloadReceiver extends BroadcastReceiver {
    private long downloadID;

    public DownloadReceiver(long downloadID, DownloadManager downloadManager) {
        this.downloadID = downloadID;
    }

    public DownloadReceiver() {

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);


          // A broadcast without this extra reads as -1.
          long id =  intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID,-1);
            if(id == downloadID)
            {
                Log.i("Notification","Received");
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downloadID);
                Cursor cursor = downloadManager.query(query);
                // The query filters by a single ID, so only the first row is read. If the download
                // is no longer listed, the cursor is empty and nothing is shown or removed.
                if( cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    int status = cursor.getInt(columnIndex);
                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "download_channel")
                                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                                .setContentTitle("Download Complete")
                                .setContentText("File has been downloaded successfully.")
                                .setPriority(NotificationCompat.PRIORITY_HIGH);
                        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
                        // A random ID from 1 to 499 usually gives each completion its own
                        // notification, but two completions can draw the same ID and replace each
                        // other.
                        notificationManager.notify(ThreadLocalRandom.current().nextInt(1, 500), mBuilder.build());
                    } else {
                        // Only a download that did not succeed is removed; removing a finished one
                        // would delete its file.
                        downloadManager.remove(downloadID);
                    }
                }
                cursor.close();

            }

    }
}
