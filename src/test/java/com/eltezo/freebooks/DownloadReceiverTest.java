/*
 * Tests the receiver that handles a system download's completion notice, using Robolectric's
 * shadowed DownloadManager so that nothing is fetched. Each test enqueues a request, forces its
 * status through the shadow and then calls onReceive directly with an intent that may or may not
 * carry the download id. It then checks which notifications were posted and whether the download
 * can still be queried. The receiver is built with the one id it waits for and the manager it
 * reports to.
 */
package com.eltezo.freebooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The system download's completion notice. */
@RunWith(RobolectricTestRunner.class)
public class DownloadReceiverTest {
    /**
     * JUnit makes a new instance for each test method, so the context and download manager are set
     * up again for every test.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final DownloadManager downloads = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

    /**
     * Enqueues a request to a loopback URL that the shadow only records, then forces the status
     * the test needs and returns the new id.
     */
    private long download(int status) {
        long id = downloads.enqueue(new DownloadManager.Request(Uri.parse("http://127.0.0.1:8765/files/sample.pdf")));
        shadowOf(shadowOf(downloads).getRequest(id)).setStatus(status);
        return id;
    }

    /**
     * moveToFirst is true only while the manager still has a row for the id, so a removed download
     * reads as false; try-with-resources closes the cursor.
     */
    private boolean known(long id) {
        try (Cursor cursor = downloads.query(new DownloadManager.Query().setFilterById(id))) {
            return cursor.moveToFirst();
        }
    }

    /**
     * Returns every notification posted through the shadowed NotificationManager so far in this
     * test.
     */
    private List<Notification> notifications() {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void finishedDownloadIsAnnouncedAndKept() {
        // The other steps call onReceive directly, so this check proves the manifest really
        // registers the receiver for ACTION_DOWNLOAD_COMPLETE.
        assertTrue(context.getPackageManager().queryBroadcastReceivers(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE), 0)
                .stream().anyMatch(info -> info.activityInfo.name.equals(DownloadReceiver.class.getName())));
        long id = download(DownloadManager.STATUS_SUCCESSFUL);
        new DownloadReceiver(id, downloads).onReceive(context, new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // A successful download posts exactly the notice read here, the first in the list.
        assertEquals("Download Complete", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        // A successful download stays with the manager after the notice.
        assertTrue(known(id));
    }

    @Test
    public void otherStatusOnlyRemovesAndOtherIdsDoNothing() {
        long failed = download(DownloadManager.STATUS_FAILED);
        // The intent has no action, so the receiver is judged on the id extra alone; a failed
        // status removes the download and posts nothing.
        new DownloadReceiver(failed, downloads).onReceive(context, new Intent().putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, failed));
        assertFalse(known(failed));
        assertTrue(notifications().isEmpty());

        long finished = download(DownloadManager.STATUS_SUCCESSFUL);
        DownloadReceiver receiver = new DownloadReceiver(finished, downloads);
        // An id one past the awaited one, and then an intent with no id extra, must both leave the
        // finished download in place and post nothing.
        receiver.onReceive(context, new Intent().putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, finished + 1));
        receiver.onReceive(context, new Intent());
        assertTrue(known(finished));
        assertTrue(notifications().isEmpty());
    }
}
