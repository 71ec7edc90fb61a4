/*
 * Opens SearchResults with a query extra and checks both of its tabs: the library grid of free
 * books and the products list under Buy Paperback. Every test starts through open, and because
 * results arrive from background requests, assertions wait with waitFor until the adapters report
 * the expected counts. The grid loads a further page when scrolled to its end, is replaced by an
 * error view with a retry button when the request fails, and a lone result opens a details dialog
 * whose summary dialog returns to it. The static helpers are also used by the premium tests.
 */
package com.eltezo.freebooks;

import static com.eltezo.freebooks.TestSupport.idle;
import static com.eltezo.freebooks.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** Search results from the home screen's search. */
@RunWith(RobolectricTestRunner.class)
public class SearchResultsTest extends BackendTest {

    /**
     * setup runs create, start and resume, and visible attaches the window so views can be laid
     * out and clicked. The query travels as the query extra, which the first test shows becomes
     * the action bar title.
     */
    static SearchResults open(String query) {
        idle();
        ActivityController<SearchResults> controller = Robolectric.buildActivity(SearchResults.class,
                new Intent().putExtra("query", query)).setup().visible();
        return controller.get();
    }

    static RecyclerView grid(SearchResults activity) {
        return activity.findViewById(R.id.topRecyclerViewId);
    }

