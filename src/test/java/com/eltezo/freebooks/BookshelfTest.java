/*
 * Robolectric tests of the bookshelf screen, the PDF viewer and the EPUB reader, run against the
 * app's shared preferences and files directory. A helper copies a sample book per extension into
 * the files directory with a chosen modification time and, when asked, sets the preference flag
 * that marks it finished or imported; the shelf lists only flagged books. Each test then drives
 * the activities through clicks, menu actions and direct calls. It checks rows, started intents,
 * preference keys and the reader's visible text. Backend setup and the data restore come from
 * BackendTest.
 */
package com.eltezo.freebooks;

import static com.eltezo.freebooks.SearchResultsTest.itemCount;
import static com.eltezo.freebooks.SearchResultsTest.layOut;
import static com.eltezo.freebooks.TestSupport.idle;
import static com.eltezo.freebooks.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.RecyclerView;

import com.folioreader.model.locators.ReadLocator;
import com.folioreader.ui.FolioActivity;
import com.github.barteksc.pdfviewer.PDFView;
import com.tonyodev.fetch2.Fetch;
import com.tonyodev.fetch2.FetchConfiguration;
import com.tonyodev.fetch2.Request;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** The bookshelf, reading a PDF and reading an EPUB with its position kept. */
@RunWith(RobolectricTestRunner.class)
public class BookshelfTest extends BackendTest {

    /**
     * The same preference file the app's screens use, so flags and settings written here are the
     * ones they read.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.eltezo.freebooks", Context.MODE_PRIVATE);
    }

    /** A book in the app's files, flagged as the download or the import flags it. */
    private static File book(String name, String flag, long modified) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        // The sample is picked by the name's extension, so "Emma.pdf" copies sample.pdf and
        // replaces any earlier copy.
        Files.copy(new File("stubs/data/books/sample." + name.substring(name.lastIndexOf('.') + 1)).toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // The modification time sets shelf order, with later times first.
        file.setLastModified(modified);
        if (flag != null) {
            // The key is the base name plus the flag, so "Older Download.pdf" with
            // "downloadCompleted" gives "Older DownloaddownloadCompleted". commit writes before
            // returning, so an activity built next sees the flag.
            prefs().edit().putBoolean(name.substring(0, name.lastIndexOf('.')) + flag, true).commit();
        }
        return file;
    }

    private static RecyclerView shelf(BookshelfActivity activity) {
        RecyclerView list = activity.findViewById(R.id.bookshelfRecyclerViewId);
        layOut(list);
        return list;
    }

