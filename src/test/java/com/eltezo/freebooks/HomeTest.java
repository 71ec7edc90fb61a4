/*
 * Drives MainActivity and the screens it opens under Robolectric against the stub backend. Covered
 * are the carousels and popular slider, the force-update and maintenance dialogs from remote
 * config, search suggestions and submission, connectivity snackbars, bottom navigation, PDF
 * settings, the help, rate and share intents, the rate prompt and files opened from other apps.
 * Most tests start the activity with TestSupport.startMain and read results back from shadows: the
 * next started activity, the latest dialog or the latest toast. Backend data is changed with
 * useData or useRemoteConfig before the activity that reads it is created. FileManagerProvider
 * serves cache-folder files under a content authority for the external-file test.
 */
package com.eltezo.freebooks;

import static com.eltezo.freebooks.TestSupport.idle;
import static com.eltezo.freebooks.TestSupport.snackbarText;
import static com.eltezo.freebooks.TestSupport.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

/** The home screen and what it opens. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest extends BackendTest {

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * getNextStartedActivity takes the intent off the shadow's queue, so each call returns the
     * next activity started.
     */
    private static String started(android.app.Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * With no active network info, the app's connectivity checks report offline.
     */
    private static void offline() {
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
    }

    @Test
    public void homeShowsCarouselsPopularBooksHeaderAndVersion() {
        MainActivity activity = startMain();
        // The stub data holds three books per carousel and three popular books.
        assertEquals(3, ((ViewPager) activity.findViewById(R.id.horrorBooksViewPager)).getAdapter().getCount());
        assertEquals(3, activity.popularBooksViewPager.getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.wormDotsIndicator.getVisibility());
        assertEquals("Premium books", ((TextView) activity.findViewById(R.id.headerTitle)).getText().toString());
        assertEquals("Unlock hand-picked books for free", ((TextView) activity.findViewById(R.id.subHeaderTitle)).getText().toString());
        assertEquals("Version: 34.0", activity.versionText.getText().toString());
        // Tapping the premium header card starts PremiumActivity.
        activity.findViewById(R.id.premiumHeaderCard).performClick();
        assertEquals(PremiumActivity.class.getName(), started(activity));
    }

    @Test
    public void genreCoverOpensDetailsWithNotAvailableForMissingValues() {
        MainActivity activity = startMain();
        ViewPager romance = activity.findViewById(R.id.romanceBooksViewPager);
        // The second romance cover is Jane Eyre, whose missing page count is shown as N/A; the
        // third cover's book has no size and shows "Size: N/A".
        romance.getChildAt(1).findViewById(R.id.slideshowImageViewId).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Jane Eyre", text(dialog, R.id.titleId));
        assertEquals("Size: 2.50 MB", text(dialog, R.id.downloadSize));
        assertEquals("Year: 1847", text(dialog, R.id.downloadYear));
        assertEquals("Pages: N/A", text(dialog, R.id.downloadPages));
        assertEquals("Language: English", text(dialog, R.id.downloadLanguage));
        assertEquals("Type: pdf", text(dialog, R.id.downloadType));
        romance.getChildAt(2).findViewById(R.id.slideshowImageViewId).performClick();
        assertEquals("Size: N/A", text(ShadowDialog.getLatestDialog(), R.id.downloadSize));
    }

    @Test
    public void popularSliderAdvancesByItselfAndHidesWithoutItsDocument() throws Exception {
        org.robolectric.android.controller.ActivityController<MainActivity> controller = TestSupport.mainController();
        MainActivity activity = controller.get();
        // The slider advances on its own, so the test waits until the current page differs from
        // the first one.
        int first = activity.popularBooksViewPager.getCurrentItem();
        TestSupport.waitFor(() -> activity.popularBooksViewPager.getCurrentItem() != first);
        int shown = activity.popularBooksViewPager.getCurrentItem();
        // After destroy, 8.5 seconds of real time pass and pending work is run; the page must not
        // move, which shows the auto-advance stops with the activity.
        controller.pause().stop().destroy();
        Thread.sleep(8500);
        TestSupport.idle();
        assertEquals(shown, activity.popularBooksViewPager.getCurrentItem());

        // Without the firestore data there are no popular books, so the slider, its header and its
        // dots indicator are all hidden.
        TestSupport.useData(data -> data.remove("firestore"));
        MainActivity without = startMain();
        assertEquals(View.GONE, without.popularBooksViewPager.getVisibility());
        assertEquals(View.GONE, without.findViewById(R.id.popularBooksHeader).getVisibility());
        assertEquals(View.GONE, without.wormDotsIndicator.getVisibility());
    }

    @Test
    public void forceUpdateAsksOnlyWhenRequiredAndTheVersionDiffers() throws Exception {
        // Required is set while the stub's current version differs from the app's, so the update
        // dialog shows and its positive button opens the store listing.
        TestSupport.useRemoteConfig("force_update_required_freebooks", true);
        MainActivity activity = startMain();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.eltezo.freebooks"), store.getData());

        // Clears the recorded dialogs so the null check below can only fail on a new dialog.
        ShadowDialog.reset();
        // Required again, but the current version now equals the app's 34.0, so no dialog is
        // shown.
        TestSupport.useData(data -> {
            ((Map<String, Object>) data.get("remoteConfig")).put("force_update_required_freebooks", true);
            ((Map<String, Object>) data.get("remoteConfig")).put("force_update_current_version_freebooks", "34.0");
        });
        startMain();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void maintenanceDialogCountsDownUntilTheWindowEnds() throws Exception {
        // The window end is written as GMT text, 2 hours and 30 seconds from now.
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        TestSupport.useData(data -> {
            ((Map<String, Object>) data.get("remoteConfig")).put("under_maintenance_freebooks", true);
            ((Map<String, Object>) data.get("remoteConfig")).put("maintenance_window_freebooks",
                    format.format(new Date(System.currentTimeMillis() + 2 * 3600_000L + 30_000)));
        });
        org.robolectric.android.controller.ActivityController<MainActivity> controller = TestSupport.mainController();
        MainActivity activity = controller.get();
        assertTrue(activity.maintenanceDialog.isShowing());
        // Shortly after start, about 2:00:29 remains, so the countdown must read between 02:00:00
        // and 02:00:29.
        assertTrue(((TextView) activity.maintenanceDialog.findViewById(R.id.mWidnowTv)).getText().toString().matches("02:00:[0-2]\\d"));

        TestSupport.useRemoteConfig("under_maintenance_freebooks", false);
        // The maintenance state is checked again on resume, so turning it off hides the dialog.
        controller.pause().resume();
        assertFalse(activity.maintenanceDialog.isShowing());

        TestSupport.useRemoteConfig("under_maintenance_freebooks", true);
        // Two resumes while under maintenance must still leave only one dialog showing.
        controller.pause().resume();
        controller.pause().resume();
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
        TextView countdown = activity.maintenanceDialog.findViewById(R.id.mWidnowTv);
        String shown = countdown.getText().toString();
        // Running the main looper two seconds ahead must change the countdown text.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(shown.equals(countdown.getText().toString()));
        // Back on the maintenance dialog finishes the activity instead of only closing the dialog.
        activity.maintenanceDialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void searchSuggestsTitlesAndOpensResultsFromSubmitSuggestionAndFab() {
        MainActivity activity = startMain();
        // Typing without submitting loads suggestions asynchronously, so the test waits for the
        // adapter's cursor.
        activity.searchView.setQuery("doyle", false);
        TestSupport.waitFor(() -> activity.searchView.getSuggestionsAdapter().getCursor() != null);
        Cursor suggestions = activity.searchView.getSuggestionsAdapter().getCursor();
        assertEquals(3, suggestions.getCount());
        ((androidx.appcompat.widget.SearchView.OnSuggestionListener) org.robolectric.util.ReflectionHelpers.getField(activity.searchView, "mOnSuggestionListener")).onSuggestionClick(1);
        Intent picked = shadowOf(activity).getNextStartedActivity();
        assertEquals(SearchResults.class.getName(), picked.getComponent().getClassName());
        assertEquals("A Study in Scarlet", picked.getStringExtra("query"));
        // Picking a suggestion must not close the cursor the adapter still holds.
        assertFalse(suggestions.isClosed());
        activity.searchView.setQuery("abc", false);
        // A query with no suggestions leaves the adapter without a cursor.
        assertNull(activity.searchView.getSuggestionsAdapter().getCursor());

        // Submitting opens the results screen with the typed text as the "query" extra.
        activity.searchView.setQuery("dracula", true);
        Intent results = shadowOf(activity).getNextStartedActivity();
        assertEquals(SearchResults.class.getName(), results.getComponent().getClassName());
        assertEquals("dracula", results.getStringExtra("query"));

        activity.searchView.setQuery("", false);
        // With an empty query the search button starts nothing; with text it opens results for
        // that text.
        activity.findViewById(R.id.fabButton).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        activity.searchView.setQuery("moonstone", false);
        activity.findViewById(R.id.fabButton).performClick();
        assertEquals("moonstone", shadowOf(activity).getNextStartedActivity().getStringExtra("query"));
    }

    @Test
    public void searchOfflineShowsTheConnectionSnackbar() {
        MainActivity activity = startMain();
        offline();
        // An offline submit shows the connection snackbar and starts no activity.
        activity.searchView.setQuery("dracula", true);
        assertEquals("Please check your internet connection", snackbarText(activity));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void networkChangeShowsTheMessageOfTheRealState() {
        MainActivity activity = startMain();
        // The broadcast carries no extras, so the message must come from the real connectivity
        // state: online first, offline after the network is removed.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(activity.getString(R.string.online_message), snackbarText(activity));
        offline();
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(activity.getString(R.string.offline_message), snackbarText(activity));
    }

    /**
     * Clicks the view with the given id, then idles so the work posted by the click runs before
     * the test checks.
     */
    private static void select(MainActivity activity, int item) {
        activity.findViewById(item).performClick();
        idle();
    }

    @Test
    public void bottomBarOpensScreensAndHidesDownloadsWithoutFetch() throws Exception {
        MainActivity activity = startMain();
        select(activity, R.id.bookshelfId);
        assertEquals(BookshelfActivity.class.getName(), started(activity));
        select(activity, R.id.downloadsMenuId);
        assertEquals(Downloads.class.getName(), started(activity));
        select(activity, R.id.faqId);
        assertEquals(FaqActivity.class.getName(), started(activity));

        TestSupport.useRemoteConfig("useFetch", false);
        // A fresh start with useFetch off hides the fifth menu item while the first stays visible.
        BottomNavigationView bar = startMain().findViewById(R.id.bottomNavigationViewId);
        assertFalse(bar.getMenu().getItem(4).isVisible());
        assertTrue(bar.getMenu().getItem(0).isVisible());
    }

    @Test
    public void pdfSettingsAreSavedOnApplyAndKeptOnCancel() {
        MainActivity activity = startMain();
        select(activity, R.id.pdfSettingMenuId);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Horizontal scrolling, the smooth type (saved as pageFling false) and night mode are
        // chosen, then applied.
        dialog.findViewById(R.id.horizontalPageScrolling).performClick();
        dialog.findViewById(R.id.smoothPageScrollingType).performClick();
        dialog.findViewById(R.id.nightModeSwitch).performClick();
        dialog.findViewById(R.id.applyButtonId).performClick();
        assertEquals("Settings applied !", ShadowToast.getTextOfLatestToast());
        SharedPreferences prefs = activity.getSharedPreferences("com.eltezo.freebooks", Context.MODE_PRIVATE);
        assertTrue(prefs.getBoolean("swipeHorizontal", false));
        assertFalse(prefs.getBoolean("pageFling", true));
        assertTrue(prefs.getBoolean("nightMode", false));

        // Reopening shows the saved choice; the changed choice is then cancelled, so
        // swipeHorizontal stays true.
        select(activity, R.id.pdfSettingMenuId);
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(((android.widget.RadioButton) again.findViewById(R.id.horizontalPageScrolling)).isChecked());
        again.findViewById(R.id.defaultPageScrolling).performClick();
        again.findViewById(R.id.cancelButtonId).performClick();
        assertTrue(prefs.getBoolean("swipeHorizontal", false));
    }

    @Test
    public void helpMailRateAndShareStartTheirIntents() {
        MainActivity activity = startMain();
        // Registers an activity that handles mailto intents so the help dialog's email action has
        // an app to offer in its chooser.
        IntentFilter mail = new IntentFilter(Intent.ACTION_SENDTO);
        mail.addDataScheme("mailto");
        mail.addCategory(Intent.CATEGORY_DEFAULT);
        android.content.ComponentName mailApp = new android.content.ComponentName("com.example.mail", "com.example.mail.Compose");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(mailApp);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(mailApp, mail);
        select(activity, R.id.helpId);
        ShadowDialog.getLatestDialog().findViewById(R.id.sendEmailImg).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser wraps a mailto intent, and the address is read from its data.
        assertEquals("help@support.example", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData().getSchemeSpecificPart());

        activity.findViewById(R.id.rateAppCard).performClick();
        // Rating opens a market URI for the app's package, and sharing opens a chooser that wraps
        // an ACTION_SEND intent.
        assertEquals(Uri.parse("market://details?id=com.eltezo.freebooks"), shadowOf(activity).getNextStartedActivity().getData());
        activity.findViewById(R.id.shareAppCard).performClick();
        assertEquals(Intent.ACTION_SEND, ((Intent) shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    }

    @Test
    public void ratePromptComesAfterFiveDaysAndTenLaunchesAndNoStopsIt() {
        // Nine launches with a fresh install date are not enough for the rate prompt.
        for (int launch = 1; launch < 10; launch++) {
            startMain();
        }
        assertNull(ShadowDialog.getLatestDialog());
        // the install date as it stands five days later
        SharedPreferences rateState = RuntimeEnvironment.getApplication().getSharedPreferences("RateThisApp", Context.MODE_PRIVATE);
        rateState.edit().putLong("rta_install_date", rateState.getLong("rta_install_date", 0) - Duration.ofDays(5).toMillis()).commit();
        // The tenth launch, with the install date moved five days back, shows the prompt.
        startMain();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        // The negative button answers No, and later launches show no prompt.
        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        ShadowDialog.reset();
        startMain();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void outsidePdfAndEpubAreCopiedFlaggedAndOpened() throws Exception {
        // The PDF's last path segment decodes to "Field Guide.pdf"; the epub's is "Travels", with
        // no extension.
        Uri pdf = Uri.parse("content://com.example.files/docs/Field%20Guide.pdf");
        Uri epub = Uri.parse("content://com.example.files/docs/Travels");
        File shared = RuntimeEnvironment.getApplication().getCacheDir();
        // The provider serves files from the cache folder, so both documents are written there
        // first.
        java.nio.file.Files.write(new File(shared, "Field Guide.pdf").toPath(), "%PDF-1.4".getBytes());
        java.nio.file.Files.copy(new File("stubs/data/books/sample.epub").toPath(), new File(shared, "Travels").toPath());
        // Registers the provider under the authority used in both URIs.
        org.robolectric.Robolectric.setupContentProvider(FileManagerProvider.class, "com.example.files");
        TestSupport.idle();

        MainActivity activity = org.robolectric.Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW).setDataAndType(pdf, "application/pdf")).setup().get();
        // The copy in the files directory is named after the provider's display name.
        File copy = new File(activity.getFilesDir(), "Field Guide.pdf");
        assertEquals("%PDF-1.4", new String(java.nio.file.Files.readAllBytes(copy.toPath())));
        SharedPreferences prefs = activity.getSharedPreferences("com.eltezo.freebooks", Context.MODE_PRIVATE);
        // The flag key is the name without its extension followed by "externalFile".
        assertTrue(prefs.getBoolean("Field GuideexternalFile", false));
        Intent reader = shadowOf(activity).getNextStartedActivity();
        assertEquals(PdfViewActivity.class.getName(), reader.getComponent().getClassName());
        // The PDF reader gets the copy's file URI as a string extra.
        assertEquals(Uri.fromFile(copy).toString(), reader.getStringExtra("fileUri"));

        org.robolectric.Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW).setDataAndType(epub, "application/epub+zip").putExtra("source", "files")).setup();
        assertTrue(new File(activity.getFilesDir(), "Travels.epub").isFile());
        assertTrue(prefs.getBoolean("TravelsexternalFile", false));
        assertEquals("com.folioreader.ui.FolioActivity",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    /** A file manager's provider: it names each file and hands out a descriptor of it from the cache folder. */
    public static class FileManagerProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Ignores the projection and returns one row whose display name is the URI's last path
            // segment.
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{uri.getLastPathSegment()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens the cache-folder file named by the last path segment, read only; a missing
            // file raises FileNotFoundException.
            return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            // No MIME type is offered, so the type set on the viewing intent is the one given.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
