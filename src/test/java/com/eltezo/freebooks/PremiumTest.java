/*
 * Drives PremiumActivity's list of premium books: each test opens the activity with the main
 * looper idled before and after setup, lays the list out to reach a row's unlock button, and
 * checks what clicking it does. Without ad fill the click only shows an ad dialog stuck on its
 * loading text and writes nothing to premium_books. With fill, playing the ad adds one row to that
 * table in the activity's Books database, and the same button then opens a details dialog whose
 * download button writes the book into the files directory.
 */
package com.eltezo.freebooks;

import static com.eltezo.freebooks.SearchResultsTest.itemCount;
import static com.eltezo.freebooks.SearchResultsTest.layOut;
import static com.eltezo.freebooks.TestSupport.idle;
import static com.eltezo.freebooks.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.rewarded.RewardedAd;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Premium books, unlocked by a rewarded ad, then downloaded. */
@RunWith(RobolectricTestRunner.class)
public class PremiumTest extends BackendTest {

    @After
    public void noAds() {
        // setFillForTests is a static call, so the fill turned on by the rewarding test would
        // otherwise carry into later tests of the run.
        RewardedAd.setFillForTests(false);
    }

    /**
     * Idling before setup runs work posted earlier; idling after lets whatever the activity posts
     * while starting reach the list before the test reads it.
     */
    private static PremiumActivity open() {
        idle();
        PremiumActivity activity = Robolectric.buildActivity(PremiumActivity.class).setup().get();
        idle();
        return activity;
    }

    /**
     * Lays the list out at 1080 by 1500 so RecyclerView binds the visible rows; without it
     * findViewHolderForAdapterPosition returns null and the chained call throws
     * NullPointerException. Call it again after any state change to get the row as freshly bound.
     */
    private static TextView unlock(PremiumActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.premiumRecyclerViewId);
        layOut(list);
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.unlockBtn);
    }

    /**
     * Counts every row in premium_books, the table a reward adds to; try-with-resources closes the
     * cursor, while the database handle is left open.
     */
    private static int unlockedTitles(PremiumActivity activity) {
        SQLiteDatabase books = activity.openOrCreateDatabase("Books", 0, null);
        try (Cursor cursor = books.rawQuery("SELECT * FROM premium_books", null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void premiumBooksAreListedLockedAndNoAdUnlocksNothing() {
        PremiumActivity activity = open();
        assertEquals(2, itemCount(activity.findViewById(R.id.premiumRecyclerViewId)));
        TextView button = unlock(activity, 0);
        assertEquals("UNLOCK", button.getText().toString());
        button.performClick();
        Dialog ad = ShadowDialog.getLatestDialog();
        assertTrue(ad.isShowing());
        // With no fill the dialog keeps its loading text and never shows the play button, so no
        // reward can be earned and the count stays 0.
        assertEquals(View.VISIBLE, ad.findViewById(R.id.adLoadingTv).getVisibility());
        assertEquals(View.GONE, ad.findViewById(R.id.displayAdBtn).getVisibility());
        assertEquals(0, unlockedTitles(activity));
    }

    @Test
    public void rewardUnlocksTheRowWhichThenDownloads() throws Exception {
        // Set before the activity opens, since this test expects the play button visible right
        // after the click.
        RewardedAd.setFillForTests(true);
        PremiumActivity activity = open();
        // Row 1 is unlocked, not row 0, so the later check that row 0 still reads UNLOCK shows the
        // unlock is per row.
        unlock(activity, 1).performClick();
        Dialog ad = ShadowDialog.getLatestDialog();
        TextView play = ad.findViewById(R.id.displayAdBtn);
        assertEquals(View.VISIBLE, play.getVisibility());
        play.performClick();
        assertEquals(1, unlockedTitles(activity));
        // Looked up again because the row is rebound after the reward.
        TextView unlocked = unlock(activity, 1);
        assertEquals("UNLOCKED", unlocked.getText().toString());
        assertEquals("UNLOCK", unlock(activity, 0).getText().toString());

        // An unlocked row opens the book's details dialog instead of an ad; the title read from it
        // names the downloaded file.
        unlocked.performClick();
        Dialog details = ShadowDialog.getLatestDialog();
        String title = ((TextView) details.findViewById(R.id.titleId)).getText().toString();
        assertEquals("Year: 1868", ((TextView) details.findViewById(R.id.downloadYear)).getText().toString());
        details.findViewById(R.id.downloadButtonId).performClick();
        // The download completes off the main thread, so waitFor keeps idling the looper until the
        // toast appears and the PDF reaches 437 bytes.
        waitFor(() -> "Ebook added to download list".equals(ShadowToast.getTextOfLatestToast()));
        File file = new File(activity.getFilesDir(), title + ".pdf");
        waitFor(() -> file.length() == 437);

        // With useFetch turned off in the remote config data, row 0 goes through the same unlock
        // and download, and this time the result is expected as Meditations.epub of 1393 bytes.
        TestSupport.useRemoteConfig("useFetch", false);
        unlock(activity, 0).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.displayAdBtn).performClick();
        unlock(activity, 0).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.downloadButtonId).performClick();
        File epub = new File(activity.getFilesDir(), "Meditations.epub");
        waitFor(() -> epub.length() == 1393);
    }
}
