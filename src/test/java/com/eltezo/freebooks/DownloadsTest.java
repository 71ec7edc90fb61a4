/*
 * Exercises the book download flows under Robolectric against the stub backend that BackendTest
 * provides. Covered are the Fetch queue started from the search, genre and popular dialogs, the
 * daily limit and offline refusals, the row actions on the Downloads screen, and the background
 * download used when useFetch is off. Tests change the backend data with TestSupport.useData or
 * useRemoteConfig before starting the activity that reads it. They then poll with waitFor for
 * asynchronous results such as toasts, file lengths, row statuses and preference values.
 * HeldFileServer keeps a transfer unfinished so that a row can be seen as DOWNLOADING and acted on
 * before it is released.
 */
package com.eltezo.freebooks;

import static com.eltezo.freebooks.SearchResultsTest.itemCount;
import static com.eltezo.freebooks.SearchResultsTest.layOut;
import static com.eltezo.freebooks.SearchResultsTest.openBook;
import static com.eltezo.freebooks.TestSupport.idle;
import static com.eltezo.freebooks.TestSupport.snackbarText;
import static com.eltezo.freebooks.TestSupport.startMain;
import static com.eltezo.freebooks.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.eltezo.freebooks.utility.DownloadUtility;
import com.tonyodev.fetch2.Fetch;
import com.tonyodev.fetch2.FetchConfiguration;
import com.tonyodev.fetch2.Request;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/** Downloads from the book dialogs, the background download and the Downloads screen. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest extends BackendTest {
    /**
     * 64 KiB, so the 16 bytes that HeldFileServer sends before release leave the download clearly
     * unfinished.
     */
    private static final byte[] BOOK = new byte[64 * 1024];

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static SharedPreferences prefs() {
        // The preference file whose per-day counter, kept under the DownloadUtility.getDate() key,
        // and whose title-based completion flags the tests check.
        return app().getSharedPreferences("com.eltezo.freebooks", Context.MODE_PRIVATE);
    }

    /**
     * Only the latest toast is compared, so a matching toast followed by another one reads as
     * false; the count check covers the case where no toast was shown.
     */
    private static boolean toasted(String text) {
        return ShadowToast.shownToastCount() > 0 && text.equals(ShadowToast.getTextOfLatestToast());
    }

    private static List<Notification> notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static boolean notified(String text) {
        // String.valueOf turns a notification without text into "null", so the comparison never
        // hits a null value.
        return notifications().stream().anyMatch(n -> text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT))));
    }

    @SuppressWarnings("unchecked")
    private static void popularLinks(String link, boolean useFetch) throws Exception {
        // Sets the useFetch switch in remote config and points every popular book's downloadLink
        // at the given URL; callers do this before starting the activity.
        TestSupport.useData(data -> {
            ((Map<String, Object>) data.get("remoteConfig")).put("useFetch", useFetch);
            ((List<Map<String, String>>) ((Map<String, Object>) ((Map<String, Object>) data.get("firestore"))
                    .get("/popularBooks/popularBooks")).get("popularBooks")).forEach(book -> book.put("downloadLink", link));
        });
    }

    /** The download dialog of the popular book shown on the slider's page that has a synopsis. */
    private static Dialog popularDialog(MainActivity activity) {
        // Only the pages the slider currently holds as child views are searched, and the first one
        // whose read-more button is visible is used.
        ViewPager slider = activity.popularBooksViewPager;
        for (int i = 0; i < slider.getChildCount(); i++) {
            View readMore = slider.getChildAt(i).findViewById(R.id.readMoreBtn);
            if (readMore.getVisibility() == View.VISIBLE) {
                readMore.performClick();
                return ShadowDialog.getLatestDialog();
            }
        }
        throw new AssertionError("no popular book with a synopsis");
    }

    /**
     * index is a child position in the horror slider, not an adapter position; clicking that cover
     * opens its details dialog.
     */
    private static Dialog genreDialog(MainActivity activity, int index) {
        ViewPager horror = activity.findViewById(R.id.horrorBooksViewPager);
        horror.getChildAt(index).findViewById(R.id.slideshowImageViewId).performClick();
        return ShadowDialog.getLatestDialog();
    }

    private static RecyclerView downloadsList(Downloads downloads) {
        RecyclerView list = downloads.findViewById(R.id.downloadsRecyclerViewId);
        // Forces a layout pass so that view holders exist before rows are looked up.
        layOut(list);
        return list;
    }

    private static View row(RecyclerView list, int position) {
        // Lays out again before each lookup, so that a row read inside a waitFor poll reflects the
        // adapter's latest data.
        layOut(list);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String status(RecyclerView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.downloadStatusTv)).getText().toString();
    }

    @Test
    public void searchDownloadWithFetchQueuesTheBookAndCountsIt() {
        // Search path: open the results for the query, open a book's dialog and tap download.
        SearchResults results = SearchResultsTest.open("hill house");
        Dialog book = openBook(results);
        book.findViewById(R.id.downloadButtonId).performClick();
        waitFor(() -> toasted("Ebook added to download list"));
        // A queued download also closes the dialog.
        assertFalse(book.isShowing());
        TestSupport.menu(results).performIdentifierAction(R.id.action_downloads, 0);
        assertEquals(Downloads.class.getName(), shadowOf(results).getNextStartedActivity().getComponent().getClassName());
        // One successful queueing raises today's counter from 0 to 1.
        assertEquals(1, prefs().getInt(DownloadUtility.getDate(), 0));
        File file = new File(app().getFilesDir(), "The Haunting of Hill House.pdf");
        // The file is written asynchronously, so the test waits until it reaches the full expected
        // length of 437 bytes.
        waitFor(() -> file.length() == 437);
    }

    @Test
    public void titleThatWouldLeaveTheFilesDirectoryIsRefused() {
        // The stub book returned for "escape" has a title that would name a file outside the files
        // directory; the download must be refused, leaving the counter at 0 and writing no file at
        // that path.
        openBook("escape").findViewById(R.id.downloadButtonId).performClick();
        waitFor(() -> toasted("Error occured while adding ebook to download list"));
        assertEquals(0, prefs().getInt(DownloadUtility.getDate(), 0));
        assertFalse(new File(app().getFilesDir(), "../../Escape Attempt.pdf").exists());
    }

    @Test
    public void eleventhDownloadOfTheDayAndOfflineAreRefused() {
        // Presets today's count to 10, the limit, so that the next download from the home screen
        // is refused with the limit snackbar.
        prefs().edit().putInt(DownloadUtility.getDate(), 10).commit();
        MainActivity activity = startMain();
        genreDialog(activity, 0).findViewById(R.id.downloadButtonId).performClick();
        assertEquals("Reached maximum download limit of 10 ebooks per day!", snackbarText(activity));

        // From search, the refused download still closes the dialog, and the counter stays at 10.
        Dialog book = openBook("hill house");
        book.findViewById(R.id.downloadButtonId).performClick();
        assertFalse(book.isShowing());
        assertEquals(10, prefs().getInt(DownloadUtility.getDate(), 0));

        // Resets the count and removes the active network so that the refusal below comes from the
        // connectivity check and not from the limit.
        prefs().edit().putInt(DownloadUtility.getDate(), 0).commit();
        shadowOf((android.net.ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        genreDialog(activity, 1).findViewById(R.id.downloadButtonId).performClick();
        assertEquals("Please check your internet connection", snackbarText(activity));
    }

    @Test
    public void genreDownloadWithFetchSavesThePdfThatItNames() {
        // The second horror cover's book is saved under its own title as Dracula.pdf.
        genreDialog(startMain(), 1).findViewById(R.id.downloadButtonId).performClick();
        waitFor(() -> toasted("Ebook added to download list"));
        File file = new File(app().getFilesDir(), "Dracula.pdf");
        waitFor(() -> file.length() == 437);
    }

    @Test
    public void backendFailureKeepsTheDialogOpen() throws Exception {
        MainActivity activity = startMain();
        // Changed only after the home screen has loaded, so it is the download request that goes
        // to the unreachable port 1 on loopback.
        TestSupport.useRemoteConfig("freebooks_url", "http://127.0.0.1:1/");
        Dialog book = genreDialog(activity, 0);
        book.findViewById(R.id.downloadButtonId).performClick();
        waitFor(() -> toasted("Error occured while adding ebook to download list"));
        // On failure the dialog stays open so the user can try again.
        assertTrue(book.isShowing());
    }

    @Test
    public void popularDownloadIsFollowedOnTheDownloadsScreenUntilItOpens() throws Exception {
        // The held server sends the sample epub but stops after 16 bytes, which keeps the row in
        // DOWNLOADING until release.
        try (HeldFileServer server = new HeldFileServer(Files.readAllBytes(new File("stubs/data/books/sample.epub").toPath()))) {
            popularLinks(server.url("book.epub"), true);
            Dialog dialog = popularDialog(startMain());
            String title = ((TextView) dialog.findViewById(R.id.titleId)).getText().toString();
            // The popular dialog prefixes its description with "Synopsis: ", and the toggle below
            // expands it.
            assertTrue(((TextView) dialog.findViewById(R.id.expandableTextView)).getText().toString().startsWith("Synopsis: "));
            TextView toggle = dialog.findViewById(R.id.button_toggle);
            toggle.performClick();
            assertEquals("Read less", toggle.getText().toString());
            dialog.findViewById(R.id.downloadButtonId).performClick();
            waitFor(() -> toasted("Ebook added to download list"));

            // The Downloads screen is built only after the download was queued, so it must pick up
            // the existing download.
            Downloads downloads = Robolectric.buildActivity(Downloads.class).setup().get();
            RecyclerView list = downloadsList(downloads);
            waitFor(() -> itemCount(list) == 1 && status(list, 0).equals("DOWNLOADING"));
            assertEquals(title, ((TextView) row(list, 0).findViewById(R.id.downloadNameTv)).getText().toString());
            // Once released, the rest of the body goes out and the row moves to COMPLETED.
            server.release();
            waitFor(() -> status(list, 0).equals("COMPLETED"));
            // Completion is recorded under the raw title followed by "downloadCompleted".
            assertTrue(prefs().getBoolean(title + "downloadCompleted", false));
            // The saved epub must hold the whole served file, not only the 16 bytes sent before
            // release.
            assertEquals(1393, new File(app().getFilesDir(), title + ".epub").length());
            row(list, 0).findViewById(R.id.downloadActionBtn).performClick();
            // The action button of a completed epub row opens the epub reader, which is started
            // through the application context.
            assertEquals("com.folioreader.ui.FolioActivity", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void downloadsRowsPauseResumeDeleteRemoveFilterAndClear() throws Exception {
        try (HeldFileServer server = new HeldFileServer(BOOK)) {
            // Queues through Fetch directly, bypassing the dialogs, with room for three concurrent
            // downloads so both files run at once.
            Fetch fetch = Fetch.Impl.getInstance(new FetchConfiguration.Builder(app()).setDownloadConcurrentLimit(3).build());
            File alpha = new File(app().getFilesDir(), "Alpha.pdf");
            File beta = new File(app().getFilesDir(), "Beta.pdf");
            fetch.enqueue(new Request(server.url("a"), alpha.getPath()), r -> { }, e -> { });
            // A short pause gives the two requests distinct creation times, which makes the
            // newest-first order below deterministic.
            Thread.sleep(5);
            fetch.enqueue(new Request(server.url("b"), beta.getPath()), r -> { }, e -> { });
            idle();
            Downloads downloads = Robolectric.buildActivity(Downloads.class).setup().get();
            RecyclerView list = downloadsList(downloads);
            waitFor(() -> itemCount(list) == 2);
            // Rows show the file name without its extension, so Beta.pdf appears as "Beta".
            Predicate<Integer> named = position -> ((TextView) row(list, position).findViewById(R.id.downloadNameTv)).getText().toString().equals("Beta");
            assertTrue("newest first", named.test(0));

            // The filter ignores case: "ALP" keeps only Alpha, and an empty query brings both rows
            // back.
            downloads.onQueryTextChange("ALP");
            assertEquals(1, itemCount(list));
            downloads.onQueryTextChange("");
            assertEquals(2, itemCount(list));

            waitFor(() -> status(list, 0).equals("DOWNLOADING"));
            // The action button of a running row pauses it, and a second tap resumes it.
            row(list, 0).findViewById(R.id.downloadActionBtn).performClick();
            waitFor(() -> status(list, 0).equals("PAUSED"));
            row(list, 0).findViewById(R.id.downloadActionBtn).performClick();
            waitFor(() -> status(list, 0).equals("DOWNLOADING"));

            // Delete removes both the row and the partly written file; Remove then takes the
            // remaining row off the list, and the empty placeholder appears.
            row(list, 0).findViewById(R.id.downloadDeleteBtn).performClick();
            waitFor(() -> itemCount(list) == 1);
            assertFalse(beta.exists());
            row(list, 0).findViewById(R.id.downloadRemoveBtn).performClick();
            waitFor(() -> itemCount(list) == 0);
            assertEquals(View.VISIBLE, downloads.findViewById(R.id.noDownloadsImgId).getVisibility());
        }
    }

    @Test
    public void clearAllAsksThenEmptiesTheList() throws Exception {
        try (HeldFileServer server = new HeldFileServer(BOOK)) {
            // A single held download, enqueued with the default Fetch configuration.
            Fetch.Impl.getInstance(new FetchConfiguration.Builder(app()).build())
                    .enqueue(new Request(server.url("c"), new File(app().getFilesDir(), "Gamma.pdf").getPath()), r -> { }, e -> { });
            idle();
            org.robolectric.android.controller.ActivityController<Downloads> controller = Robolectric.buildActivity(Downloads.class).setup();
            Downloads downloads = controller.get();
            RecyclerView list = downloadsList(downloads);
            waitFor(() -> itemCount(list) == 1);
            TestSupport.menu(downloads).performIdentifierAction(R.id.action_clear, 0);
            Dialog confirm = ShadowDialog.getLatestDialog();
            // Answering No leaves the list untouched; the menu action is then repeated and
            // confirmed with Yes.
            confirm.findViewById(R.id.noButtonId).performClick();
            assertEquals(1, itemCount(list));
            TestSupport.menu(downloads).performIdentifierAction(R.id.action_clear, 0);
            ShadowDialog.getLatestDialog().findViewById(R.id.yesButtonId).performClick();
            waitFor(() -> itemCount(list) == 0);
            // Once empty, the list itself is hidden.
            assertEquals(View.GONE, list.getVisibility());
        }
    }

    @Test
    public void withoutFetchTheBackgroundDownloadNotifiesProgressAndCompletion() throws Exception {
        // With useFetch off, the book goes through the background download, which reports by
        // notification instead of through the Downloads screen.
        TestSupport.useRemoteConfig("useFetch", false);
        MainActivity activity = startMain();
        Dialog dialog = popularDialog(activity);
        String title = ((TextView) dialog.findViewById(R.id.titleId)).getText().toString();
        dialog.findViewById(R.id.downloadButtonId).performClick();
        waitFor(() -> toasted("Starting download..."));
        waitFor(() -> notified("Download complete"));
        assertEquals(1393, new File(activity.getFilesDir(), title + ".epub").length());
        // The completion flag and the day's counter are written after the file, so both are
        // polled.
        waitFor(() -> prefs().getBoolean(title + "downloadCompleted", false));
        waitFor(() -> prefs().getInt(DownloadUtility.getDate(), 0) == 1);
    }

    @Test
    public void withoutFetchABrokenUrlFailsAndCancelStopsTheDownload() throws Exception {
        // Port 1 on loopback refuses the connection, so the background download ends in the
        // failure notification.
        popularLinks("http://127.0.0.1:1/missing.epub", false);
        popularDialog(startMain()).findViewById(R.id.downloadButtonId).performClick();
        waitFor(() -> notified("Download failed!"));

        try (HeldFileServer server = new HeldFileServer(BOOK)) {
            popularLinks(server.url("held.epub"), false);
            ((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
            Dialog dialog = popularDialog(startMain());
            String title = ((TextView) dialog.findViewById(R.id.titleId)).getText().toString();
            dialog.findViewById(R.id.downloadButtonId).performClick();
            waitFor(() -> notified("Downloading File"));
            // Sends the first action of the in-progress notification, which cancels the download
            // and removes that notification.
            notifications().get(0).actions[0].actionIntent.send();
            idle();
            assertTrue(notifications().isEmpty());
            // After the cancel, releasing the server still ends the download as failed, and no
            // completion flag is stored.
            server.release();
            waitFor(() -> notified("Download failed!"));
            // This flag key uses the title after removeSpecialCharacters, unlike the raw title
            // used in the Fetch test.
            assertFalse(prefs().getBoolean(DownloadUtility.removeSpecialCharacters(title) + "downloadCompleted", false));
        }
    }
}
