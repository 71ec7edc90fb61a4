/*
 * Builds and updates one status-bar notification for a single book download. The constructor
 * derives a display name from the response's "title" and "type", creates the channel on Android 8
 * and later, and prepares a builder with a Cancel action. startNotification then posts it.
 * updateNotification, downloadComplete and downloadFailed all edit the same shared builder and
 * repost under the same random notificationId, so each call replaces the earlier entry instead of
 * adding a new one.
 */
package com.eltezo.freebooks;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.eltezo.freebooks.broadcast.NotificationActionReceiver;
import com.eltezo.freebooks.utility.DownloadUtility;

import java.util.Map;
import java.util.Random;

public class DownloadNotification {
    /**
     * Kept after the constructor so that later state changes edit and rebuild the same
     * notification instead of starting over.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    private Context context;
    /**
     * Random for each instance, so concurrent downloads get separate notifications. It also
     * travels with the Cancel broadcast so the receiver can tell which notification was pressed.
     */
    private int notificationId;
    private final static String CHANNEL_ID = "freebooks_id_01";
    Notification notification;

    private String downloadId;


    @SuppressLint({"UnspecifiedImmutableFlag", "LaunchActivityFromNotification"})
    public DownloadNotification(Context context, Map<String, String> response, String downloadId) {
        this.context=context;
        this.downloadId = downloadId;
        String fileType;
        // Only an "epub" type, in any letter case, keeps that extension; null, empty or any other
        // value becomes "pdf". Example: "EPUB" gives epub, and "mobi" gives pdf.
        if(response.get("type")==null || response.get("type").isEmpty()){
            fileType="pdf";
        }
        else if(!response.get("type").toLowerCase().equals("epub")){
            fileType="pdf";
        }
        else {
            fileType="epub";
        }
        String fileName = DownloadUtility.removeSpecialCharacters(response.get("title"))+"."+fileType;
        // The cut applies to the whole name, extension included. A 70-character title becomes 74
        // characters with ".pdf", and only the first 65 are kept, so the shown title loses its
        // extension. A name of exactly 65 characters stays as it is.
        if(fileName.length()>=65){
            fileName = fileName.substring(0,65);
        }

        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Must be set before createPendingIntent runs, because that method copies it into the
        // broadcast extras.
        this.notificationId= new Random().nextInt();
        PendingIntent intent = createPendingIntent();
        // From Android 8 on, a notification needs a channel, so the channel is created first and
        // its ID is passed to the builder. Older versions use the channel-less builder with the
        // same settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            setupNotificationChannel();
            notificationBuilder = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setVibrate(new long[0])
                    .setContentTitle(fileName)
                    .setContentText("Downloading File")
                    .setOngoing(true)
                    .setProgress(100, 0, false)
                    .setAutoCancel(false)
                    .addAction(R.drawable.fetch_notification_cancel, "Cancel", intent);
            notification = notificationBuilder.build();

        }
        else{
            notificationBuilder = new NotificationCompat.Builder(context);
            notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download);
            notificationBuilder.setContentTitle(fileName);
            notificationBuilder.setVibrate(new long[0]);
            notificationBuilder.setContentText("Downloading File");
            notificationBuilder.setOngoing(true);
            notificationBuilder.setProgress(100,0,false);
            notificationBuilder.setAutoCancel(false);
            notificationBuilder.addAction(R.drawable.fetch_notification_cancel, "Cancel", intent);
            notification = notificationBuilder.build();
        }
    }

    public void startNotification(){
        notificationManager.notify(notificationId, notification);
    }
    /**
     * progress is read against a max of 100, so callers pass a value from 0 to 100. Example: 42
     * draws the bar at 42 and shows the text "Downloading: 42%".
     */
    public void updateNotification(int progress){
        notificationBuilder.setProgress(100,progress, false);
        notificationBuilder.setContentText("Downloading: " + progress+"%");
        notificationBuilder.setSound(null);
        notificationManager.notify(notificationId, notificationBuilder.build());
    }
    public void downloadComplete(){
        System.out.println("Download complete called! ");
        notificationBuilder.setSmallIcon(R.drawable.download);
        // No longer ongoing, so the user can swipe it away; auto-cancel stays off, so tapping it
        // does not dismiss it.
        notificationBuilder.setOngoing(false);
        notificationBuilder.setAutoCancel(false);
        notificationBuilder.setProgress(100,100, false);
        notificationBuilder.setContentText("Download complete");
        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    public void downloadFailed(){
        notificationBuilder.setSmallIcon(R.drawable.download);
        notificationBuilder.setOngoing(false);
        notificationBuilder.setAutoCancel(true);
        // A max of 0 with a determinate bar removes the progress bar from the notification.
        notificationBuilder.setProgress(0,0, false);
        notificationBuilder.setContentText("Download failed!");
        notificationManager.notify(notificationId, notificationBuilder.build());
    }



    /**
     * Runs from the constructor on every instance; creating a channel whose ID already exists does
     * not add a second one. Sound and vibration are switched off here because, from Android 8 on,
     * the channel decides them rather than the builder.
     */
    private void setupNotificationChannel(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_NAME = "Freebooks_Channel";
            String CHANNEL_DESCRIPTION = "Download Notification";
            int IMPORTANCE = NotificationManager.IMPORTANCE_DEFAULT;

            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, IMPORTANCE);
            notificationChannel.setDescription(CHANNEL_DESCRIPTION);
            notificationChannel.setSound(null, null);
            notificationChannel.setVibrationPattern(new long[0]);
            notificationChannel.enableVibration(false);
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    /**
     * The Cancel button sends a broadcast to NotificationActionReceiver with this notification's
     * ID and the download ID. A random request code keeps each instance's PendingIntent separate.
     * Android matches PendingIntents without comparing extras, so a shared code would make later
     * notifications reuse the first one's extras.
     */
    private PendingIntent createPendingIntent(){
        Random random = new Random();
        Intent serviceIntent = new Intent(context, NotificationActionReceiver.class);
        serviceIntent.putExtra("notification_id", notificationId);
        serviceIntent.putExtra("download_id", downloadId);
        return PendingIntent.getBroadcast(context,random.nextInt(),serviceIntent, PendingIntent.FLAG_IMMUTABLE);
    }
}