    private static String name(RecyclerView list, int position) {
        // Lays the list out again before each lookup, since view holders exist only for positions
        // bound by a layout pass.
        layOut(list);
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.bookNameTv)).getText().toString();
    }

    private static Intent openedReader(Activity activity, int position, RecyclerView list) {
        // The click runs readBook, which starts a reader activity.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Checks the application's queue of started intents first and falls back to the activity's
        // queue.
        return intent != null ? intent : shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void shelfListsFinishedAndImportedBooksNewestFirstAndOpensThem() throws Exception {
        book("Older Download.pdf", "downloadCompleted", 1_000_000L);
        book("Newer Import.epub", "externalFile", 2_000_000L);
        // Left unflagged, so it must stay off the shelf even though it is the newest file.
        book("Partial.pdf", null, 3_000_000L);
        BookshelfActivity activity = Robolectric.buildActivity(BookshelfActivity.class).setup().get();
        RecyclerView list = shelf(activity);
        // Two rows: the partial file is excluded, and the import at time 2,000,000 sorts ahead of
        // the download at 1,000,000.
        assertEquals(2, itemCount(list));
        assertEquals("Newer Import", name(list, 0));
        assertEquals("Older Download", name(list, 1));

        // Row 1 is the PDF, which opens the PDF viewer with the file's URI string as "fileUri";
        // row 0 is the EPUB, which opens the EPUB reader.
        Intent pdf = openedReader(activity, 1, list);
        assertEquals(PdfViewActivity.class.getName(), pdf.getComponent().getClassName());
        assertEquals(Uri.fromFile(new File(activity.getFilesDir(), "Older Download.pdf")).toString(), pdf.getStringExtra("fileUri"));
        assertEquals(FolioActivity.class.getName(), openedReader(activity, 0, list).getComponent().getClassName());
    }

    @Test
    public void searchFiltersByNameAndDeleteRemovesFileFlagAndRow() throws Exception {
        File first = book("Moby Dick.pdf", "downloadCompleted", 1_000_000L);
        File second = book("Emma.pdf", "downloadCompleted", 2_000_000L);
        BookshelfActivity activity = Robolectric.buildActivity(BookshelfActivity.class).setup().get();
        RecyclerView list = shelf(activity);
        // Matching ignores case, so "MOBY" finds "Moby Dick"; an empty query brings every book
        // back.
        activity.onQueryTextChange("MOBY");
        assertEquals(1, itemCount(list));
        assertEquals("Moby Dick", name(list, 0));
        activity.onQueryTextChange("");
        assertEquals(2, itemCount(list));

        layOut(list);
        // Row 0 is Emma, the newer file, so the first delete removes its row, its file and its
        // completion flag.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.deleteBookBtn).performClick();
        assertEquals(1, itemCount(list));
        assertFalse(second.exists());
        assertFalse(prefs().contains("EmmadownloadCompleted"));
        // One book remains, so the empty-shelf image stays hidden; after the last delete the image
        // shows and the list hides.
        assertEquals(View.GONE, activity.findViewById(R.id.emptyBookshelfImgId).getVisibility());
        layOut(list);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.deleteBookBtn).performClick();
        assertFalse(first.exists());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyBookshelfImgId).getVisibility());
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void refreshAddsBooksThatFetchFinished() throws Exception {
        BookshelfActivity activity = Robolectric.buildActivity(BookshelfActivity.class).setup().get();
        RecyclerView list = shelf(activity);
        // No books exist yet, so the empty-shelf image is visible from the start.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyBookshelfImgId).getVisibility());
        File target = new File(activity.getFilesDir(), "Fetched.pdf");
        // Downloads a sample through Fetch straight into the files directory, with empty success
        // and error callbacks.
        Fetch fetch = Fetch.Impl.getInstance(new FetchConfiguration.Builder(activity).build());
        fetch.enqueue(new Request("http://127.0.0.1:8765/files/sample.pdf", target.getPath()), r -> { }, e -> { });
        // Waits for the whole file to land, then lets pending main-thread work run before the
        // refresh.
        waitFor(() -> target.length() == 437);
        idle();
        // Triggers the refresh action through the activity's options menu.
        TestSupport.menu(activity).performIdentifierAction(R.id.action_refresh, 0);
        waitFor(() -> itemCount(list) == 1);
        // The refresh picks up the finished Fetch download and writes its completion flag, keyed
        // by base name.
        assertTrue(prefs().getBoolean("FetcheddownloadCompleted", false));
        assertEquals(View.VISIBLE, list.getVisibility());
    }

    @Test
    public void pdfOpensWithTheSavedSettingsAndShowsALoadFailure() throws Exception {
        File pdf = book("Settings Book.pdf", "downloadCompleted", 1_000_000L);
        // Every setting is the opposite of its default, so each assertion below proves a saved
        // value was applied.
        prefs().edit().putBoolean("swipeHorizontal", true).putBoolean("pageFling", false).putBoolean("nightMode", true).commit();
        PdfViewActivity activity = Robolectric.buildActivity(PdfViewActivity.class,
                new Intent().putExtra("fileUri", Uri.fromFile(pdf).toString())).setup().get();
        PDFView view = activity.pdfView;
        // Horizontal swiping shows up as swipe-vertical being off.
        assertFalse(view.isSwipeVertical());
        assertFalse(view.isPageFlingEnabled());
        // Night mode has no public getter here, so the field is read by reflection.
        assertTrue((Boolean) ReflectionHelpers.getField(view, "nightMode"));
        assertEquals("Settings Book.pdf", activity.getSupportActionBar().getTitle());
        // The viewer's load ends in its error callback, so the test waits for the error text to
        // appear.
        waitFor(() -> activity.pdfErrorTv.getVisibility() == View.VISIBLE);
        assertTrue(activity.pdfErrorTv.getText().toString().startsWith("Could not open this book"));
        // The error text must reach a contrast ratio of at least 4.5 against both a black and a
        // white background.
        for (int viewer : new int[] {Color.BLACK, Color.WHITE}) {
            assertTrue(ColorUtils.calculateContrast(activity.pdfErrorTv.getCurrentTextColor(), viewer) >= 4.5);
        }
    }

    /**
     * Builds the reader from the intent the app started, running it through create, start and
     * resume.
     */
    private static ActivityController<FolioActivity> reader(Intent intent) {
        return Robolectric.buildActivity(FolioActivity.class, intent).setup();
    }

    /** The reader's title (0) or position (1) line. */
    private static String shown(FolioActivity reader, int line) {
        // The reader's content root holds one layout whose first two children are the title line
        // and the position line.
        android.view.ViewGroup page = (android.view.ViewGroup) ((android.view.ViewGroup) reader.findViewById(android.R.id.content)).getChildAt(0);
        return ((TextView) page.getChildAt(line)).getText().toString();
    }

    @Test
    public void epubOpensWhereTheReaderLeftOff() throws Exception {
        File epub = book("Travel Notes.epub", "externalFile", 1_000_000L);
        BookshelfActivity activity = Robolectric.buildActivity(BookshelfActivity.class).setup().get();
        // Stores an empty position under the book's path, which is the key the reader saves to.
        prefs().edit().putString(epub.getPath(), "").commit();
        activity.readBook(epub);
        ActivityController<FolioActivity> first = reader(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals("A Sample Book", shown(first.get(), 0));
        // With that empty position the reader starts at the first chapter.
        assertEquals("Reading chapter1.xhtml", shown(first.get(), 1));
        // Pausing saves the reader's position as locator JSON under the book path, with the path
        // as its book id.
        first.pause();
        assertEquals(epub.getPath(), ReadLocator.fromJson(prefs().getString(epub.getPath(), "")).bookId);

        // A stored locator pointing at chapter two must be where the next opening starts.
        prefs().edit().putString(epub.getPath(), new ReadLocator(epub.getPath(), "chapter2.xhtml", 1L).toJson()).commit();
        activity.readBook(epub);
        FolioActivity second = reader(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).get();
        assertEquals("Reading chapter2.xhtml", shown(second, 1));
    }

    @Test
    public void folioReaderActivityOpensTheBookOfItsExtra() throws Exception {
        File epub = book("Extra Book.epub", null, 1_000_000L);
        // The "folioUri" extra is handed on as the reader's book path.
        Robolectric.buildActivity(FolioReaderActivity.class, new Intent().putExtra("folioUri", epub.getPath())).setup();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(epub.getPath(), opened.getStringExtra(FolioActivity.EXTRA_BOOK_PATH));
        // The started reader opens that book, showing its title line.
        assertEquals("A Sample Book", shown(reader(opened).get(), 0));
    }
}
