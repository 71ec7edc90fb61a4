/*
 * Shows ebook search results for one query as a three-column grid, fed by LiveData from an
 * EbookViewModel. onCreateView binds the views, starts a timed progress bar and calls doMySearch,
 * which attaches an adapter and subscribes observeViewModel to the view model's results, error and
 * loading streams. The retry button repeats this with a newly built view model. Scrolling to the
 * end of the list calls webserviceCall for the next page, which hands a parsed page to the view
 * model through setEbookResults. updateList filters the last accepted list by type and sets
 * flagFilter, which holds back paging while a filter is on.
 */
package com.eltezo.freebooks;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.eltezo.freebooks.recyclerviews.EbookLibraryRecyclerAdapter;
import com.eltezo.freebooks.viewmodel.EbookViewModel;
import com.eltezo.freebooks.viewmodel.EbookViewModelFactory;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class LibraryFragmentNew extends Fragment {
    private FirebaseAnalytics analytics;
    private EbookViewModel ebookViewModel;
    RecyclerView recyclerView;
    GridLayoutManager manager;
    EbookLibraryRecyclerAdapter ebookLibraryRecyclerAdapter;
    TextView errorTextView;
    TextView loadingTextView;
    ImageView retrySearchBtn;
    String query;
    Fragment fragment;
    ProgressBar loadMoreProgressbar;
    ProgressBar loadingProgressBar;
    /**
     * Current fill of loadingProgressBar, reset to 0 and raised by 10 per tick in
     * startProgressBarTimer; with maxProgress at 160 the bar is full after 16 ticks.
     */
    int progressStatus = 0;
    int maxProgress = 160;
    /**
     * 1 while updateList shows a type-filtered list, 0 after it restores all results; paging is
     * skipped while it is 1, so new pages are not fetched under a filtered view.
     */
    int flagFilter = 0;
    boolean isScrolling = false;
    /**
     * Next page number to request; it starts at 2 and rises after each bottom-of-list request, so
     * the first two requests ask for pages 2 and 3.
     */
    int pageCount=2;
    /**
     * Last result list accepted by the results observer; updateList filters from it and restores
     * it for "all".
     */
    List<Map<String,String>> ebookResults= new ArrayList<>();
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragment=this;
        View view = inflater.inflate(R.layout.fragment_library, container, false);
        Bundle args = getArguments();
        // The fragment must be created with arguments holding a "query" string; without arguments
        // getArguments() returns null and this line throws.
        query=args.getString("query");
        Log.d("QUERY In Fragment==",query);
        recyclerView=view.findViewById(R.id.topRecyclerViewId);
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        manager = new GridLayoutManager(getActivity(), 3);
        recyclerView.setLayoutManager(manager);
        errorTextView = view.findViewById(R.id.errorTv);
        loadingTextView = view.findViewById(R.id.loadingTv);
        loadMoreProgressbar = view.findViewById(R.id.loadMoreProgressbar);
        retrySearchBtn = view.findViewById(R.id.retrySearchBtn);
        // Retry builds a new EbookViewModel with the same query, resets the visible state to
        // loading and restarts the timer before subscribing again.
        retrySearchBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // Built directly rather than through ViewModelProviders, so retry does not get
                // back the instance the provider holds for this fragment.
                ebookViewModel = new EbookViewModel(getActivity().getApplication(), query);
                errorTextView.setVisibility(View.GONE);
                retrySearchBtn.setVisibility(View.GONE);
                loadingProgressBar.setVisibility(View.VISIBLE);
                loadingTextView.setVisibility(View.VISIBLE);
                startProgressBarTimer();
                doForceSearch(ebookViewModel);
            }
        });
        // Assigned after the retry listener is set, which works because the listener reads it only
        // on a click, after onCreateView has finished.
        loadingProgressBar = view.findViewById(R.id.loadingProgressBar);
        loadingProgressBar.setProgress(progressStatus);
        loadingProgressBar.setMax(maxProgress);
        // Started before the search so the bar is already moving while the first results load.
        startProgressBarTimer();
        doMySearch(query);
        // LiveData observers registered with this fragment deliver only once it is started, after
        // onCreateView returns, so analytics is set before the results observer logs to it.
        analytics=FirebaseAnalytics.getInstance(getActivity());
        return view;
    }

    private void doMySearch(String query) {
        // The provider returns the instance it already holds for this fragment if there is one,
        // and uses the factory with this query only when it must create one.
        ebookViewModel = ViewModelProviders.of(this, new EbookViewModelFactory(getActivity().getApplication(),query)).get(EbookViewModel.class);
        ebookLibraryRecyclerAdapter = new EbookLibraryRecyclerAdapter(ebookViewModel, this);
        recyclerView.setAdapter(ebookLibraryRecyclerAdapter);
        observeViewModel();
    }

    private void doForceSearch(EbookViewModel ebookViewModel) {
        ebookLibraryRecyclerAdapter=new EbookLibraryRecyclerAdapter(ebookViewModel,this);
        recyclerView.setAdapter(ebookLibraryRecyclerAdapter);
        observeViewModel();
    }

    /**
     * Registers three observers bound to this fragment's lifecycle; each sets the visibility of
     * the list, loading, error and retry views for the state it reports.
     */
    private void observeViewModel() {
        ebookViewModel.getEbookResults().observe(this, ebookResults ->
        {
            // The size picks the branch: two or more items show the list with paging; exactly one
            // item is either an error marker map with an "error" key or a single result; null or
            // empty shows the no-products message.
            if (ebookResults != null && ebookResults.size()>1) {
                this.ebookResults=ebookResults;
                recyclerView.setVisibility(View.VISIBLE);
                loadingTextView.setVisibility(View.GONE);
                loadingProgressBar.setVisibility(View.GONE);
                retrySearchBtn.setVisibility(View.GONE);
                // The scroll listener is replaced every time results arrive, so only one fetches
                // pages.
                recyclerView.clearOnScrollListeners();
                recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                        if (newState==RecyclerView.SCROLL_STATE_DRAGGING)
                            isScrolling=true;
                    }

                    // Load the next page once the list cannot scroll further down
                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);
                        // canScrollVertically(1) is false at the bottom, and a scroll event there
                        // asks for the next page and moves pageCount on, unless a page is still
                        // loading (its progress bar shows) or a type filter is on.
                        if (!recyclerView.canScrollVertically(1) && flagFilter!=1 && loadMoreProgressbar.getVisibility()!=View.VISIBLE){
                            webserviceCall(pageCount);
                            pageCount++;
                        }
                    }
                });
                // Logs the number of items received, for example 20 for a list of 20 results.
                Bundle bundleResult = new Bundle();
                bundleResult.putInt("Ebook_Result_Count", ebookResults.size());
                analytics.logEvent("Ebook_Library_Result",bundleResult);

            }
            else if (ebookResults != null && ebookResults.size()==1){
                Log.d("RESULTS==", ebookResults.toString());
                // A lone map with an "error" key is the failure marker: the list is hidden and
                // retry is offered.
                if (ebookResults.get(0).containsKey("error")) {
                    errorTextView.setVisibility(View.VISIBLE);
                    errorTextView.setText(R.string.searchErrorMessage);
                    recyclerView.setVisibility(View.GONE);
                    loadingTextView.setVisibility(View.GONE);
                    loadingProgressBar.setVisibility(View.GONE);
                    retrySearchBtn.setVisibility(View.VISIBLE);
                }else{
                    // A single real result is shown, but this branch installs no scroll listener
                    // of its own.
                    this.ebookResults=ebookResults;
                    Log.d("RESULTS==", ebookResults.toString());
                    recyclerView.setVisibility(View.VISIBLE);
                    loadingTextView.setVisibility(View.GONE);
                    loadingProgressBar.setVisibility(View.GONE);
                    retrySearchBtn.setVisibility(View.GONE);
                    Bundle bundleResult = new Bundle();
                    bundleResult.putInt("Ebook_Result_Count", ebookResults.size());
                    analytics.logEvent("Ebook_Library_Result",bundleResult);
                }
            }
            else if(ebookResults == null || ebookResults.size()==0){
                Log.d("RESULTS==", String.valueOf(ebookResults));
                errorTextView.setVisibility(View.VISIBLE);
                errorTextView.setText(R.string.noProductsError);
                recyclerView.setVisibility(View.GONE);
                loadingTextView.setVisibility(View.GONE);
                loadingProgressBar.setVisibility(View.GONE);
                retrySearchBtn.setVisibility(View.GONE);
            }
        });
        // true shows the search error with retry; false hides the error and loading views but
        // leaves the list's visibility as it was.
        ebookViewModel.getError().observe(this, isError -> {
            if(isError){
                Log.d("RESULTS==", "ERROR DIRECT FROM OBSERVER");
                errorTextView.setVisibility(View.VISIBLE);
                errorTextView.setText(R.string.searchErrorMessage);
                recyclerView.setVisibility(View.GONE);
                loadingTextView.setVisibility(View.GONE);
                loadingProgressBar.setVisibility(View.GONE);
                retrySearchBtn.setVisibility(View.VISIBLE);
            }else{
                Log.d("RESULTS==", "ERROR DIRECT FROM OBSERVER");
                errorTextView.setVisibility(View.GONE);
                errorTextView.setText(null);
                loadingTextView.setVisibility(View.GONE);
                loadingProgressBar.setVisibility(View.GONE);
                retrySearchBtn.setVisibility(View.GONE);
            }

        });
        // Only true is acted on; when loading ends, the results or error observer sets the
        // visibility again.
        ebookViewModel.getLoading().observe(this, isLoading->
            {
                if (isLoading) {
                    loadingTextView.setVisibility(View.VISIBLE);
                    loadingProgressBar.setVisibility(View.VISIBLE);
                    errorTextView.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.GONE);
                }
            }

        );
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Fetches one more page by a GET to the Remote Config base URL plus
     * "getebooks/<query>/<page>", for example base + "getebooks/poetry/2". The more-progress bar
     * marks the request in flight, and both callbacks hide it again, which lets the scroll
     * listener ask for the next page.
     */
    public void webserviceCall(int pageCount){
        if (flagFilter!=1){
            loadMoreProgressbar.setVisibility(View.VISIBLE);
            // The value is concatenated as is, so it must end with a slash for the path to form.
            String baseUrl = FirebaseRemoteConfig.getInstance().getString("freebooks_url");
            String url=baseUrl+"getebooks/"+query+"/"+pageCount;
            AsyncHttpClient client = new AsyncHttpClient();
            client.get(url, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    loadMoreProgressbar.setVisibility(View.GONE);
                    // Starts empty so a body that fails to parse leaves zero items, and nothing is
                    // passed on below.
                    List<Map<String, String>> ebookResults=new ArrayList<>();
                    String result = new String(responseBody);
                    ObjectMapper mapper = new ObjectMapper();
                    try {
                        // Jackson maps a JSON array of objects to a List of Maps; the raw
                        // List.class result is assigned without a type check.
                        ebookResults = mapper.readValue(result, List.class);
                    }catch (Exception e){
                        loadMoreProgressbar.setVisibility(View.GONE);
                    }

                    // Pages of zero or one item are dropped here, so a single-item page, such as
                    // an error marker, never reaches the view model.
                    if (ebookResults != null && ebookResults.size()>1) {
                        ebookViewModel.setEbookResults(ebookResults);
                    }
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    loadMoreProgressbar.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * A type containing "all" shows the full saved list and re-enables paging. Any other value
     * keeps only entries whose "type", lowercased, equals type exactly: "pdf" keeps an entry typed
     * "PDF", but an argument "PDF" keeps nothing.
     */
    public void updateList(String type) {

        List<Map<String,String>> results= new ArrayList<>();
        if (type.contains("all")){
            Log.d("SizeListIN",Integer.toString(ebookResults.size()));
            ebookLibraryRecyclerAdapter.updateResults(ebookResults);
            flagFilter=0;
        }else {
            for (Map<String, String> name : ebookResults) {
                if (name.get("type") != null && !name.get("type").isEmpty() && name.get("type").toLowerCase().equals(type)) {
                    results.add(name);
                }
            }
            // The adapter gets a new list, so a later "all" still has the unfiltered ebookResults
            // to restore.
            ebookLibraryRecyclerAdapter.updateResults(results);
            flagFilter=1;
        }
    }

    /**
     * Resets progressStatus and starts a new Timer that ticks at once and then every 1000 ms,
     * adding 10 each time; from 0 it reaches 160 at the 16th tick, about 15 seconds in, and
     * cancels itself.
     */
    public void startProgressBarTimer(){
        progressStatus=0;
        final Timer t= new Timer();
                t.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        progressStatus=progressStatus+10;
                        loadingProgressBar.setProgress(progressStatus);

                        // At or past the max, so a second timer started by retry, sharing
                        // progressStatus, cancels too.
                        if(progressStatus>=maxProgress){
                            t.cancel();
                        }
                    }
                },0,1000);

    }
}
