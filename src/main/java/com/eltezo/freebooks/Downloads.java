/*
 * Shows the app's Fetch downloads in a searchable list, with public methods that pause, resume,
 * retry, remove, delete or open a download by its ID. onCreate loads the stored downloads once,
 * sorted with BookComparator. It also registers a FetchListener that swaps in each changed
 * Download by ID, so the adapter gets the newest state, and drops entries that are removed or
 * deleted. downloadList is shared by the listener and the search filter. An AdMob interstitial is
 * loaded and shown at set moments, and isActivityVisible, kept up to date by the lifecycle
 * methods, guards the delayed show.
 */
package com.eltezo.freebooks;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.folioreader.Config;
import com.folioreader.FolioReader;
import com.folioreader.model.locators.ReadLocator;
import com.folioreader.util.ReadLocatorListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.eltezo.freebooks.recyclerviews.DownloadRecyclerAdapter;
import com.tonyodev.fetch2.Download;
import com.tonyodev.fetch2.Fetch;
import com.tonyodev.fetch2.FetchConfiguration;
import com.tonyodev.fetch2.FetchListener;
import com.tonyodev.fetch2core.DownloadBlock;
import com.tonyodev.fetch2core.Func;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

import org.apache.commons.io.FilenameUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Downloads extends AppCompatActivity implements SearchView.OnQueryTextListener  {
    SharedPreferences sharedPreferences;
    Context context;
    RecyclerView recyclerView;
    ImageView noDownloadsImg;
    /**
     * Holds the full, unfiltered list. It is replaced by the list Fetch returns, and the listener
     * then edits it in place.
     */
    List<Download> downloadList;
    DownloadRecyclerAdapter downloadRecyclerAdapter;
    Fetch mainFetch;
    private InterstitialAd mInterstitialAd;
    private com.facebook.ads.InterstitialAd facebookInterstitialAd;
    /**
     * True while the activity is on screen: set in onCreate, onResume and onRestart, and cleared
     * in onPause, onStop and onDestroy.
     */
    private Boolean isActivityVisible;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        downloadList = new ArrayList<>();
        context = this;
        setContentView(R.layout.activity_downloads);
        noDownloadsImg = findViewById(R.id.noDownloadsImgId);
        sharedPreferences = getSharedPreferences("com.eltezo.freebooks", Context.MODE_PRIVATE);
        recyclerView = findViewById(R.id.downloadsRecyclerViewId);
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // At most three downloads run at the same time.
        FetchConfiguration fetchConfiguration = new FetchConfiguration.Builder(Downloads.this)
                .setDownloadConcurrentLimit(3)
                .build();


        mainFetch = Fetch.Impl.getInstance(fetchConfiguration);
        // The list and adapter are set only when Fetch answers through this callback. If there are
        // no downloads, no adapter is created and only the empty-state image shows.
        mainFetch.getDownloads(new Func<List<Download>>() {
            @Override
            public void call(@NotNull List<Download> downloads) {

                downloadList = downloads;
                if(downloadList.size()>0) {
                    // The list is sorted only here. Later changes replace entries at their current
                    // positions, so the BookComparator order holds until the screen is opened
                    // again.
                    Collections.sort(downloadList, new BookComparator());
                    downloadRecyclerAdapter = new DownloadRecyclerAdapter(downloadList, context);
                    recyclerView.setAdapter(downloadRecyclerAdapter);
                    recyclerView.setVisibility(View.VISIBLE);
                    noDownloadsImg.setVisibility(View.GONE);
                }
                else{
                    recyclerView.setVisibility(View.GONE);
                    noDownloadsImg.setVisibility(View.VISIBLE);
                }
            }
        });
        // Each callback that changes the list follows the same pattern: find the entry with the
        // matching ID, replace or drop it, and push the list to the adapter.
        mainFetch.addListener(new FetchListener() {
            @Override
            public void onWaitingNetwork(@NotNull Download download) {
                // Removing the current element and then adding puts the new object at the same
                // index, and next() goes on with the entry that follows. Example: for [A(1), B(2),
                // C(3)] and an update for ID 2, next() returns B, remove and add leave [A, B', C],
                // and the next call returns C.
                ListIterator<Download> listIterator = downloadList.listIterator();
                while(listIterator.hasNext()){
                    Download d = listIterator.next();
                    if(d.getId()==download.getId()){
                        listIterator.remove();
                        listIterator.add(download);
                    }
                    downloadRecyclerAdapter.updateList(downloadList);
                }
            }

            @Override
            public void onAdded(@NotNull Download download) {


            }

            @Override
            public void onQueued(@NotNull Download download, boolean b) {


            }

            @Override
            public void onCompleted(@NotNull Download download) {
               ListIterator<Download> listIterator = downloadList.listIterator();

               while(listIterator.hasNext()){
                   Download d = listIterator.next();
                   if(d.getId()==download.getId()){
                       listIterator.remove();
                       listIterator.add(download);
                       // Records the completion under the file's base name plus
                       // "downloadCompleted"; for example, "/books/Moby.epub" gives the key
                       // "MobydownloadCompleted". commit writes synchronously and returns false on
                       // failure, and in that case apply writes the value again asynchronously.
                       if(!sharedPreferences.edit().putBoolean(FilenameUtils.getBaseName(download.getFile())+"downloadCompleted",true).commit()){
                           sharedPreferences.edit().putBoolean(FilenameUtils.getBaseName(download.getFile())+"downloadCompleted",true).apply();
                       }
                   }
                   downloadRecyclerAdapter.updateList(downloadList);
               }
            }

            @Override
            public void onError(@NotNull Download download, @NotNull com.tonyodev.fetch2.Error error, @Nullable Throwable throwable) {
                ListIterator<Download> listIterator = downloadList.listIterator();
                while(listIterator.hasNext()){
                    Download d = listIterator.next();
                    if(d.getId()==download.getId()){
                        listIterator.remove();
                        listIterator.add(download);
                    }
                    downloadRecyclerAdapter.updateList(downloadList);
                }

            }

            @Override
            public void onDownloadBlockUpdated(@NotNull Download download, @NotNull DownloadBlock downloadBlock, int i) {

            }

            @Override
            public void onStarted(@NotNull Download download, @NotNull List<? extends DownloadBlock> list, int i) {

            }

            @Override
            public void onProgress(@NotNull Download download, long l, long l1) {
                ListIterator<Download> listIterator = downloadList.listIterator();
                while(listIterator.hasNext()){
                    Download d = listIterator.next();
                    if(d.getId()==download.getId()){
                        listIterator.remove();
                        listIterator.add(download);
                    }
                    downloadRecyclerAdapter.updateList(downloadList);
                }
            }

            @Override
            public void onPaused(@NotNull Download download) {
                ListIterator<Download> listIterator = downloadList.listIterator();
                while(listIterator.hasNext()){
                    Download d = listIterator.next();
                    if(d.getId()==download.getId()){
                        listIterator.remove();
                        listIterator.add(download);
                    }
                    downloadRecyclerAdapter.updateList(downloadList);
                }

            }

            @Override
            public void onResumed(@NotNull Download download) {


            }

            @Override
            public void onCancelled(@NotNull Download download) {
                ListIterator<Download> listIterator = downloadList.listIterator();
                while(listIterator.hasNext()){
                    Download d = listIterator.next();
                    if(d.getId()==download.getId()){
                        listIterator.remove();
                        listIterator.add(download);
                    }
                    downloadRecyclerAdapter.updateList(downloadList);
                }



            }

            @Override
            public void onRemoved(@NotNull Download download) {
                // Unlike the state callbacks above, this one removes the entry rather than
                // replacing it. Once the list is empty, the screen switches to the empty-state
                // image.
                ListIterator<Download> listIterator = downloadList.listIterator();
                while(listIterator.hasNext()){
                    Download d = listIterator.next();
                    if(d.getId()==download.getId()){
                        listIterator.remove();
                    }
                    downloadRecyclerAdapter.updateList(downloadList);
                }
                if(downloadList.size()==0){
                    noDownloadsImg.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                }

            }

            @Override
            public void onDeleted(@NotNull Download download) {
                // Handled the same way as onRemoved.
                ListIterator<Download> listIterator = downloadList.listIterator();
                while(listIterator.hasNext()){
                    Download d = listIterator.next();
                    if(d.getId()==download.getId()){
                        listIterator.remove();
                    }
                    downloadRecyclerAdapter.updateList(downloadList);
                }
                if(downloadList.size()==0){
                    noDownloadsImg.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                }

            }
        });
        isActivityVisible = true;




        // The load below starts without waiting for initialization to finish.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        loadAdmobIntAd();
        facebookInterstitialAd = new com.facebook.ads.InterstitialAd(this, getResources().getString(R.string.facebookPlacement));
        facebookInterstitialAd.loadAd();
        // Runs just after the first load starts. If the ad has not arrived yet, this only starts
        // another load, and the delayed call below tries again after two seconds.
        displayAds();
        // A Handler built without a looper argument posts to the current thread's looper, which
        // here is the main thread.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
               // Not over a screen that was left within the two seconds.
               if (isActivityVisible) {
                   displayAds();
               }
            }
        }, 2000);







        ActionBar actionBar = getSupportActionBar();
        // Shows the up arrow, which onOptionsItemSelected handles by closing the screen.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle("Downloads");

    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The up arrow closes the screen with the reverse slide animation; super is still called
        // for every item.
        if (item.getItemId() == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Each action goes to Fetch by download ID, and the state change that follows reaches the list
     * through the listener registered in onCreate. Nothing happens if mainFetch has not been
     * created.
     */
    public void pauseDownload(Download download){
        if(mainFetch!=null){
            mainFetch.pause(download.getId());
        }

    }
    public void resumeDownload(Download download){
        if(mainFetch!=null){
            mainFetch.resume(download.getId());
        }

    }
    public void deleteDownload(Download download){
        if(mainFetch!=null){
            mainFetch.delete(download.getId());
        }
    }
    public void removeDownload(Download download){
        if(mainFetch!=null){
            mainFetch.remove(download.getId());
        }
    }
    public void retryDownload(Download download){
        if(mainFetch!=null){
            mainFetch.retry(download.getId());
        }
    }

    public void readBook(File file){
        try{
            //Open a downloaded book: epub in FolioReader, anything else in the pdf viewer
            Uri fileUri = Uri.fromFile(file);
            // The plain file path serves as both the path FolioReader opens and the
            // SharedPreferences key for the saved reading position.
            String uriForFolio = file.getPath();
            Log.d("FILE_URI_FOLIO===", uriForFolio);
            // Only a lowercase ".epub" ending counts, so a file ending in ".EPUB" goes to the pdf
            // viewer.
            if(fileUri.toString().endsWith(".epub")){
                displayAds();
                Config config = new Config()
                        .setAllowedDirection(Config.AllowedDirection.VERTICAL_AND_HORIZONTAL)
                        .setDirection(Config.Direction.VERTICAL).setShowTts(false);
                FolioReader reader = FolioReader.get()
                        .setConfig(config, true)
                        .setReadLocatorListener(new ReadLocatorListener() {
                            @Override
                            public void saveReadLocator(ReadLocator readLocator) {
                                // Each position FolioReader reports overwrites the previous one
                                // and is stored as JSON under the file path.
                                sharedPreferences.edit().putString(uriForFolio,readLocator.toJson()).apply();
                            }
                        });
                // getString never gives null here because the default is ""; only a non-empty
                // stored string is parsed as a locator.
                if(sharedPreferences.getString(uriForFolio,"")!=null){
                    if(!sharedPreferences.getString(uriForFolio,"").isEmpty()){
                        reader.setReadLocator(ReadLocator.fromJson(sharedPreferences.getString(uriForFolio,"")));
                    }
                }
                // Because the locator is set before the book opens, the book resumes at the stored
                // position.
                reader.openBook(uriForFolio);
                overridePendingTransition(R.anim.enter, R.anim.exit);

            }
            else{
                // Any file that is not an epub goes to PdfViewActivity, which receives the file
                // URI as a string under "fileUri".
                Intent intent = new Intent(getApplicationContext(), PdfViewActivity.class);
                intent.putExtra("fileUri", fileUri.toString());
                startActivity(intent);
                overridePendingTransition(R.anim.enter, R.anim.exit);
            }


        }catch (Exception e){

        }
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isActivityVisible = false;
        // Clears the FolioReader instance that readBook set up.
        FolioReader.clear();
    }
    /**
     * Shows a loaded AdMob interstitial or, if none is ready, starts loading one, so a call with
     * nothing ready shows nothing.
     */
    public void displayAds(){
        if (mInterstitialAd != null) {
           mInterstitialAd.show(this);
           // An ad shows only once; the next call loads a new one.
           mInterstitialAd = null;

        }
        else{
            loadAdmobIntAd();
        }

    }
    @Override
    protected void onPause() {
        super.onPause();
        isActivityVisible = false;
    }
    @Override
    protected void onStop() {
        super.onStop();
        isActivityVisible = false;
        if(facebookInterstitialAd!=null){
            // The Facebook interstitial loaded in onCreate is released when the screen stops.
            facebookInterstitialAd.destroy();
        }


    }

    @Override
    protected void onResume() {
        super.onResume();
        isActivityVisible = true;

    }
    @Override
    protected void onRestart() {
        super.onRestart();
        isActivityVisible = true;

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.search_menu_downloads, menu);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        // Every change to the search text goes to onQueryTextChange.
        searchView.setOnQueryTextListener(this);

        MenuItem clearMenuItem = menu.findItem(R.id.action_clear);
        clearMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setView(R.layout.clear_downloads_dialog_layout);
                AlertDialog dialog = builder.create();
                dialog.show();
                // Looked up on the dialog after show, once its custom layout has been inflated.
                Button yesButton = dialog.findViewById(R.id.yesButtonId);
                Button noButton = dialog.findViewById(R.id.noButtonId);
                yesButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Runs only after the user confirms in the dialog, and removes every
                        // download from Fetch.
                        mainFetch.removeAll();
                        dialog.dismiss();
                    }
                });
                noButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });


                return true;
            }
        });

        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        // Matching is case-insensitive and uses the file's base name, without folder or extension.
        // Example: "moby" matches "/books/Moby_Dick.epub". An empty query matches every entry and
        // restores the full list. Only the adapter receives the filtered list; downloadList stays
        // complete.
        String text = s.toLowerCase();
        List<Download> newList = new ArrayList<>();
        for(Download item: downloadList){
            if(FilenameUtils.getBaseName(item.getFile()).toLowerCase().contains(text)){
                newList.add(item);
            }
        }
        if(downloadRecyclerAdapter!=null){
            downloadRecyclerAdapter.updateList(newList);
        }

        // Returning false leaves the SearchView's default handling in place.
        return false;
    }
    /**
     * Loads in the background; the callback stores the ad for displayAds, or clears it if the load
     * fails.
     */
    private void loadAdmobIntAd(){
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this,getResources().getString(R.string.interstitial), adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        mInterstitialAd = interstitialAd;

                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {

                        mInterstitialAd = null;
                    }
                });
    }
}
