/*
 * Shows the bookshelf, which holds the .pdf and .epub files in the app's internal files directory
 * that SharedPreferences flags as a finished download or an external file, sorted newest first.
 * The full list lives in downloadList. Search hands the adapter a filtered copy and leaves
 * downloadList intact, while delete and refresh edit downloadList and push it to the adapter.
 * readBook sends an EPUB to the embedded reader with its saved reading position and any other file
 * to PdfViewActivity. Interstitial and native ads are loaded on create, and an AdMob interstitial,
 * when one is ready, is shown before an EPUB opens.
 */
package com.eltezo.freebooks;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.ads.InterstitialAd;
import com.folioreader.Config;
import com.folioreader.FolioReader;
import com.folioreader.model.locators.ReadLocator;
import com.folioreader.util.ReadLocatorListener;
import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.NativeAd;
import com.eltezo.freebooks.recyclerviews.BookshelfRecyclerAdapter;
import com.tonyodev.fetch2.Download;
import com.tonyodev.fetch2.Fetch;
import com.tonyodev.fetch2.FetchConfiguration;
import com.tonyodev.fetch2.Status;
import com.tonyodev.fetch2core.Func;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

import org.apache.commons.io.FilenameUtils;

public class BookshelfActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {

    RecyclerView recyclerView;
    /**
     * Every shelved file, unfiltered; search results are built as separate lists, so filtering
     * never removes entries from here.
     */
    List<File> downloadList;
    BookshelfRecyclerAdapter bookshelfRecyclerAdapter;
    TemplateView templateView;
    Context context;
    ImageView emptyBookshelfImg;
    /**
     * Keys used here: a file's base name plus downloadCompleted or externalFile (booleans), and a
     * book's full path, which maps to its saved reading position as JSON.
     */
    SharedPreferences sharedPreferences;
    private Boolean isActivityVisible;
    private InterstitialAd facebookInterstitialAd;
    /**
     * Loaded AdMob interstitial, or null while none is ready.
     */
    private com.google.android.gms.ads.interstitial.InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context=this;
        setContentView(R.layout.activity_bookshelf);
        templateView= findViewById(R.id.nativeAdTemplate);
        downloadList= new ArrayList<>();
        emptyBookshelfImg=findViewById(R.id.emptyBookshelfImgId);

        sharedPreferences=getSharedPreferences("com.eltezo.freebooks",Context.MODE_PRIVATE);
        recyclerView=findViewById(R.id.bookshelfRecyclerViewId);
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Only .pdf and .epub names are considered, and only when flagged: for Book.epub the keys
        // checked are BookdownloadCompleted, then BookexternalFile.
        for (File file : getFilesDir().listFiles()) {
            if(file.getName().endsWith(".pdf") || file.getName().endsWith(".epub")) {
                if(sharedPreferences.getBoolean(FilenameUtils.getBaseName(file.getName()) + "downloadCompleted", false)) {
                    downloadList.add(file);
                } else if (sharedPreferences.getBoolean(FilenameUtils.getBaseName(file.getName()) + "externalFile", false)) {
                    downloadList.add(file);
                }
            }
        }

        bookshelfRecyclerAdapter=new BookshelfRecyclerAdapter(downloadList,context);
        recyclerView.setAdapter(bookshelfRecyclerAdapter);

        // An empty shelf hides the list and the native ad slot and shows the placeholder image;
        // otherwise files are ordered by newest modification first.
        if(downloadList.size()>0) {
            Collections.sort(downloadList,new BookFileComparator());
            recyclerView.setVisibility(View.VISIBLE);
            emptyBookshelfImg.setVisibility(View.GONE);
        }else{
            recyclerView.setVisibility(View.GONE);
            templateView.setVisibility(View.GONE);
            emptyBookshelfImg.setVisibility(View.VISIBLE);
        }

        isActivityVisible=true;

