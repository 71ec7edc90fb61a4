/*
 * Shows premium books as a list of rows, each with a cover image and an unlock button, and opens
 * each book in one of two ways. A locked book's button opens a dialog that plays a rewarded ad.
 * When the reward is earned, the title is stored in a local SQLite table, and the hosting activity
 * is asked to refresh the list. An unlocked book's button opens a details dialog whose download
 * button hands the book to Fetch or to DownloadUtility, chosen by a remote-config flag. The field
 * rewardedAd is shared by the two ad loaders and the ad dialog. Null means no ad is ready.
 */
package com.eltezo.freebooks.recyclerviews;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.RecyclerView;

import at.blogc.android.views.ExpandableTextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.eltezo.freebooks.PremiumActivity;
import com.eltezo.freebooks.R;
import com.eltezo.freebooks.utility.DownloadUtility;
import com.kobakei.ratethisapp.RateThisApp;
import com.tonyodev.fetch2.Fetch;
import com.tonyodev.fetch2.FetchConfiguration;
import com.tonyodev.fetch2.Priority;
import com.tonyodev.fetch2.Request;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.wasabeef.glide.transformations.BlurTransformation;

public class PremiumBooksRecyclerAdapeter extends RecyclerView.Adapter<PremiumBooksRecyclerAdapeter.PremiumBooksRecyclerViewHolder> {
    /**
     * Each map is one book, read by the keys title, imageUrl, language, year, file, synopsis and
     * downloadLink. A missing key yields null.
     */
    private List<Map<String, String>> data = new ArrayList<Map<String, String>>();
    Context context;
    /**
     * Set asynchronously by the load callbacks, and cleared once an ad is shown or a load fails.
     */
    RewardedAd rewardedAd;
    AlertDialog dialog;
    SQLiteDatabase bookDatabase;
    /**
     * Snapshot of premium_books taken once in the constructor. isBookUnlocked reads it, so titles
     * inserted later are not seen through this cursor.
     */
    Cursor cursor;
    SharedPreferences sharedPreferences;
    FirebaseAnalytics analytics;