    /**
     * Returns -1 while no adapter is set, so a wait for any count of zero or more keeps waiting
     * until results are bound; afterwards it gives the adapter's count, e.g. 6 after the first
     * page.
     */
    static int itemCount(RecyclerView list) {
        return list.getAdapter() == null ? -1 : list.getAdapter().getItemCount();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void libraryListsMatchesLoadsTheNextPageAndFiltersByType() {
        SearchResults activity = open("the");
        assertEquals("the", activity.getSupportActionBar().getTitle());
        TabLayout tabs = activity.findViewById(R.id.searchResultsTabs);
        assertEquals("Library", tabs.getTabAt(0).getText());
        assertEquals("Buy Paperback", tabs.getTabAt(1).getText());
        RecyclerView grid = grid(activity);
        waitFor(() -> itemCount(grid) == 6);
        // At 300 pixels tall the grid shows only part of the first page; the 100000 pixel scroll
        // is clamped at the end, reaching the last row and triggering the next page, which takes
        // the count from 6 to 8, so the second page for this query holds 2.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 300);
        grid.scrollBy(0, 100_000);
        waitFor(() -> itemCount(grid) > 6);
        assertEquals(8, itemCount(grid));

        // Asserted without waiting, so filtering works synchronously on the rows already loaded:
        // epub leaves 1 of the 8 and all restores the 8.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.filter_epub));
        assertEquals(1, itemCount(grid));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.filter_all));
        assertEquals(8, itemCount(grid));
    }

    @Test
    public void flingToTheBottomLoadsOnlyTheNextPage() throws Exception {
        RecyclerView grid = grid(open("o"));
        waitFor(() -> itemCount(grid) == 6);
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 300);
        // End, back 50 pixels, end again: the bottom is reached twice, possibly while the first
        // next-page request is still running. The count must stop at 12, one extra page of 6, not
        // 18.
        grid.scrollBy(0, 100_000);
        grid.scrollBy(0, -50);
        grid.scrollBy(0, 100_000);
        waitFor(() -> itemCount(grid) >= 12);
        // The sleep and final idle leave time for any duplicate request to finish and bind, so a
        // second extra page would show up in the assert.
        Thread.sleep(500);
        idle();
        assertEquals(12, itemCount(grid));
    }

    /**
     * Exact 1080 by 1500 specs give RecyclerView a size so it creates holders for the visible
     * rows; needed before findViewHolderForAdapterPosition, which returns null for unbound
     * positions.
     */
    static void layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1500, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1500);
    }

    @Test
    public void searchErrorOffersRetryThatLoadsTheResults() throws Exception {
        // Port 1 on loopback normally refuses connections, so the search fails at once and the
        // retry button appears with the search error text.
        TestSupport.useRemoteConfig("freebooks_url", "http://127.0.0.1:1/");
        SearchResults activity = open("the");
        View retry = activity.findViewById(R.id.retrySearchBtn);
        waitFor(() -> retry.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.searchErrorMessage), text(activity.getWindow().getDecorView(), R.id.errorTv));
        // restoreData points the data property back at the original file and reactivates remote
        // config, so the retry reaches the working backend URL and loads the first 6 results.
        TestSupport.restoreData();
        retry.performClick();
        waitFor(() -> itemCount(grid(activity)) == 6);
        assertEquals(View.VISIBLE, grid(activity).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.errorTv).getVisibility());
    }

    @Test
    public void noMatchShowsTheNoResultsMessage() {
        // The wait checks the text as well as the visibility before comparing it with the
        // no-products message, and the grid must be GONE.
        SearchResults activity = open("zzzz");
        View error = activity.findViewById(R.id.errorTv);
        waitFor(() -> error.getVisibility() == View.VISIBLE && ((TextView) error).getText().length() > 0);
        assertEquals(activity.getString(R.string.noProductsError), ((TextView) error).getText().toString());
        assertEquals(View.GONE, grid(activity).getVisibility());
    }

    /**
     * The query must match exactly one book: the wait in the other overload otherwise times out
     * after ten seconds.
     */
    static Dialog openBook(String query) {
        return openBook(open(query));
    }

    /**
     * Waits for the single result, lays the grid out so its holder exists, taps the card and
     * returns the newest dialog, which is the details dialog that tap opened.
     */
    static Dialog openBook(SearchResults activity) {
        RecyclerView grid = grid(activity);
        waitFor(() -> itemCount(grid) == 1);
        layOut(grid);
        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.cardViewId).performClick();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void bookDialogShowsDetailsAndTheSummaryThenReturns() {
        Dialog book = openBook("hill house");
        assertEquals("The Haunting of Hill House", text(book.getWindow().getDecorView(), R.id.titleId));
        assertEquals("Size: 1.00 MB", text(book.getWindow().getDecorView(), R.id.downloadSize));
        assertEquals("Pages: 246", text(book.getWindow().getDecorView(), R.id.downloadPages));
        // The summary dialog hides the book dialog while open; closing it must show the book
        // dialog again, as the last two asserts check.
        book.findViewById(R.id.summaryButtonId).performClick();
        assertFalse(book.isShowing());
        Dialog summary = ShadowDialog.getLatestDialog();
        TextView summaryText = summary.findViewById(R.id.summaryTxtView);
        waitFor(() -> summaryText.getText().length() > 0);
        assertEquals("A group of strangers stays in a house with a will of its own.", summaryText.getText().toString());
        assertEquals(View.VISIBLE, summary.findViewById(R.id.summaryHeadline).getVisibility());
        summary.findViewById(R.id.close).performClick();
        assertFalse(summary.isShowing());
        assertTrue(book.isShowing());
    }

    @Test
    public void missingSummaryReadsNotAvailable() {
        // For this book the summary dialog falls back to the Not Available! text rather than
        // staying empty.
        Dialog book = openBook("moonstone");
        book.findViewById(R.id.summaryButtonId).performClick();
        TextView summaryText = ShadowDialog.getLatestDialog().findViewById(R.id.summaryTxtView);
        waitFor(() -> summaryText.getText().length() > 0);
        assertEquals("Not Available!", summaryText.getText().toString());
    }

    private static RecyclerView products(SearchResults activity) {
        return activity.findViewById(R.id.products_recyclerView);
    }

    @Test
    public void buyTabListsProductsAndOpensTheStore() {
        // This query yields three products; row 1's title and rupee price are checked, and tapping
        // the row starts an activity whose intent data is the product's page URL.
        SearchResults activity = open("sherlock");
        RecyclerView products = products(activity);
        waitFor(() -> itemCount(products) == 3);
        layOut(products);
        View row = products.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("The Adventures of Sherlock Holmes (Paperback)", text(row, R.id.searchTitleId));
        assertEquals("\u20B9 149", text(row, R.id.searchPriceId));
        row.performClick();
        assertEquals(Uri.parse("https://www.flipkart.example/adventures-sherlock"), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void buyTabShowsNoProductsAndErrors() throws Exception {
        // The Buy tab has its own error view, tv_error: a query with no matches shows the
        // no-products text, and an unreachable backend URL shows the search error text.
        SearchResults none = open("zzzz");
        TextView error = none.findViewById(R.id.tv_error);
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(none.getString(R.string.noProductsError), error.getText().toString());

        TestSupport.useRemoteConfig("freebooks_url", "http://127.0.0.1:1/");
        SearchResults failed = open("sherlock");
        TextView failure = failed.findViewById(R.id.tv_error);
        waitFor(() -> failure.getVisibility() == View.VISIBLE);
        assertEquals(failed.getString(R.string.searchErrorMessage), failure.getText().toString());
    }
}