        // Initialize the Mobile Ads SDK.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        // Starts loading the first AdMob interstitial so displayAds can show it later; the load
        // finishes asynchronously.
        loadAdmobIntAd();
        //Initialise Facebook Interstitial Ad
        facebookInterstitialAd = new InterstitialAd(this, getResources().getString(R.string.facebookPlacement));
        facebookInterstitialAd.loadAd();
        // The native ad fills templateView when it arrives; on an empty shelf the view stays
        // hidden, because only the refresh path sets it visible again.
        AdLoader.Builder builder = new AdLoader.Builder(this, context.getResources().getString(R.string.nativeAdvanced));
        AdLoader adLoader = builder.forNativeAd(
                new NativeAd.OnNativeAdLoadedListener() {
                    @Override
                    public void onNativeAdLoaded(NativeAd nativeAd) {
                        NativeTemplateStyle nativeTemplateStyle=new NativeTemplateStyle.Builder().build();
                        templateView.setStyles(nativeTemplateStyle);
                        templateView.setNativeAd(nativeAd);
                    }

                })
                .build();
        adLoader.loadAd(new AdRequest.Builder().build());

        ActionBar actionBar=getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle("Bookshelf");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Overriding the transition right after finish() makes the closing screen use the slide
        // animations instead of the default ones.
        finish();
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
    }

    /**
     * A name ending in .epub opens in the embedded reader, and everything else is treated as a
     * PDF. The EPUB's full path is both the book to open and the preferences key of its reading
     * position.
     */
    public void readBook(File item){
        try {
            String fileUri=Uri.fromFile(item).toString();
            final String fileAlias=item.getPath();
            // Uri.fromFile yields a file: URI, so this tests the file name's extension; any other
            // extension falls through to the PDF viewer.
            if(fileUri.endsWith(".epub")) {
                displayAds();
                Config config = new Config()
                        .setAllowedDirection(Config.AllowedDirection.VERTICAL_AND_HORIZONTAL)
                        .setDirection(Config.Direction.VERTICAL)
                        .setShowTts(false);
                FolioReader folioReader=FolioReader.get()
                        .setConfig(config, true)
                        .setReadLocatorListener(new ReadLocatorListener() {
                            @Override
                            public void saveReadLocator(ReadLocator readLocator) {
                                sharedPreferences.edit().putString(fileAlias, readLocator.toJson()).apply();
                            }
                        });
                // Only a non-empty stored string is parsed as a locator.
                if (sharedPreferences.getString(fileAlias, "") != null && !sharedPreferences.getString(fileAlias, "").isEmpty())
                    folioReader.setReadLocator(ReadLocator.fromJson(sharedPreferences.getString(fileAlias, "")));
                folioReader.openBook(fileAlias);
                overridePendingTransition(R.anim.enter, R.anim.exit);
            } else {
                //For reading Pdfs
                Intent intent = new Intent(getApplicationContext(), PdfViewActivity.class);
                intent.putExtra("fileUri",fileUri);
                //Launch PdfViewActivity
                startActivity(intent);
                overridePendingTransition(R.anim.enter, R.anim.exit);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Removes every list entry whose URI equals the deleted file's and refreshes the adapter with
     * what remains. It then deletes the file and clears its downloadCompleted flag; for
     * files/Book.pdf that flag is BookdownloadCompleted.
     */
    public void deleteBook(File deleteFile){
        ListIterator iterator = downloadList.listIterator();
        while (iterator.hasNext()){
            File file = (File) iterator.next();
            // Comparing URIs instead of object identity matches a File built elsewhere for the
            // same path; removing through the iterator avoids a ConcurrentModificationException.
            if(file.toURI().equals(deleteFile.toURI())){
                iterator.remove();
            }
        }
        // Deleting the last book switches to the empty-shelf view.
        if(downloadList.size()==0) {
            recyclerView.setVisibility(View.GONE);
            templateView.setVisibility(View.GONE);
            emptyBookshelfImg.setVisibility(View.VISIBLE);
        }
        bookshelfRecyclerAdapter.updateList(downloadList);
        deleteFile.delete();
        sharedPreferences.edit().remove(FilenameUtils.getBaseName(deleteFile.getName())+"downloadCompleted").apply();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Releases the Facebook interstitial created in onCreate whenever the activity stops.
        if(facebookInterstitialAd!=null)
            facebookInterstitialAd.destroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    protected void onRestart() {
        super.onRestart();

    }

    /**
     * When no ad is ready, this call shows nothing and only starts a load whose result a later
     * call can show.
     */
    public void displayAds(){
        if(mInterstitialAd !=null){
            mInterstitialAd.show(this);
            // An ad shows only once; the next call loads a new one.
            mInterstitialAd = null;
        } else {
            loadAdmobIntAd();
        }
    }

    /**
     * The up arrow behaves like back. The refresh action rebuilds the shelf from the download
     * manager's records and the files directory.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
        }
        if(item.getItemId() == R.id.action_refresh){
            // The list is emptied at once and refilled in the asynchronous callback, so until that
            // runs a search sees an empty shelf.
            downloadList.clear();
            FetchConfiguration fetchConfiguration = new FetchConfiguration.Builder(this)
                    .setDownloadConcurrentLimit(3)
                    .build();
            Fetch.Impl.getInstance(fetchConfiguration).getDownloads(new Func<List<Download>>() {
                @Override
                public void call(List<Download> result) {
                    for (Download download : result) {
                        // Every COMPLETED download gets its flag written before the directory
                        // scan, so files finished since the last check appear. Example: a
                        // completed download at files/Book.epub sets BookdownloadCompleted,
                        // because getBaseName drops both the directory and the extension.
                        if(download.getStatus() == Status.COMPLETED){
                            // commit() writes synchronously and returns false if the write fails;
                            // apply() is then used as a second, asynchronous attempt.
                            if(!sharedPreferences.edit().putBoolean(FilenameUtils.getBaseName(download.getFile())+"downloadCompleted",true).commit()) {
                                sharedPreferences.edit().putBoolean(FilenameUtils.getBaseName(download.getFile()) + "downloadCompleted", true).apply();
                            }
                        }
                    }

                    // Same scan and flag rule as onCreate.
                    for (File file : getFilesDir().listFiles()) {
                        if(file.getName().endsWith(".pdf") || file.getName().endsWith(".epub")) {
                            if(sharedPreferences.getBoolean(FilenameUtils.getBaseName(file.getName()) + "downloadCompleted", false)) {
                                downloadList.add(file);
                            } else if (sharedPreferences.getBoolean(FilenameUtils.getBaseName(file.getName()) + "externalFile", false)) {
                                downloadList.add(file);
                            }
                        }
                    }
                    // A non-empty result restores the list and native ad views. An empty one
                    // leaves visibility as it was, while the adapter still gets the empty list.
                    if(downloadList.size()>0) {
                        Collections.sort(downloadList,new BookFileComparator());
                        templateView.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.VISIBLE);
                        emptyBookshelfImg.setVisibility(View.GONE);
                    }
                    bookshelfRecyclerAdapter.updateList(downloadList);
                }
            });

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_menu, menu);
        MenuItem menuItem=menu.findItem(R.id.action_search);
        // The search item's action view must be the AppCompat SearchView for this cast; typing
        // then reaches onQueryTextChange.
        SearchView searchView=(SearchView) menuItem.getActionView();
        searchView.setOnQueryTextListener(this);
        return true;
    }

    /**
     * Submitting adds nothing, since filtering already runs on every change.
     */
    @Override
    public boolean onQueryTextSubmit(String newText) {
        return false;
    }

    /**
     * Filters case-insensitively by substring of the base name, always starting from the full
     * downloadList. Example: "war" matches War_and_Peace.epub, and an empty query matches every
     * file, which restores the whole shelf. Returning false keeps the SearchView's default
     * handling.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        newText=newText.toLowerCase();
        List<File> newFileList=new ArrayList<>();
        for (File file : downloadList){
            String name=FilenameUtils.getBaseName(file.getName()).toLowerCase();
            if(name.contains(newText)){
                newFileList.add(file);
            }
        }
        if(bookshelfRecyclerAdapter!=null)
            bookshelfRecyclerAdapter.updateList(newFileList);
        return false;
    }

    /**
     * Asynchronous: mInterstitialAd is set only when the callback reports a loaded ad, and reset
     * to null on failure.
     */
    private void loadAdmobIntAd(){
        AdRequest adRequest = new AdRequest.Builder().build();
        com.google.android.gms.ads.interstitial.InterstitialAd.load(this,getResources().getString(R.string.interstitial), adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(com.google.android.gms.ads.interstitial.InterstitialAd interstitialAd) {
                mInterstitialAd = interstitialAd;
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                mInterstitialAd = null;
            }
        });
    }

}