    /**
     * The ad dialog is built once here and reused by displayAdDialog. The first ad load starts at
     * construction, so an ad may already be ready when the user first taps unlock.
     */
    public PremiumBooksRecyclerAdapeter(List<Map<String, String>> data, Context context) {
        this.data = data;
        this.context = context;
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setView(R.layout.ad_load_dialog_layout);
        dialog = alertDialogBuilder.create();

        // The completion callback is empty. Ad loads below are started without waiting for it.
        MobileAds.initialize(context, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        loadRewardedAd(context);

        analytics = FirebaseAnalytics.getInstance(context);

        // If opening the database or querying it throws, the exception is only printed. The cursor
        // then stays null, and isBookUnlocked reports every book as locked.
        try {
            bookDatabase = context.openOrCreateDatabase("Books", Context.MODE_PRIVATE, null);
            // A single-column table. Each row is the title of one book unlocked by a reward.
            bookDatabase.execSQL("CREATE TABLE IF NOT EXISTS premium_books (title VARCHAR)");
            cursor = bookDatabase.rawQuery("SELECT * FROM premium_books", null);
            sharedPreferences = context.getSharedPreferences("com.eltezo.freebooks", Context.MODE_PRIVATE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @NonNull
    @Override
    public PremiumBooksRecyclerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.premium_books_recyclerview_layout, parent, false);
        return new PremiumBooksRecyclerViewHolder(view, context);
    }

    @Override
    public void onBindViewHolder(@NonNull PremiumBooksRecyclerViewHolder holder, int position) {
        // The position is captured here so that a reward earned later can tell the activity which
        // row to refresh.
        holder.bind(data.get(position), position);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        // A reward replaces this adapter with a new one, so the cursor and database opened in the
        // constructor are closed here.
        if (cursor != null) {
            cursor.close();
        }
        if (bookDatabase != null) {
            bookDatabase.close();
        }
    }

    /**
     * Two paths. If the shared dialog exists, it is shown, and the user's tap on its button
     * decides what happens. If it is null, it is rebuilt, and an ad that is already loaded plays
     * at once, without waiting for a tap.
     */
    public void displayAdDialog(Map<String, String> premiumBook, int position) {

        if (dialog != null) {
            dialog.show();
            final AppCompatButton displayAdButton = dialog.findViewById(R.id.displayAdBtn);
            final TextView loadingAdtv = dialog.findViewById(R.id.adLoadingTv);

            // An ad is ready, so the loading text is hidden and the play button appears. Otherwise
            // a load starts that swaps these views when it succeeds.
            if (rewardedAd != null) {
                loadingAdtv.setVisibility(View.GONE);
                displayAdButton.setText(context.getResources().getString(R.string.play_ad));
                displayAdButton.setVisibility(View.VISIBLE);
            } else {
                loadRewardedAd(context, loadingAdtv, displayAdButton);
            }
            displayAdButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The button's text picks the action. Text containing the play_ad string plays
                    // the ad; any other text starts a fresh load and leaves the dialog open.
                    if (displayAdButton.getText().toString().contains(context.getResources().getString(R.string.play_ad))) {
                        if (dialog != null) {
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        }
                        if (rewardedAd != null) {
                            // The ad is attached to the activity that owns the dialog.
                            rewardedAd.show(dialog.getOwnerActivity(), new OnUserEarnedRewardListener() {
                                @Override
                                public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                                    try {
                                        Bundle bundle =new Bundle();
                                        bundle.putString("Book_Name",premiumBook.get("title"));
                                        analytics.logEvent("USER_REWARDED",bundle);
                                        // A parameterised insert, so the title is bound as a value
                                        // rather than spliced into the SQL.
                                        bookDatabase.execSQL("INSERT INTO premium_books ('title') VALUES (?)", new Object[]{premiumBook.get("title")});
                                        ((PremiumActivity) context).refreshRecyclerView(position);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            // An ad shows only once, so a new one is loaded for the next unlock.
                            rewardedAd = null;
                            loadRewardedAd(context);
                        } else {
                            loadRewardedAd(context, loadingAdtv, displayAdButton);
                        }
                    } else {
                        loadRewardedAd(context, loadingAdtv, displayAdButton);
                    }
                }
            });
        } else {
            // The dialog is rebuilt from the same layout as in the constructor. It becomes the
            // shared dialog for later calls.
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
            alertDialogBuilder.setView(R.layout.ad_load_dialog_layout);
            dialog = alertDialogBuilder.create();

            dialog.show();
            final AppCompatButton displayAdButton = dialog.findViewById(R.id.displayAdBtn);
            final TextView loadingAdtv = dialog.findViewById(R.id.adLoadingTv);
            if (rewardedAd != null) {

                loadingAdtv.setVisibility(View.GONE);

                displayAdButton.setVisibility(View.VISIBLE);
                displayAdButton.setText("PLAY VIDEO");
            } else {
                loadRewardedAd(context, loadingAdtv, displayAdButton);
            }
            // If an ad was ready, it plays immediately. Otherwise only a background load starts
            // here: the dialog's views were already handed to a view-updating load above.
            if (rewardedAd != null) {
                rewardedAd.show(dialog.getOwnerActivity(), new OnUserEarnedRewardListener() {
                    @Override
                    public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                        try {
                            Bundle bundle =new Bundle();
                            bundle.putString("Book_Name",premiumBook.get("title"));
                            analytics.logEvent("USER_REWARDED",bundle);

                            bookDatabase.execSQL("INSERT INTO premium_books ('title') VALUES (?)", new Object[]{premiumBook.get("title")});
                            ((PremiumActivity) context).refreshRecyclerView(position);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                rewardedAd = null;
                loadRewardedAd(context);
            } else {
                loadRewardedAd(context);
            }
        }
    }

    /**
     * The holder keeps its own context reference. Its views are filled in by the generated binding
     * when ButterKnife.bind runs.
     */
    class PremiumBooksRecyclerViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.premiumBookImage)
        ImageView premiumBookImage;
        @BindView(R.id.unlockBtn)
        AppCompatButton unlockButton;
        Context context;

        PremiumBooksRecyclerViewHolder(View view, Context context) {
            super(view);
            ButterKnife.bind(this, view);
            this.context = context;
        }

        /**
         * The button's text and background and the cover's blur all follow isBookUnlocked. Locked
         * covers are blurred with radius 25, and the bitmap is sampled down by 2.
         */
        void bind(final Map<String, String> premiumBook, final int position) {
            if (isBookUnlocked(premiumBook.get("title"))) {
                unlockButton.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_btn_green));
                unlockButton.setText("UNLOCKED");
                Glide.with(context)
                        .load(premiumBook.get("imageUrl"))
                        .into(premiumBookImage);
            } else {
                unlockButton.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_btn));
                unlockButton.setText("UNLOCK");
                Glide.with(context)
                        .load(premiumBook.get("imageUrl"))
                        .apply(RequestOptions.bitmapTransform(new BlurTransformation(25, 2)))
                        .into(premiumBookImage);
            }

            unlockButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The text set above is the switch. "UNLOCK" does not contain "UNLOCKED", so
                    // locked rows go to the ad dialog and unlocked rows go to the download dialog.
                    if (unlockButton.getText().toString().contains("UNLOCKED")) {
                        showDownloadDialog(premiumBook);
                    } else {
                        displayAdDialog(premiumBook, position);
                    }
                }
            });
        }
    }

    /**
     * A new dialog is built for each call. Optional fields fall back to "N/A", while an empty
     * title leaves the layout's default text in place.
     */
    private void showDownloadDialog(Map<String, String> premiumBook) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setView(R.layout.premium_download_dialog_layout);
        AlertDialog dialog = alertDialogBuilder.create();
        dialog.show();
        ImageView close = dialog.findViewById(R.id.close);
        TextView titleTv = dialog.findViewById(R.id.titleId);
        ImageView coverImage = dialog.findViewById(R.id.imageView);
        TextView downloadLanguage = dialog.findViewById(R.id.downloadLanguage);
        TextView downloadYearTv = dialog.findViewById(R.id.downloadYear);
        TextView fileTv = dialog.findViewById(R.id.file);
        ExpandableTextView synopsisTv = dialog.findViewById(R.id.expandableTextView);
        AppCompatButton downloadButton = dialog.findViewById(R.id.downloadButtonId);
        AppCompatButton readMore = dialog.findViewById(R.id.button_toggle);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
        if (premiumBook.get("title") != null && !premiumBook.get("title").isEmpty()) {
            titleTv.setText(premiumBook.get("title"));
        }

        Glide.with(context)
                .load(premiumBook.get("imageUrl"))
                .into(coverImage);

        if (premiumBook.get("language") != null && !premiumBook.get("language").isEmpty()) {
            downloadLanguage.setText("Language: " + premiumBook.get("language"));
        } else {
            downloadLanguage.setText("Language: N/A");
        }

        if (premiumBook.get("year") != null && !premiumBook.get("year").isEmpty()) {
            downloadYearTv.setText("Year: " + premiumBook.get("year"));
        } else {
            downloadYearTv.setText("Year: N/A");
        }

        if (premiumBook.get("file") != null && !premiumBook.get("file").isEmpty()) {
            fileTv.setText("File: " + premiumBook.get("file"));
        } else {
            fileTv.setText("File: N/A");
        }

        if (premiumBook.get("synopsis") != null && !premiumBook.get("synopsis").isEmpty()) {
            synopsisTv.setText("Synopsis: " + premiumBook.get("synopsis"));
        } else {
            synopsisTv.setText("Synopsis: N/A");
            // With no synopsis there is nothing to expand, so the toggle button is hidden.
            readMore.setVisibility(View.GONE);
        }

        readMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The label is chosen from the state before toggling. An expanded synopsis is
                // about to collapse, so the button then offers "expand".
                readMore.setText(synopsisTv.isExpanded() ? R.string.expand : R.string.collapse);
                synopsisTv.toggle();
            }
        });

        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog closes first, and then the download starts.
                dialog.dismiss();
                downloadBook(premiumBook);
            }
        });
    }

    /**
     * Created on the first useFetch call and reused by every later one in this adapter.
     */
    private Fetch mainFetch;

    private void downloadBook(Map<String, String> premiumBook) {
        // Reads the value currently active in FirebaseRemoteConfig. When the flag is false, the
        // book goes to DownloadUtility instead of Fetch.
        boolean useFetch = FirebaseRemoteConfig.getInstance().getBoolean("useFetch");
        if (useFetch) {
            useFetch(premiumBook);
        } else {

            new DownloadUtility();
            DownloadUtility.downloadFileWithProgressMain(premiumBook.get("downloadLink"), premiumBook, context);
        }
    }

    /**
     * Same load as the one-argument form. When the ad arrives, it also swaps the dialog's loading
     * text for the play button, but only if both views were passed in.
     */
    private void loadRewardedAd(Context context, TextView loadingAdtv, AppCompatButton displayAdButton) {
        AdRequest adRequest = new AdRequest.Builder().build();

        RewardedAd.load(context, context.getResources().getString(R.string.rewardedAd),
                adRequest, new RewardedAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        rewardedAd = null;
                    }

                    @Override
                    public void onAdLoaded(@NonNull RewardedAd ad) {
                        rewardedAd = ad;

                        if (loadingAdtv != null && displayAdButton != null) {
                            loadingAdtv.setVisibility(View.GONE);
                            displayAdButton.setVisibility(View.VISIBLE);
                            displayAdButton.setText("PLAY VIDEO");

                        }
                    }
                });
    }

    /**
     * Background load with no UI changes. Success fills rewardedAd, and failure leaves it null.
     */
    private void loadRewardedAd(Context context) {
        AdRequest adRequest = new AdRequest.Builder().build();

        RewardedAd.load(context, context.getResources().getString(R.string.rewardedAd),
                adRequest, new RewardedAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        rewardedAd = null;
                    }

                    @Override
                    public void onAdLoaded(@NonNull RewardedAd ad) {
                        rewardedAd = ad;
                    }
                });
    }

    /**
     * The extension is "epub" unless the file field is present and lacks "epub" in any case. For
     * example, "PDF 2MB" gives pdf, "EPUB" gives epub, and a missing or empty field gives epub.
     */
    private void useFetch(Map<String, String> premiumBook) {
        String fileExtension = "epub";
        if ((premiumBook.get("file") != null && !premiumBook.get("file").isEmpty())) {
            if (!premiumBook.get("file").toLowerCase().contains("epub")) {
                fileExtension = "pdf";
            }
        }
        // The configuration is built on every call, but it only takes effect the first time, when
        // mainFetch is created. It allows up to 10 downloads at once.
        FetchConfiguration fetchConfiguration = new FetchConfiguration.Builder(context)
                .setDownloadConcurrentLimit(10)
                .build();
        if (mainFetch == null) {
            mainFetch = Fetch.Impl.getInstance(fetchConfiguration);
        }
        // The title becomes the file name. A title with ".." segments or separators can point
        // outside the app's files directory, and the check below refuses such a path.
        String destination = context.getFilesDir().toString() + "/" +
                premiumBook.get("title") + "." + fileExtension;
        if (!isInsideDirectory(context.getFilesDir(), new File(destination))) {
            Toast.makeText(context, "Error occured while adding ebook to download list", Toast.LENGTH_LONG).show();
            return;
        }
        Request request = new Request(premiumBook.get("downloadLink"), destination);
        request.setPriority(Priority.HIGH);

        // The first callback runs once the request is queued. It logs the download, shows a toast
        // and may prompt for a rating. The second runs if queuing fails.
        mainFetch.enqueue(request,
                updatedRequest -> {
                    Bundle bundle = new Bundle();
                    bundle.putString("Book_Name", premiumBook.get("title"));
                    analytics.logEvent("Pr_Book_Downloaded", bundle);
                    Toast.makeText(context, "Ebook added to download list", Toast.LENGTH_LONG).show();
                    RateThisApp.showRateDialogIfNeeded(context);
                }
                , error -> {
                    Toast.makeText(context, "Error occured while adding ebook to download list", Toast.LENGTH_LONG).show();
                });
    }

    /**
     * Compares canonical paths, so ".." and symlinks are resolved first. A separator is appended
     * to the base so that, with base /data/files, the path /data/files2/a is rejected and
     * /data/files/a is accepted. An IOException counts as outside.
     */
    private static boolean isInsideDirectory(File baseDir, File file) {
        try {
            String base = baseDir.getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Walks the whole cursor from the first row on every call and compares titles ignoring case,
     * so "Dune" matches "dune". An empty table or a null cursor gives false.
     */
    public boolean isBookUnlocked(String title) {
        boolean isUnlocked = false;
        try {
            if (cursor != null && cursor.getCount() > 0) {

                int titleIndex = cursor.getColumnIndex("title");
                cursor.moveToFirst();
                while (cursor != null && !cursor.isAfterLast()) {
                    String searchTitle = cursor.getString(titleIndex);
                    if (searchTitle.equalsIgnoreCase(title)) {
                        isUnlocked = true;
                    }
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isUnlocked;
    }
}
