/*
 * Serves as the home screen. It runs a search box with live title suggestions fetched over HTTP,
 * rows of genre pagers, and an auto-sliding popular-books pager filled from a Firestore document.
 * It also takes ACTION_VIEW intents that carry a PDF or EPUB content URI, copies the file into
 * private storage, flags it in shared preferences and opens it through readBook: FolioReader for
 * EPUB, PdfViewActivity for PDF. onCreate wires the views, ads, remote-config switches and the
 * network receiver. onResume starts the slide timer and checks the maintenance flag. onPause,
 * onStop and onDestroy cancel the countdown, and onDestroy also stops the slide timer and
 * unregisters the receiver.
 */
package com.eltezo.freebooks;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.BaseColumns;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.text.InputFilter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.core.app.NotificationManagerCompat;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.facebook.ads.InterstitialAd;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.folioreader.Config;
import com.folioreader.FolioReader;
import com.folioreader.model.locators.ReadLocator;
import com.folioreader.util.ReadLocatorListener;
import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomnavigation.LabelVisibilityMode;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.eltezo.freebooks.pageradapter.CrimeMysteryBooksPagerAdapter;
import com.eltezo.freebooks.pageradapter.HorrorBooksPagerAdapter;
import com.eltezo.freebooks.pageradapter.InspirationalBooksPagerAdapter;
import com.eltezo.freebooks.pageradapter.PopularBooksPagerAdapter;
import com.eltezo.freebooks.pageradapter.RomanceBooksPagerAdapter;
import com.eltezo.freebooks.pageradapter.ScienceBooksPagerAdapter;
import com.kobakei.ratethisapp.RateThisApp;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.tbuonomo.viewpagerdotsindicator.WormDotsIndicator;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.io.FilenameUtils;

public class MainActivity extends AppCompatActivity implements ForceUpdateChecker.OnUpdateNeededListener{

    private static final String CHANNEL_ID = "freebooks_id_01";
    /**
     * Request code passed to startActivityForResult for the notification settings screen;
     * onActivityResult matches on it to re-check whether notifications are enabled.
     */
    private static final int NOTIFICATION_PERMISSION_REQUEST = 1;

    /**
     * Set to this activity in onCreate so that anonymous listeners, where "this" means the
     * listener, can reach the activity as a Context.
     */
    Context context;
    private InterstitialAd interstitialAd;
    /**
     * Kept across calls so checkMaintenance can dismiss the previous dialog before building a new
     * one, and close it once the maintenance flag is off.
     */
    AlertDialog maintenanceDialog;

    HorrorBooksPagerAdapter horrorBooksPagerAdapter;
    CrimeMysteryBooksPagerAdapter crimeMysteryBooksPagerAdapter;
    ScienceBooksPagerAdapter scienceBooksPagerAdapter;
    InspirationalBooksPagerAdapter inspirationalBooksPagerAdapter;
    RomanceBooksPagerAdapter romanceBooksPagerAdapter;

    PopularBooksPagerAdapter popularBooksPagerAdapter;
    ViewPager popularBooksViewPager;
    WormDotsIndicator wormDotsIndicator;

    ViewPager horrorBooksViewPager;
    ViewPager romanceBooksViewPager;
    ViewPager scienceBooksViewPager;
    ViewPager inspirationalBooksViewPager;
    ViewPager crimeMysteryBooksViewPager;
    ProgressBar loadingProgressBar;

    RelativeLayout rootLayout;
    CardView rateAppCard;
    CardView shareAppCard;
    TextView versionText;
    /**
     * These statics are filled in onCreate and read by the static displayNetworkInfo, which has no
     * instance to look them up from. They must be set before that method runs.
     */
    static View snackbarview;
    static int colorFailure;
    static int colorSuccess;
    static int snackbarTextColor;
    static int snackbarActionTextColor;
    /**
     * Registered in onCreate through registerNetworkBroadcastForNougat and unregistered in
     * onDestroy.
     */
    private BroadcastReceiver mNetworkReceiver;
    SearchView searchView;

    private AdView mAdViewS;

    /**
     * Countdown shown in the maintenance dialog. It is rebuilt by checkMaintenance on every resume
     * and cancelled on pause, stop and destroy.
     */
    CountDownTimer mTimer;
    /**
     * Replaced by each successful suggestion response; rows of the suggestion cursor are built
     * from its "title" entries.
     */
    List<Map<String, String>> suggestions = new ArrayList<>();
    /**
     * Replaced by the Firestore response in fetchPopularBooks; the slide runnable reads its size
     * to know where to wrap.
     */
    List<Map<String, String>> popularBooksList = new ArrayList<>();
    private FirebaseAnalytics analytics;

    /**
     * handler, timer and runnable belong to the popular-books slider; a non-null runnable marks
     * the slider as already started.
     */
    Handler handler;
    Timer timer;
    Runnable runnable;
    /**
     * One preferences file holds the reader settings (swipeHorizontal, pageFling, nightMode), a
     * "<bookId>externalFile" flag per opened external file, and the saved EPUB reading position
     * keyed by file path.
     */
    SharedPreferences sharedPreferences;
    private FirebaseAuth mAuth;
    /**
     * Static so it can be read without an instance; it is true from onStart until onStop or
     * onDestroy.
     */
    static boolean active;
    /**
     * Holds a loaded interstitial until displayAds shows it; null while nothing is loaded or after
     * the ad was shown.
     */
    com.google.android.gms.ads.interstitial.InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        context = MainActivity.this;
        mNetworkReceiver = new NetworkChangeReceiver();
        // The snackbar colours and root view are stored in static fields for displayNetworkInfo.
        colorFailure = this.getResources().getColor(R.color.snackbarFailureBackground);
        colorSuccess = this.getResources().getColor(R.color.snackbarSuccessBackground);
        snackbarview = findViewById(android.R.id.content);
        snackbarTextColor = this.getResources().getColor(R.color.snackbarText);
        snackbarActionTextColor = this.getResources().getColor(R.color.snackbarActionText);
        rateAppCard = findViewById(R.id.rateAppCard);
        shareAppCard = findViewById(R.id.shareAppCard);

        rateAppCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rateApp();
            }
        });
        shareAppCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareApp();
            }
        });

        // The key removed here is yesterday's date in yyyy-MM-dd form, so an entry stored under a
        // day's date lasts until the first launch on the day after.
        sharedPreferences = getSharedPreferences("com.eltezo.freebooks", Context.MODE_PRIVATE);
        sharedPreferences.edit().remove(getYesterdayDateString()).apply();
        //ads init
        // Initialize the Mobile Ads SDK.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        // Preloads an interstitial so that the first displayAds call can show one immediately.
        loadAdmobIntAd();

        // The native ad is pushed into the layout's template view once it loads; if loading fails
        // nothing is set and the template keeps its empty state.
        new AdLoader.Builder(this, getResources().getString(R.string.nativeAdvanced)).forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
            @Override
            public void onNativeAdLoaded(NativeAd nativeAd) {
                NativeTemplateStyle styles = new NativeTemplateStyle.Builder().build();
                TemplateView template = findViewById(R.id.nativeAdTemplate);
                template.setStyles(styles);
                template.setNativeAd(nativeAd);
            }
        }).build().loadAd(new AdRequest.Builder().build());

        analytics = FirebaseAnalytics.getInstance(this);
        // FirebaseAuth.getInstance throws IllegalStateException when the default FirebaseApp has
        // not been initialised; the catch initialises it and retries once.
        try {
            mAuth = FirebaseAuth.getInstance();
        } catch (IllegalStateException e) {
            FirebaseApp.initializeApp(this);
            mAuth = FirebaseAuth.getInstance();
        }

        // Registers this activity as the listener, so an update that is reported arrives in
        // onUpdateNeeded below.
        ForceUpdateChecker.with(this)
                .onUpdateNeeded(this)
                .check();

        searchView = findViewById(R.id.searchViewId);
        // The adapter starts with no cursor and maps SUGGEST_COLUMN_TEXT_1 to text1.
        // setSuggestions later swaps in a MatrixCursor with that same column.
        searchView.setSuggestionsAdapter(new SimpleCursorAdapter(context, android.R.layout.simple_list_item_1, null,
                new String[]{SearchManager.SUGGEST_COLUMN_TEXT_1},
                new int[]{android.R.id.text1}));
        // drop the initial focus from the search view shortly after start
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (searchView != null) {
                    searchView.clearFocus();
                }
            }
        }, 2);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                if (NetworkConnectionChecker.isConnected(getApplicationContext())) {

                    searchView.clearFocus();

                    Bundle bundle = new Bundle();
                    bundle.putString("Book_Name", query);
                    analytics.logEvent("Book_Search_Initiated", bundle);

                    Intent intent = new Intent(MainActivity.this, SearchResults.class);
                    intent.putExtra("query", query);
                    startActivity(intent);
                    MainActivity.this.overridePendingTransition(R.anim.enter, R.anim.exit);
                } else {
                    searchView.clearFocus();
                    // LENGTH_INDEFINITE keeps the message up until the OK action dismisses it.
                    Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), "Please check your internet connection", Snackbar.LENGTH_INDEFINITE);
                    View view = snackbar.getView();
                    TextView tv = view.findViewById(R.id.snackbar_text);
                    tv.setTextColor(getResources().getColor(R.color.snackbarText));
                    TextView actionTv = view.findViewById(R.id.snackbar_action);
                    actionTv.setTextColor(getResources().getColor(R.color.snackbarActionText));
                    snackbar.show();
                    snackbar.setAction(R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            snackbar.dismiss();
                        }
                    });
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Suggestions are fetched only for more than three characters. For example, "harr"
                // (4) triggers a request, while "har" (3) swaps in a null cursor, which closes the
                // old one and empties the list.
                if (newText.length() > 3) {
                    Log.d("Search Initiated", "TRUE");
                    setSuggestions(newText);
                } else {
                    searchView.getSuggestionsAdapter().changeCursor(null);
                }
                return true;
            }
        });

        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect(int position) {
                // For a cursor adapter, getItem returns the cursor moved to that row, so the
                // column can be read straight from it.
                Cursor cursor = (Cursor) searchView.getSuggestionsAdapter().getItem(position);
                String suggest1 = cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));
                // set query to the text view after selecting item in suggestion list
                searchView.setQuery(suggest1, false);

                if (NetworkConnectionChecker.isConnected(getApplicationContext())) {
                    searchView.clearFocus();
                    Bundle bundle = new Bundle();
                    bundle.putString("Book_Name", suggest1);
                    analytics.logEvent("Book_Search_Initiated", bundle);
                    Intent intent = new Intent(MainActivity.this, SearchResults.class);
                    intent.putExtra("query", suggest1);
                    startActivity(intent);
                    MainActivity.this.overridePendingTransition(R.anim.enter, R.anim.exit);
                } else {
                    searchView.clearFocus();
                    Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), "Please check your internet connection", Snackbar.LENGTH_INDEFINITE);
                    View view = snackbar.getView();
                    TextView tv = view.findViewById(R.id.snackbar_text);
                    tv.setTextColor(getResources().getColor(R.color.snackbarText));
                    TextView actionTv = view.findViewById(R.id.snackbar_action);
                    actionTv.setTextColor(getResources().getColor(R.color.snackbarActionText));
                    snackbar.show();
                    snackbar.setAction(R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            snackbar.dismiss();
                        }
                    });
                }
                return true;
            }

            @Override
            public boolean onSuggestionClick(int position) {
                // A click runs the same path as a select, so both open the search results for the
                // chosen title.
                return onSuggestionSelect(position);
            }
        });
        EditText searchEditText = searchView.findViewById(R.id.search_src_text);
        // Caps typed queries at 40 characters, which also bounds the suggestion URL that
        // setSuggestions builds from them.
        searchEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(40)});
        searchEditText.setTextSize(15);

        rootLayout = findViewById(R.id.rootId);
        // Tapping the background drops focus from the search box.
        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (searchView != null) {
                    searchView.clearFocus();
                }
            }
        });
        FloatingActionButton fabButton = findViewById(R.id.fabButton);
        fabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NetworkConnectionChecker.isConnected(getApplicationContext())) {
                    searchView.clearFocus();
                    String query = searchView.getQuery().toString();
                    // An empty query does nothing; only non-empty text is logged and sent to
                    // SearchResults.
                    if (query != null && query != "" && query.length() > 0) {
                        Bundle bundle = new Bundle();
                        bundle.putString("Book_Name", query);
                        analytics.logEvent("Book_Search_Initiated", bundle);
                        Intent intent = new Intent(MainActivity.this, SearchResults.class);
                        intent.putExtra("query", query);
                        startActivity(intent);
                        MainActivity.this.overridePendingTransition(R.anim.enter, R.anim.exit);
                    }
                } else {
                    searchView.clearFocus();
                    Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), "Please check your internet connection", Snackbar.LENGTH_INDEFINITE);
                    View view = snackbar.getView();
                    TextView tv = view.findViewById(R.id.snackbar_text);
                    tv.setTextColor(getResources().getColor(R.color.snackbarText));
                    TextView actionTv = view.findViewById(R.id.snackbar_action);
                    actionTv.setTextColor(getResources().getColor(R.color.snackbarActionText));
                    snackbar.show();
                    snackbar.setAction(R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            snackbar.dismiss();
                        }
                    });
                }
            }
        });

        BottomNavigationView bottomNavigationView = findViewById(R.id.bottomNavigationViewId);
        // Every item opens another screen or a dialog, so all five are made uncheckable and none
        // stays highlighted; this also assumes the menu has at least five items.
        bottomNavigationView.getMenu().getItem(4).setCheckable(false);
        bottomNavigationView.getMenu().getItem(3).setCheckable(false);
        bottomNavigationView.getMenu().getItem(2).setCheckable(false);
        bottomNavigationView.getMenu().getItem(1).setCheckable(false);
        bottomNavigationView.getMenu().getItem(0).setCheckable(false);
        bottomNavigationView.setLabelVisibilityMode(LabelVisibilityMode.LABEL_VISIBILITY_LABELED);
        bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull final MenuItem item) {
                if (item.getItemId() == R.id.bookshelfId) {
                    Intent intent = new Intent(context, BookshelfActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.enter, R.anim.exit);
                } else if (item.getItemId() == R.id.downloadsMenuId) {
                    Intent intent = new Intent(context, Downloads.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.enter, R.anim.exit);
                } else if (item.getItemId() == R.id.pdfSettingMenuId) {
                    // The preferences below are read with defaults of false, true and false. Only
                    // a non-default stored value changes the radio buttons and switch, so the
                    // layout's own checked states stand for the defaults.
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
                    alertDialogBuilder.setView(R.layout.pdf_settings_dialog);
                    final AlertDialog dialog = alertDialogBuilder.create();
                    dialog.show();
                    dialog.setCancelable(true);
                    // The dialog's views exist only after show(), which is why every lookup
                    // follows it.
                    final RadioGroup pageScrollingRadioGroup = dialog.findViewById(R.id.pageScrollingRadioGroupId);
                    final RadioGroup scrollingTypeRadioGroup = dialog.findViewById(R.id.scrollingTypeRadioGroupId);
                    final RadioButton defaultPageScrollingButton = dialog.findViewById(R.id.defaultPageScrolling);
                    final RadioButton horizontalPageScrollingButton = dialog.findViewById(R.id.horizontalPageScrolling);
                    final RadioButton defaultPageScrollingTypeButton = dialog.findViewById(R.id.defaultPageScrollingType);
                    final RadioButton smoothPageScrollingTypeButton = dialog.findViewById(R.id.smoothPageScrollingType);
                    final SwitchCompat nightModeSwitch = dialog.findViewById(R.id.nightModeSwitch);
                    boolean swipeHorizontal = sharedPreferences.getBoolean("swipeHorizontal", false);
                    boolean pageFling = sharedPreferences.getBoolean("pageFling", true);
                    boolean nightMode = sharedPreferences.getBoolean("nightMode", false);

                    if(nightMode) {
                        nightModeSwitch.setChecked(true);
                    }
                    if (swipeHorizontal) {
                        horizontalPageScrollingButton.setChecked(true);
                    }
                    if (!pageFling) {
                        smoothPageScrollingTypeButton.setChecked(true);
                    }
                    AppCompatButton cancelButton = dialog.findViewById(R.id.cancelButtonId);
                    cancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });
                    AppCompatButton applyButton = dialog.findViewById(R.id.applyButtonId);
                    applyButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Each choice is saved as its own boolean: the default scrolling
                            // button means swipeHorizontal false, the default scrolling type means
                            // pageFling true, and the switch maps directly to nightMode.
                            dialog.dismiss();

                            if (pageScrollingRadioGroup.getCheckedRadioButtonId() == R.id.defaultPageScrolling) {
                                sharedPreferences.edit().putBoolean("swipeHorizontal", false).apply();
                            } else {
                                sharedPreferences.edit().putBoolean("swipeHorizontal", true).apply();
                            }

                            if (scrollingTypeRadioGroup.getCheckedRadioButtonId() == R.id.defaultPageScrollingType) {
                                sharedPreferences.edit().putBoolean("pageFling", true).apply();
                            } else {
                                sharedPreferences.edit().putBoolean("pageFling", false).apply();
                            }
                            if(nightModeSwitch.isChecked()) {
                                sharedPreferences.edit().putBoolean("nightMode", true).apply();
                            } else  {
                                sharedPreferences.edit().putBoolean("nightMode", false).apply();
                            }
                            Toast.makeText(context, "Settings applied !", Toast.LENGTH_LONG).show();
                        }
                    });
                } else if (item.getItemId() == R.id.faqId) {
                    Intent faqIntent = new Intent(context, FaqActivity.class);
                    startActivity(faqIntent);
                    overridePendingTransition(R.anim.enter, R.anim.exit);
                } else if (item.getItemId() == R.id.helpId) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
                    builder.setView(R.layout.dialog_help);
                    final AlertDialog dialog = builder.create();
                    dialog.show();
                    dialog.setCancelable(true);
                    ImageView sendEmailImg = dialog.findViewById(R.id.sendEmailImg);
                    sendEmailImg.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                            // The resolveActivity check skips the chooser when no app can handle a
                            // mailto intent, so startActivity is not called with nothing to
                            // receive it.
                            Intent intent =
                                    new Intent(Intent.ACTION_SENDTO,
                                            Uri.fromParts("mailto", "help@support.example", null));
                            intent.putExtra(Intent.EXTRA_SUBJECT, "Help @ Freebooks! ");
                            if (intent.resolveActivity(getApplicationContext().getPackageManager()) != null) {
                                startActivity(Intent.createChooser(intent, "Choose an Email client :"));
                            }
                        }
                    });
                }
                return true;
            }
        });
        // getBoolean returns false when remote config has no value for the key, so item 4 stays
        // hidden until the flag is published as true.
        boolean useFetch = FirebaseRemoteConfig.getInstance().getBoolean("useFetch");
        if (useFetch == false) {
            Log.i("Usefetch", "false");
            bottomNavigationView.getMenu().getItem(4).setVisible(false);
        } else {
            bottomNavigationView.getMenu().getItem(4).setVisible(true);
        }
        horrorBooksViewPager = findViewById(R.id.horrorBooksViewPager);
        // With a limit of 5, up to five pages on each side of the current one stay built, so
        // swiping through a genre row does not recreate them.
        horrorBooksViewPager.setOffscreenPageLimit(5);
        horrorBooksPagerAdapter = new HorrorBooksPagerAdapter(MainActivity.this);
        horrorBooksViewPager.setAdapter(horrorBooksPagerAdapter);

        romanceBooksViewPager = findViewById(R.id.romanceBooksViewPager);
        romanceBooksViewPager.setOffscreenPageLimit(5);
        romanceBooksPagerAdapter = new RomanceBooksPagerAdapter(this);
        romanceBooksViewPager.setAdapter(romanceBooksPagerAdapter);

        scienceBooksViewPager = findViewById(R.id.scienceBooksViewPager);
        scienceBooksViewPager.setOffscreenPageLimit(5);
        scienceBooksPagerAdapter = new ScienceBooksPagerAdapter(this);
        scienceBooksViewPager.setAdapter(scienceBooksPagerAdapter);

        inspirationalBooksViewPager = findViewById(R.id.inspirationalBooksViewPager);
        inspirationalBooksViewPager.setOffscreenPageLimit(5);
        inspirationalBooksPagerAdapter = new InspirationalBooksPagerAdapter(this);
        inspirationalBooksViewPager.setAdapter(inspirationalBooksPagerAdapter);

        crimeMysteryBooksViewPager = findViewById(R.id.crimeMysteryBooksViewPager);
        crimeMysteryBooksViewPager.setOffscreenPageLimit(5);
        crimeMysteryBooksPagerAdapter = new CrimeMysteryBooksPagerAdapter(this);
        crimeMysteryBooksViewPager.setAdapter(crimeMysteryBooksPagerAdapter);

        versionText = findViewById(R.id.versionTextId);
        String version = "";
        // If the package lookup fails, the label reads "Version: " with nothing after it.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        versionText.setText("Version: " + version);
        registerNetworkBroadcastForNougat();

        // RateThisApp.onCreate records this launch. showRateDialogIfNeeded below then shows the
        // dialog only once both configured thresholds are reached, and a "No" answer stops it from
        // being offered again.
        RateThisApp.onCreate(this);
        // Custom condition: 5 days and 10 launches
        RateThisApp.Config config = new RateThisApp.Config(5, 10);

        config.setTitle(R.string.my_own_title);
        config.setUrl("https://play.google.com/store/apps/details?id=com.eltezo.freebooks");
        RateThisApp.init(config);
        RateThisApp.setCallback(new RateThisApp.Callback() {
            @Override
            public void onYesClicked() {

            }

            @Override
            public void onNoClicked() {
                RateThisApp.stopRateDialog(context);
            }

            @Override
            public void onCancelClicked() {

            }
        });
        RateThisApp.showRateDialogIfNeeded(this);

        // Opening a file from another app works through one of two routes: a stream in
        // EXTRA_STREAM, or the intent's data URI. Both require ACTION_VIEW, a non-null type and a
        // content URI. The type "application/pdf" is handled as PDF, and any other type is handled
        // as EPUB.
        Intent intent = getIntent();
        final String action = intent.getAction();
        final String type = intent.getType();
        final Bundle extras = intent.getExtras();
        final Uri data = intent.getData();
        // Only a shared stream is read from the extras; other extras leave the data URI in use.
        if (extras != null && extras.get(Intent.EXTRA_STREAM) != null) {
            if (Intent.ACTION_VIEW.equals(action) && type != null) {
                if ("application/pdf".equals(type)) {
                    Object stream = extras.get(Intent.EXTRA_STREAM);
                    if (stream != null) {
                        Uri source = (Uri) extras.get(Intent.EXTRA_STREAM);
                        if (source.getScheme().equals("content")) {
                            // The display name gets the expected extension when it lacks one, e.g.
                            // "novel" becomes "novel.epub" on the EPUB path, while "report.pdf"
                            // stays as it is on the PDF path.
                            String fileName = getFileName(source);
                            if (fileName != null && !fileName.isEmpty()) {
                                if (!fileName.endsWith(".pdf")) {
                                    fileName += ".pdf";
                                }

                                // The copy goes into the app's files directory under that name,
                                // replacing any earlier file with the same name.
                                File copy = new File(getFilesDir().toString() + "/" + fileName);
                                try {
                                    copyInputStreamToFile(getContentResolver().openInputStream(source), copy);
                                    // The book id is the base name without its extension, e.g.
                                    // "report.pdf" gives "report" and the key
                                    // "reportexternalFile". commit writes the flag synchronously
                                    // before the reader opens.
                                    String bookId = FilenameUtils.getBaseName(copy.getName());

                                    sharedPreferences.edit().putBoolean(bookId + "externalFile", true).commit();
                                    readBook(copy);
                                } catch (IOException e) {
                                    // On an I/O failure the stack trace is printed and no reader
                                    // opens.
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                } else {
                    Object stream = extras.get(Intent.EXTRA_STREAM);
                    if (stream != null) {
                        Uri source = (Uri) extras.get(Intent.EXTRA_STREAM);
                        if (source.getScheme().equals("content")) {
                            String fileName = getFileName(source);
                            if (fileName != null && !fileName.isEmpty()) {
                                if (!fileName.endsWith(".epub")) {
                                    fileName += ".epub";
                                }

                                File copy = new File(getFilesDir().toString() + "/" + fileName);
                                try {
                                    copyInputStreamToFile(getContentResolver().openInputStream(source), copy);
                                    sharedPreferences.edit().putBoolean(FilenameUtils.getBaseName(copy.getName()) + "externalFile", true).commit();
                                    readBook(copy);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
        } else if (data != null) {
            if (Intent.ACTION_VIEW.equals(action) && type != null) {
                if ("application/pdf".equals(type)) {
                    Uri source = intent.getData();
                    // Unlike the extras route, this route checks that the data URI is non-null
                    // before reading its scheme.
                    if (source != null && source.getScheme().equals("content")) {
                        String fileName = getFileName(source);
                        if (fileName != null && !fileName.isEmpty()) {
                            if (!fileName.endsWith(".pdf")) {
                                fileName += ".pdf";
                            }

                            File copy = new File(getFilesDir().toString() + "/" + fileName);
                            try {
                                copyInputStreamToFile(getContentResolver().openInputStream(source), copy);
                                String bookId = FilenameUtils.getBaseName(copy.getName());

                                sharedPreferences.edit().putBoolean(bookId + "externalFile", true).commit();
                                readBook(copy);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else {
                    Uri source = intent.getData();
                    if (source != null && source.getScheme().equals("content")) {
                        String fileName = getFileName(source);
                        if (fileName != null && !fileName.isEmpty()) {
                            if (!fileName.endsWith(".epub")) {
                                fileName += ".epub";
                            }

                            File copy = new File(getFilesDir().toString() + "/" + fileName);
                            try {
                                copyInputStreamToFile(getContentResolver().openInputStream(source), copy);
                                String bookId = FilenameUtils.getBaseName(copy.getName());

                                sharedPreferences.edit().putBoolean(bookId + "externalFile", true).commit();
                                readBook(copy);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }

        loadingProgressBar = findViewById(R.id.loadingProgressBar);
        popularBooksViewPager = findViewById(R.id.popularBooksViewPager);
        wormDotsIndicator = findViewById(R.id.popularBooksViewPagerDotIndicator);
        // Keeps three pages on each side of the current promotion page built.
        popularBooksViewPager.setOffscreenPageLimit(3);
        fetchPopularBooks();

        CardView premiumHeaderCard = findViewById(R.id.premiumHeaderCard);
        // Both header strings come from remote config; an unset key gives an empty string, leaving
        // the header text blank.
        String premiumHeaderTitle = FirebaseRemoteConfig.getInstance().getString("premiumHeaderTitle");
        String premiumSubHeaderTitle = FirebaseRemoteConfig.getInstance().getString("premiumSubHeaderTitle");
        TextView headerTitleText = findViewById(R.id.headerTitle);
        TextView subHeaderTitleText = findViewById(R.id.subHeaderTitle);
        headerTitleText.setText(premiumHeaderTitle);
        subHeaderTitleText.setText(premiumSubHeaderTitle);
        premiumHeaderCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent premiumIntent = new Intent(context, PremiumActivity.class);
                startActivity(premiumIntent);
                overridePendingTransition(R.anim.enter, R.anim.exit);
            }
        });

        // Runs last, so the settings screen can open over a fully built home screen.
        checkAndRequestNotificationPermission();

    }

    /**
     * Shows the spinner, then asynchronously reads the "popularBooks" field of one Firestore
     * document. The return value is the field as it stands when the request is sent; the fetched
     * list arrives only in the success callback, which builds the pager, attaches the dots
     * indicator and starts the slider.
     */
    private List<Map<String, String>> fetchPopularBooks() {
        loadingProgressBar.setVisibility(View.VISIBLE);

        FirebaseFirestore.getInstance().document("/popularBooks/popularBooks").get().addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
            @Override
            public void onSuccess(DocumentSnapshot documentSnapshot) {
                loadingProgressBar.setVisibility(View.GONE);
                // If the document does not exist, only the spinner is hidden and the pager is left
                // without an adapter.
                if (documentSnapshot.exists()) {
                    // The field is cast unchecked to a list of string maps; each map becomes one
                    // page of PopularBooksPagerAdapter.
                    popularBooksList = (List<Map<String, String>>) documentSnapshot.get("popularBooks");


                    popularBooksPagerAdapter = new PopularBooksPagerAdapter(context, popularBooksList);
                    popularBooksViewPager.setAdapter(popularBooksPagerAdapter);
                    wormDotsIndicator.setViewPager(popularBooksViewPager);
                    slidePromotionViewPager();

                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // On failure the whole popular-books section, including its header and dots, is
                // hidden rather than left empty.
                loadingProgressBar.setVisibility(View.GONE);
                popularBooksViewPager.setVisibility(View.GONE);
                findViewById(R.id.popularBooksHeader).setVisibility(View.GONE);
                wormDotsIndicator.setVisibility(View.GONE);
            }
        });

        return popularBooksList;
    }

    @Override
    public void onUpdateNeeded(final String updateUrl) {
        // Both buttons close the dialog, because AlertDialog dismisses itself on a button press;
        // only "Update" does anything further, opening the store link through redirectStore.
        AlertDialog dialog = new AlertDialog.Builder(this, R.style.CustomTheme)
                .setTitle("New Version Available")
                .setMessage("Please update app to new version to get the best experience.")
                .setPositiveButton("Update",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                redirectStore(updateUrl);
                            }
                        }).setNegativeButton("No, thanks",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).create();

        dialog.show();
        // getButton returns the buttons only after show(), so their colours are set here.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.alertDialogColor));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.alertDialogColor));
        // Not cancelable, so back presses and outside taps cannot close it; one of the two buttons
        // has to be used.
        dialog.setCancelable(false);
    }

    private void redirectStore(String updateUrl) {
        // Opens whatever URL the update checker reported, in a new task.
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private Date yesterday() {
        // Calendar.add rolls back across month and year boundaries, so the day before the first of
        // a month is the last day of the previous month.
        final Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -1);
        return cal.getTime();
    }

    private String getYesterdayDateString() {
        // Uses the device's default time zone and locale, so "yesterday" follows the local
        // calendar day.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        return dateFormat.format(yesterday());
    }

    private void registerNetworkBroadcastForNougat() {
        // Both branches register the same filter, so the receiver is registered on API 23 and
        // above; below that nothing is registered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            registerReceiver(mNetworkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            registerReceiver(mNetworkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }

    }

    protected void unregisterNetworkChanges() {
        try {
            // Unregistering a receiver that was never registered, as happens below API 23, throws
            // IllegalArgumentException; it is caught and printed.
            unregisterReceiver(mNetworkReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a long snackbar on the stored root view: the offline message on the failure colour, or
     * the online message on the success colour. It depends on the static fields filled in
     * onCreate.
     */
    public static void displayNetworkInfo(boolean isConnected) {
        if (!isConnected) {
            Snackbar snackbar = Snackbar.make(snackbarview, R.string.offline_message, Snackbar.LENGTH_LONG);
            View sbView = snackbar.getView();
            sbView.setBackgroundColor(colorFailure);
            TextView snackbarText = sbView.findViewById(R.id.snackbar_text);
            snackbarText.setTextColor(snackbarTextColor);
            TextView snackbarActionText = sbView.findViewById(R.id.snackbar_action);
            snackbarActionText.setTextColor(snackbarActionTextColor);
            snackbar.show();
        } else {
            Snackbar snackbar = Snackbar.make(snackbarview, R.string.online_message, Snackbar.LENGTH_LONG);
            View sbView = snackbar.getView();
            sbView.setBackgroundColor(colorSuccess);
            TextView snackbarText = sbView.findViewById(R.id.snackbar_text);
            snackbarText.setTextColor(snackbarTextColor);
            TextView snackbarActionText = sbView.findViewById(R.id.snackbar_action);
            snackbarActionText.setTextColor(snackbarActionTextColor);
            snackbar.show();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void readBook(File file) {
        // Chooses the reader by the ending of the file URI string; a file ending neither in .epub
        // nor .pdf opens nothing.
        final Uri uri = Uri.fromFile(file);
        final String uriString = uri.toString();
        final String uriForFolio = file.getPath();

        if (uriString.endsWith(".epub")) {
            // EPUBs open in FolioReader, laid out vertically, with both scroll directions allowed
            // and text-to-speech turned off.
            Config config = new Config()
                    .setAllowedDirection(Config.AllowedDirection.VERTICAL_AND_HORIZONTAL)
                    .setDirection(Config.Direction.VERTICAL)
                    .setShowTts(false);

            FolioReader folioReader = FolioReader.get()
                    .setConfig(config, true)
                    .setReadLocatorListener(new ReadLocatorListener() {
                        @Override
                        public void saveReadLocator(ReadLocator readLocator) {
                            // Each position the reader reports is stored as JSON under the file's
                            // path, so the same book reopened from the same path resumes where it
                            // was left.
                            sharedPreferences.edit().putString(uriForFolio, readLocator.toJson()).apply();
                        }
                    });

            // The saved locator is restored only when a non-empty JSON string exists for this
            // path; a first opening starts at the beginning.
            if (sharedPreferences.getString(uriForFolio, "") != null && !sharedPreferences.getString(uriForFolio, "").isEmpty()) {
                folioReader.setReadLocator(ReadLocator.fromJson(sharedPreferences.getString(uriForFolio, "")));
            }

            folioReader.openBook(uriForFolio);
            this.overridePendingTransition(R.anim.enter, R.anim.exit);
        } else if (uriString.endsWith(".pdf")) {
            // PDFs go to PdfViewActivity, which receives the file URI string as the "fileUri"
            // extra.
            Intent pdfIntent = new Intent(getApplicationContext(), PdfViewActivity.class);
            pdfIntent.putExtra("fileUri", uriString);
            startActivity(pdfIntent);
            this.overridePendingTransition(R.anim.enter, R.anim.exit);

        }
    }

    public void displayAds() {
        // Shows the interstitial when one is loaded. Otherwise it starts a load and shows nothing
        // this time, so the ad appears on a later call.
        if (mInterstitialAd != null) {
            mInterstitialAd.show(this);
            // An ad shows only once; the next call loads a new one.
            mInterstitialAd = null;
        } else {
            loadAdmobIntAd();
        }
    }

    /**
     * Prefers the provider's DISPLAY_NAME for content URIs and falls back to the URI path. The
     * result is then cut to its last segment, e.g. a path "/docs/a/b.pdf" gives "b.pdf". A null
     * result makes the callers in onCreate skip the file.
     */
    public String getFileName(Uri uri) {
        String result = null;
        if (uri.getScheme().equals("content")) {
            final Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                    }
                } finally {
                    // The finally block closes the cursor even when reading the column throws.
                    cursor.close();
                }
            }
        }
        if (result == null) {
            result = uri.getPath();
        }
        if (result != null) {
            int cut = result.lastIndexOf('/');
            if (cut != -1) {
                result = result.substring(cut + 1);
            }
        }
        return result;
    }

    private static void copyInputStreamToFile(InputStream inputStream, File file)
            throws IOException {

        // Try-with-resources on the existing stream variable closes both the input and the output,
        // even on an exception. FileOutputStream truncates any existing file, and only the bytes
        // actually read (up to 1024 per pass) are written.
        try (inputStream; FileOutputStream outputStream = new FileOutputStream(file)) {
            int read;
            byte[] bytes = new byte[1024];
            while ((read = inputStream.read(bytes)) != -1) {
                outputStream.write(bytes, 0, read);
            }
        }
    }

    /**
     * Builds a one-column cursor from an HTTP lookup of titles matching the query. The base URL
     * comes from remote config's "freebooks_url", with "getebooktitles/" and the raw query
     * appended.
     */
    public void setSuggestions(String query) {
        // fetch suggestions from the backend
        // store into custom suggestion list item to display in adapter
        String[] columns = {BaseColumns._ID,
                SearchManager.SUGGEST_COLUMN_TEXT_1};
        final MatrixCursor c = new MatrixCursor(columns);

        // fetch suggestions from json
        String url = FirebaseRemoteConfig.getInstance().getString("freebooks_url") + "getebooktitles/" + query;

        AsyncHttpClient client = new AsyncHttpClient();
        client.get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                ObjectMapper mapper = new ObjectMapper();

                // The body is expected to be a JSON array of objects that each carry a "title".
                // Each row gets its list index as _id, e.g. the third title gets 2.
                String jsonList = new String(responseBody);
                try {
                    if (suggestions != null) {
                        suggestions.clear();
                        suggestions = mapper.readValue(jsonList, List.class);
                        for (int i = 0; i < suggestions.size(); i++) {
                            // {_id, suggest_text_1}
                            Object[] temp = {i, suggestions.get(i).get("title")};
                            c.addRow(temp);
                        }
                        if (searchView != null) {
                            searchView.getSuggestionsAdapter().changeCursor(c);
                        }

                    }
                } catch (Exception e) {

                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            }
        });
    }

    public void shareApp() {
        // Shares a plain-text message with the store link through a chooser, so the user picks the
        // target app.
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        String appPlayStoreUrl = "https://play.google.com/store/apps/details?id=com.eltezo.freebooks";
        String shareBody = "Check out this awesome app to download free books.\n"+appPlayStoreUrl;
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Freebooks - Download free ebooks, pdf & epubs");
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        startActivity(Intent.createChooser(sendIntent, "Share via"));

    }

    public void rateApp() {
        Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
        Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // These flags open the store in its own task, as a separate document, and keep it out of
        // the history.
        myAppLinkToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            startActivity(myAppLinkToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
        }
    }

    private void slidePromotionViewPager() {
        // The null check keeps a single timer per activity, even though onResume and the Firestore
        // callback both call this method.
        if (runnable == null) {
            runnable = new Runnable() {
                @Override
                public void run() {
                    int currentPageIndex = popularBooksViewPager.getCurrentItem();
                    // Wraps around at the end: with 4 books the pages go 0, 1, 2, 3 and then back
                    // to 0, each move animated.
                    int lastPageIndex = popularBooksList.size() - 1;
                    if (currentPageIndex == lastPageIndex) {
                        popularBooksViewPager.setCurrentItem(0, true);
                    } else {
                        popularBooksViewPager.setCurrentItem(currentPageIndex + 1, true);
                    }

                }
            };
            // The Handler is created on the main thread, so the Timer thread posts the runnable
            // there and setCurrentItem runs on the UI thread. The first slide comes after 8000 ms
            // and then every 8000 ms until onDestroy cancels the timer.
            handler = new Handler();
            timer = new Timer();
            timer.schedule(new TimerTask() {
                               @Override
                               public void run() {
                                   handler.post(runnable);
                               }
                           },
                    8000, 8000);
        }
    }

    private void checkMaintenance() {
        // Checked on every resume, so publishing or clearing the remote flag takes effect the next
        // time the screen comes back to the foreground.
        boolean isUnderMaintenance = FirebaseRemoteConfig.getInstance().getBoolean("under_maintenance_freebooks");
        if (isUnderMaintenance) {
            //show maintenance dialog
            if (maintenanceDialog != null) {
                // An earlier dialog is dismissed first, so repeated resumes do not stack dialogs.
                maintenanceDialog.dismiss();
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setView(R.layout.maintenance_dialog_layout);
            maintenanceDialog = builder.create();
            maintenanceDialog.show();
            maintenanceDialog.setCancelable(false);
            // The listener consumes every key by returning true; back finishes the activity, and
            // all other keys do nothing.
            maintenanceDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        MainActivity.this.finish();
                        maintenanceDialog.dismiss();
                    }
                    return true;
                }
            });
            ImageView maintenanceImgView = maintenanceDialog.findViewById(R.id.maintenanceImgView);
            // load the maintenance image into ImageView
            Glide.with(this).
                    load(R.drawable.maintenance4).
                    into(maintenanceImgView);
            TextView mWidnowTv = maintenanceDialog.findViewById(R.id.mWidnowTv);
            // The countdown length is the time left until the remote-config end time, in
            // milliseconds, ticking once per second.
            long timeDiff = getTimeDiff(FirebaseRemoteConfig.getInstance().getString("maintenance_window_freebooks"));
            Log.d("TIMER", String.valueOf(timeDiff));
            mTimer = new CountDownTimer(timeDiff, 1000) {
                @SuppressLint("SetTextI18n")
                @Override
                public void onTick(long millis) {
                    NumberFormat f = new DecimalFormat("00");
                    // For example, 3,725,000 ms left gives hour 1, minute 62 % 60 = 2 and second
                    // 3725 % 60 = 5, shown as "01:02:05". Hours wrap at 24, so 25 hours left shows
                    // "01".
                    long hour = (millis / 3600000) % 24;
                    long min = (millis / 60000) % 60;
                    long sec = (millis / 1000) % 60;
                    mWidnowTv.setText(f.format(hour) + ":" + f.format(min) + ":" + f.format(sec));
                }

                @Override
                public void onFinish() {
                    mWidnowTv.setText("00:00:00");
                }
            }.start();

        } else {
            // With the flag off, any running countdown and open dialog are cleared.
            if (mTimer != null) {
                mTimer.cancel();
            }
            if (maintenanceDialog != null) {
                maintenanceDialog.dismiss();
            }
        }
    }

    /**
     * Parses the end time as "dd-MM-yyyy HH:mm:ss" in GMT and returns the milliseconds from now
     * until then. An unparseable string gives 0 and a past time gives a negative value;
     * CountDownTimer finishes at once for either, so the dialog shows "00:00:00".
     */
    private static long getTimeDiff(String endTime) {
        SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        Date endDate = null, currentDate = null;
        currentDate = Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTime();
        long diff = 0;
        try {
            endDate = formatter.parse(endTime);
            diff = endDate.getTime() - currentDate.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return diff;
    }

    private void minimizeApp() {
        // Brings up the home screen in a new task, leaving this activity's task in the background
        // rather than finishing it.
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The slider starts only on the first call; the maintenance check runs on every resume and
        // rebuilds the countdown that onPause cancelled.
        slidePromotionViewPager();
        checkMaintenance();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both timers are cancelled here; the slide Timer is stopped only in this method, so it
        // keeps running while the activity is paused or stopped.
        if (mTimer != null) {
            mTimer.cancel();
        }
        if (timer != null) {
            timer.cancel();
        }
        unregisterNetworkChanges();
        active = false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Set after super.onStart; it stays true until onStop or onDestroy clears it.
        active = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        active = false;
        if (mTimer != null) {
            mTimer.cancel();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stopping the countdown on pause means it runs only while the screen is in the
        // foreground; checkMaintenance recreates it from the current time on resume.
        if (mTimer != null) {
            mTimer.cancel();
        }
    }

    private void loadAdmobIntAd() {
        // Loads asynchronously. The callback stores the ad for displayAds on success and clears
        // the field on failure, so displayAds tries again on its next call.
        AdRequest adRequest = new AdRequest.Builder().build();
        com.google.android.gms.ads.interstitial.InterstitialAd.load(MainActivity.this,
                getResources().getString(R.string.interstitial),
                adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull com.google.android.gms.ads.interstitial.InterstitialAd interstitialAd) {
                        mInterstitialAd = interstitialAd;
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        // Handle the error
                        mInterstitialAd = null;
                    }
                });
    }

    private void checkAndRequestNotificationPermission() {
        // When notifications are off for this app, opens its notification settings page and waits
        // for the return under NOTIFICATION_PERMISSION_REQUEST.
        if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) {
            startActivityForResult(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, this.getPackageName()), NOTIFICATION_PERMISSION_REQUEST);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The settings screen's result code is ignored; only the current notification state
        // decides whether the explanation dialog appears.
        if (requestCode == NOTIFICATION_PERMISSION_REQUEST) {
            if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) {
                showNotificationDeniedDialog();
            }
        }
    }

    private void showNotificationDeniedDialog() {
        // An informational dialog; its OK button has no listener and only closes it.
        new AlertDialog.Builder(this)
                .setTitle("Please allow notification permission!")
                .setMessage("You won't be able to see download status if notifications are blocked.")
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
