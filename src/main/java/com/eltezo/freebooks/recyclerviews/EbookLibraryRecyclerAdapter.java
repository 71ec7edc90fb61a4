/*
 * Shows a list of ebooks, each a map of string fields, as cards and keeps them in step with the
 * EbookViewModel's LiveData, which it observes under the given lifecycle owner. That owner must be
 * a LibraryFragmentNew, because it is cast to that type throughout. Tapping a card opens a details
 * dialog filled from the map keys title, size, year, type, pages, language and imgUrl, with
 * buttons to download or to read a summary. A download passes a connectivity check and a per-day
 * counter kept in SharedPreferences. Then webserviceCall asks the server, whose base URL comes
 * from Firebase Remote Config, for a source URL by md5 and hands it to Fetch or to
 * DownloadUtility. The progress dialog, preferences and Fetch instance are shared by every row and
 * call.
 */
package com.eltezo.freebooks.recyclerviews;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.eltezo.freebooks.GlideApp;
import com.eltezo.freebooks.LibraryFragmentNew;
import com.eltezo.freebooks.NetworkConnectionChecker;
import com.eltezo.freebooks.R;
import com.eltezo.freebooks.SearchResults;
import com.eltezo.freebooks.utility.DownloadUtility;
import com.eltezo.freebooks.viewmodel.EbookViewModel;
import com.kobakei.ratethisapp.RateThisApp;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.tonyodev.fetch2.Fetch;
import com.tonyodev.fetch2.FetchConfiguration;
import com.tonyodev.fetch2.NetworkType;
import com.tonyodev.fetch2.Priority;
import com.tonyodev.fetch2.Request;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jsoup.helper.StringUtil;

/**
 * One adapter serves every row: all holders read from the same backing list and share the progress
 * dialog, the preferences and the lazily built Fetch instance below.
 */
public class EbookLibraryRecyclerAdapter extends RecyclerView.Adapter<EbookLibraryRecyclerAdapter.EbookLibraryRecyclerViewHolder> {

    /**
     * The list is final and is never reassigned. Both the LiveData observer and updateResults
     * replace its contents in place, so getItemCount and onBindViewHolder always read the same
     * object.
     */
    private final List<Map<String,String>> data = new ArrayList<Map<String, String>>();
    /**
     * Every use casts this owner to LibraryFragmentNew. Passing any other LifecycleOwner throws
     * ClassCastException as soon as the constructor runs.
     */
    private LifecycleOwner lifecycleOwner;
    /**
     * This is the fragment's activity captured once at construction. It is used for Glide
     * fallbacks, connectivity checks, snackbar colours, the Fetch configuration and the rate
     * dialog.
     */
    Context context;
    /**
     * One blocking dialog shared by all download requests: webserviceCall shows it, and whichever
     * of its callbacks runs cancels it.
     */
    ProgressDialog prgDialog;
    /**
     * Holds the per-day download counters, one int per key produced by getDate(). A missing key
     * reads as 0.
     */
    SharedPreferences sharedPreferences;
    /**
     * Created on the first useFetch call and reused afterwards, so later configurations do not
     * replace this instance.
     */
    private Fetch mainFetch;

    /**
     * Observing under the lifecycle owner means updates arrive only while that owner is active,
     * and the observer is dropped when it is destroyed. The adapter therefore needs no manual
     * unregistering.
     */
    public EbookLibraryRecyclerAdapter(EbookViewModel ebookViewModel, LifecycleOwner lifecycleOwner) {
        this.lifecycleOwner = lifecycleOwner;
        this.context = ((LibraryFragmentNew)(lifecycleOwner)).getActivity();
        ebookViewModel.getEbookResults().observe(lifecycleOwner, new Observer<List<Map<String, String>>>() {
            @Override
            public void onChanged(List<Map<String, String>> maps) {
                // The list is cleared even when null arrives, so a null update empties the
                // adapter's data, and the view is told either way.
                data.clear();
                if(maps != null){
                    data.addAll(maps);
                }
                notifyDataSetChanged();
            }
        });

        // The dialog is not cancelable, so the user cannot dismiss it with back while a
        // download-link request is in flight. Only the request callbacks close it.
        prgDialog = new ProgressDialog(((LibraryFragmentNew)(lifecycleOwner)).getActivity());
        // Set Progress Dialog Text
        prgDialog.setMessage("Please wait...");
        // Set Cancelable as False
        prgDialog.setCancelable(false);

        // The counter checked by both download buttons lives in this private preferences file.
        // Code elsewhere that updates the same count must use the same file name.
        sharedPreferences = ((LibraryFragmentNew)(lifecycleOwner)).getContext().getSharedPreferences("com.eltezo.freebooks", Context.MODE_PRIVATE);

    }

    /**
     * This is a second way to push data besides the LiveData observer, and it replaces the whole
     * list. sList must not be null, because its size is logged first, and a null list would throw
     * NullPointerException before anything changes.
     */
    public void updateResults( List<Map<String,String>> sList) {

        Log.d("SizeList", Integer.toString(sList.size()));
        if(data != null){
            data.clear();
            data.addAll(sList);
            notifyDataSetChanged();
        }
    }
    @Override
    public EbookLibraryRecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {  // Inflates the XML layouts into the card layout

        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.top_result_recyclerview_layout, parent, false);
        return new EbookLibraryRecyclerViewHolder(v);

    }

    @Override
    public void onBindViewHolder(EbookLibraryRecyclerAdapter.EbookLibraryRecyclerViewHolder holder, int position) {
        // The position is always below data.size(), because RecyclerView only asks for positions
        // under getItemCount().
        holder.bind(data.get(position));
    }

    @Override
    public int getItemCount() {
        return data.size();
    }


    /**
     * This is a non-static inner class, so its click handlers reach the adapter's lifecycleOwner,
     * context and sharedPreferences directly. The four views are looked up once per holder and
     * reused across binds.
     */
    public class EbookLibraryRecyclerViewHolder extends RecyclerView.ViewHolder {   // Represents one card in the recyclerview

        ImageView bookCover;    // Variables for the image and title
        TextView bookTitle;
        //Card Views
        CardView cardView;
        /**
         * Both the inner card and the root card open the same details dialog. Their handlers in
         * bind are step-for-step copies, so a change to one must be repeated in the other.
         */
        CardView rootCardView;


        public EbookLibraryRecyclerViewHolder(View itemView) {
            super(itemView);

            bookCover = itemView.findViewById(R.id.bookCoverId);
            bookTitle = itemView.findViewById(R.id.bookTitle);
            cardView = itemView.findViewById(R.id.cardViewId);
            rootCardView = itemView.findViewById(R.id.rootCardId);

        }

        /**
         * Listeners are set again on every bind. Each new anonymous listener therefore captures
         * the map for the current position, and a recycled holder never opens the dialog of the
         * book it showed before.
         */
        public void bind(Map<String,String> ebook){

            // Without an image URL the default cover is shown, so a recycled view drops the cover
            // of its earlier book.
            if(ebook.get("imgUrl")!=null && !(ebook.get("imgUrl").isEmpty())) {

                // If the remote image fails to load, Glide shows the default background through
                // the error request instead of leaving the old cover.
                GlideApp.with(((LibraryFragmentNew)(lifecycleOwner)).getContext())
                        .load(ebook.get("imgUrl"))
                        .error(
                                GlideApp.with(context) // can also be a resource ID
                                        .load(R.drawable.default_background)
                        )
                        .into(bookCover);

            } else {
                GlideApp.with(context).load(R.drawable.default_background).into(bookCover);
            }

            // Without a title the text is cleared, so a recycled view drops its earlier title.
            if(ebook.get("title")!=null && !(ebook.get("title").isEmpty())){
                bookTitle.setText(ebook.get("title"));
            } else {
                bookTitle.setText("");
            }

            // Every tap builds a fresh dialog. Its views are looked up only after show(), because
            // the layout passed to setView is inflated when the dialog is shown, and before that
            // findViewById would find nothing.
            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(((LibraryFragmentNew)(lifecycleOwner)).getContext());
                    builder.setView(R.layout.new_download_dialog_layout);
                    final AlertDialog dialog = builder.create();
                    dialog.show();

                    ImageView closeButton = dialog.findViewById(R.id.close);
                    Button downloadButton = dialog.findViewById(R.id.downloadButtonId);
                    Button summaryButton = dialog.findViewById(R.id.summaryButtonId);
                    //Initialize Title
                    TextView titleId = dialog.findViewById(R.id.titleId);
                    //Initialize image view
                    ImageView bookImage = dialog.findViewById(R.id.imageView);
                    TextView size = dialog.findViewById(R.id.downloadSize);
                    TextView year = dialog.findViewById(R.id.downloadYear);
                    TextView language = dialog.findViewById(R.id.downloadLanguage);
                    TextView pages = dialog.findViewById(R.id.downloadPages);
                    TextView type = dialog.findViewById(R.id.downloadType);


                    // Title
                    if(ebook.get("title")!=null && !(ebook.get("title").isEmpty())){
                        titleId.setText(ebook.get("title"));
                    }
                    if(ebook.get("size")!=null && !(ebook.get("size").isEmpty())){
                        // The size field is a byte count divided by 1024*1024 and shown with two
                        // decimals. For example, "5242880" shows "Size: 5.00 MB" and "1572864"
                        // shows "Size: 1.50 MB". parseDouble throws NumberFormatException on a
                        // non-numeric value, and nothing here catches it. String.format uses the
                        // default locale, so the decimal mark can be a comma.
                        size.setText("Size: "+String.format("%.2f",(Double.parseDouble(ebook.get("size"))/(1024*1024) ))+" MB");
                    }
                    else{
                        size.setText("Size: N/A");
                    }
                    if(ebook.get("year")!=null && !(ebook.get("year").isEmpty())){
                        year.setText("Year: "+ebook.get("year"));
                    }
                    else{
                        year.setText("Year: N/A");
                    }
                    if(ebook.get("type")!=null && !(ebook.get("type").isEmpty())){
                        type.setText("Type: "+ebook.get("type"));
                    }
                    else{
                        type.setText("Type: N/A");
                    }
                    // A page count of "0" is treated like a missing value and shows "Pages: N/A".
                    if(ebook.get("pages")!=null && !(ebook.get("pages").isEmpty()) && !(ebook.get("pages").equals("0"))){
                        pages.setText("Pages: "+ebook.get("pages"));
                    }
                    else{
                        pages.setText("Pages: N/A");
                    }
                    if(ebook.get("language")!=null && !(ebook.get("language").isEmpty()) ){
                        language.setText("Language: "+ebook.get("language"));
                    }
                    else{
                        language.setText("Language: N/A");
                    }

                    // Unlike the card, there is no else branch here. Without an image URL the
                    // dialog keeps whatever image its layout declares.
                    if(ebook.get("imgUrl")!=null && !(ebook.get("imgUrl").isEmpty()) ) {

                        GlideApp.with(((LibraryFragmentNew)(lifecycleOwner)).getContext())
                                .load(ebook.get("imgUrl"))
                                .error(
                                        GlideApp.with(context) // can also be a resource ID
                                                .load(R.drawable.default_background)
                                )
                                .into(bookImage);
                    }


                    // Download runs in this order: connectivity, then the daily limit, then
                    // webserviceCall. The details dialog is passed along and dismissed only when
                    // the link request succeeds, so after a failure it stays open for another try.
                    downloadButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // 'NetworkConnectionChecker' is a custom class that checks for Internet connectivity.
                            if (NetworkConnectionChecker.isConnected(context)) {

                                // The per-day limit is read from the counter that useFetch
                                // increments. The check is strictly less than 10, so the tenth
                                // download is still allowed and the eleventh is refused. Downloads
                                // sent through DownloadUtility raise it in DownloadRunnable when they
                                // end.
                                if (sharedPreferences.getInt(getDate(), 0) < 10) {
                                    webserviceCall(ebook, dialog);
                                } else {
                                    // The details dialog is closed before the snackbar appears, so
                                    // the message is not hidden behind it.
                                    dialog.dismiss();

                                    // LENGTH_INDEFINITE keeps the snackbar up until its OK action
                                    // dismisses it.
                                    final Snackbar snackbar = Snackbar.make(((LibraryFragmentNew) (lifecycleOwner)).getActivity().findViewById(android.R.id.content), "Reached maximum download limit of 10 ebooks per day!", Snackbar.LENGTH_INDEFINITE);
                                    View snackbarView = snackbar.getView();
                                    TextView textView = snackbarView.findViewById(R.id.snackbar_text);
                                    textView.setTextColor(((LibraryFragmentNew) (lifecycleOwner)).getActivity().getResources().getColor(R.color.snackbarText));
                                    TextView actionView = snackbarView.findViewById(R.id.snackbar_action);
                                    actionView.setTextColor(((LibraryFragmentNew) (lifecycleOwner)).getActivity().getResources().getColor(R.color.snackbarActionText));
                                    snackbar.show();

                                    snackbar.setAction(R.string.ok, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            snackbar.dismiss();
                                        }
                                    });

                                }
                            } else {
                                // The offline case leaves the details dialog open and only adds an
                                // indefinite snackbar on the activity content.
                                final Snackbar snackbar = Snackbar.make(((LibraryFragmentNew) (lifecycleOwner)).getActivity().findViewById(android.R.id.content), "Please check your internet connection", Snackbar.LENGTH_INDEFINITE);
                                View snackbarView = snackbar.getView();
                                TextView textView = snackbarView.findViewById(R.id.snackbar_text);
                                textView.setTextColor(context.getResources().getColor(R.color.snackbarText));
                                TextView actionView = snackbarView.findViewById(R.id.snackbar_action);
                                actionView.setTextColor(context.getResources().getColor(R.color.snackbarActionText));
                                snackbar.show();

                                snackbar.setAction(R.string.ok, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        snackbar.dismiss();
                                    }
                                });
                            }

                        }
                    });


                    // The details dialog is hidden before anything else. When online, the summary
                    // dialog takes its place, and closing the summary shows the same details
                    // dialog instance again with its fields and listeners intact. When offline,
                    // the details dialog stays hidden and only the snackbar appears.
                    summaryButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            dialog.dismiss();
                            // 'NetworkConnectionChecker' is a custom class that checks for Internet connectivity.
                            if (NetworkConnectionChecker.isConnected(context)) {

                                AlertDialog.Builder summaryBuilder = new AlertDialog.Builder(((LibraryFragmentNew) (lifecycleOwner)).getContext());
                                summaryBuilder.setView(R.layout.summary_dialog_layout);
                                final AlertDialog summaryDialog = summaryBuilder.create();
                                // The summary dialog is shown before its views are looked up, for
                                // the same inflation reason as the details dialog.
                                summaryDialog.show();

                                ImageView summaryCloseButton = summaryDialog.findViewById(R.id.close);
                                ImageView summaryImage = summaryDialog.findViewById(R.id.imageView);
                                TextView summaryText = summaryDialog.findViewById(R.id.summaryTxtView);
                                // The movement method lets a long summary scroll inside its
                                // TextView.
                                summaryText.setMovementMethod(new ScrollingMovementMethod());

                                ProgressBar summaryProgressBar = summaryDialog.findViewById(R.id.summaryProgressDialog);

                                TextView headline = summaryDialog.findViewById(R.id.summaryHeadline);

                                // Title
                                if (ebook.get("title") != null && !(ebook.get("title").isEmpty())) {
                                    titleId.setText(ebook.get("title"));
                                }

                                // The request fills the progress bar, the headline and the text
                                // asynchronously. The dialog is already showing, so those views
                                // exist when the callback runs.
                                summaryWebserviceCall(ebook, summaryProgressBar, headline, summaryText);

                                if (ebook.get("imgUrl") != null && !(ebook.get("imgUrl").isEmpty())) {

                                    GlideApp.with(((LibraryFragmentNew) (lifecycleOwner)).getContext())
                                            .load(ebook.get("imgUrl"))
                                            .error(
                                                    GlideApp.with(context) // can also be a resource ID
                                                            .load(R.drawable.default_background)
                                            )
                                            .into(summaryImage);
                                }

                                summaryCloseButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // This returns to the details dialog that was hidden at
                                        // the start of the summary handler.
                                        if (summaryDialog != null) {
                                            summaryDialog.dismiss();
                                            dialog.show();
                                        }
                                    }
                                });
                            } else {
                                final Snackbar snackbar = Snackbar.make(((LibraryFragmentNew) (lifecycleOwner)).getActivity().findViewById(android.R.id.content), "Please check your internet connection", Snackbar.LENGTH_INDEFINITE);
                                View snackbarView = snackbar.getView();
                                TextView textView = snackbarView.findViewById(R.id.snackbar_text);
                                textView.setTextColor(context.getResources().getColor(R.color.snackbarText));
                                TextView actionView = snackbarView.findViewById(R.id.snackbar_action);
                                actionView.setTextColor(context.getResources().getColor(R.color.snackbarActionText));
                                snackbar.show();

                                snackbar.setAction(R.string.ok, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        snackbar.dismiss();
                                    }
                                });
                            }

                        }
                    });

                    // Closing only dismisses the dialog. The next tap builds a new one, so nothing
                    // here is reused.
                    closeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                        }
                    });

                }
            });

            // This is the same flow as the inner card's handler: details dialog, download with
            // connectivity and limit checks, summary, and close.
            rootCardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(((LibraryFragmentNew)(lifecycleOwner)).getContext());
                    builder.setView(R.layout.new_download_dialog_layout);
                    final AlertDialog dialog = builder.create();
                    dialog.show();

                    ImageView closeButton = dialog.findViewById(R.id.close);
                    Button downloadButton = dialog.findViewById(R.id.downloadButtonId);
                    Button summaryButton = dialog.findViewById(R.id.summaryButtonId);
                    //Initialize Title
                    TextView titleId = dialog.findViewById(R.id.titleId);
                    //Initialize image view
                    ImageView bookImage = dialog.findViewById(R.id.imageView);
                    TextView size = dialog.findViewById(R.id.downloadSize);
                    TextView year = dialog.findViewById(R.id.downloadYear);
                    TextView language = dialog.findViewById(R.id.downloadLanguage);
                    TextView pages = dialog.findViewById(R.id.downloadPages);
                    TextView type = dialog.findViewById(R.id.downloadType);


                    // Title
                    if(ebook.get("title")!=null && !(ebook.get("title").isEmpty())){
                        titleId.setText(ebook.get("title"));
                    }
                    if(ebook.get("size")!=null && !(ebook.get("size").isEmpty())){
                        size.setText("Size: "+String.format("%.2f",(Double.parseDouble(ebook.get("size"))/(1024*1024) ))+" MB");
                    }
                    else{
                        size.setText("Size: N/A");
                    }
                    if(ebook.get("year")!=null && !(ebook.get("year").isEmpty())){
                        year.setText("Year: "+ebook.get("year"));
                    }
                    else{
                        year.setText("Year: N/A");
                    }
                    if(ebook.get("type")!=null && !(ebook.get("type").isEmpty())){
                        type.setText("Type: "+ebook.get("type"));
                    }
                    else{
                        type.setText("Type: N/A");
                    }
                    if(ebook.get("pages")!=null && !(ebook.get("pages").isEmpty()) && !(ebook.get("pages").equals("0"))){
                        pages.setText("Pages: "+ebook.get("pages"));
                    }
                    else{
                        pages.setText("Pages: N/A");
                    }
                    if(ebook.get("language")!=null && !(ebook.get("language").isEmpty()) ){
                        language.setText("Language: "+ebook.get("language"));
                    }
                    else{
                        language.setText("Language: N/A");
                    }

                    if(ebook.get("imgUrl")!=null && !(ebook.get("imgUrl").isEmpty()) ) {

                        GlideApp.with(((LibraryFragmentNew)(lifecycleOwner)).getContext())
                                .load(ebook.get("imgUrl"))
                                .error(
                                        GlideApp.with(context) // can also be a resource ID
                                                .load(R.drawable.default_background)
                                )
                                .into(bookImage);
                    }


                    downloadButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // 'NetworkConnectionChecker' is a custom class that checks for Internet connectivity.
                            if (NetworkConnectionChecker.isConnected(context)) {

                                // This uses the same 10-per-day check as the card click handler.
                                // The counter is keyed by getDate() and is incremented in useFetch,
                                // or by DownloadRunnable for a download without Fetch.
                                if (sharedPreferences.getInt(getDate(), 0) < 10) {
                                    // On a successful link request, webserviceCall dismisses this
                                    // dialog. On failure it stays open.
                                    webserviceCall(ebook, dialog);
                                } else {
                                    dialog.dismiss();

                                    final Snackbar snackbar = Snackbar.make(((LibraryFragmentNew) (lifecycleOwner)).getActivity().findViewById(android.R.id.content), "Reached maximum download limit of 10 ebooks per day!", Snackbar.LENGTH_INDEFINITE);
                                    View snackbarView = snackbar.getView();
                                    TextView textView = snackbarView.findViewById(R.id.snackbar_text);
                                    textView.setTextColor(((LibraryFragmentNew) (lifecycleOwner)).getActivity().getResources().getColor(R.color.snackbarText));
                                    TextView actionView = snackbarView.findViewById(R.id.snackbar_action);
                                    actionView.setTextColor(((LibraryFragmentNew) (lifecycleOwner)).getActivity().getResources().getColor(R.color.snackbarActionText));
                                    snackbar.show();

                                    snackbar.setAction(R.string.ok, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            snackbar.dismiss();
                                        }
                                    });

                                }
                            } else {
                                final Snackbar snackbar = Snackbar.make(((LibraryFragmentNew) (lifecycleOwner)).getActivity().findViewById(android.R.id.content), "Please check your internet connection", Snackbar.LENGTH_INDEFINITE);
                                View snackbarView = snackbar.getView();
                                TextView textView = snackbarView.findViewById(R.id.snackbar_text);
                                textView.setTextColor(context.getResources().getColor(R.color.snackbarText));
                                TextView actionView = snackbarView.findViewById(R.id.snackbar_action);
                                actionView.setTextColor(context.getResources().getColor(R.color.snackbarActionText));
                                snackbar.show();

                                snackbar.setAction(R.string.ok, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        snackbar.dismiss();
                                    }
                                });
                            }

                        }
                    });


                    summaryButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // As in the other copy, the details dialog is hidden first and comes
                            // back only through the summary's close button.
                            dialog.dismiss();
                            // 'NetworkConnectionChecker' is a custom class that checks for Internet connectivity.
                            if (NetworkConnectionChecker.isConnected(context)) {

                                AlertDialog.Builder summaryBuilder = new AlertDialog.Builder(((LibraryFragmentNew) (lifecycleOwner)).getContext());
                                summaryBuilder.setView(R.layout.summary_dialog_layout);
                                final AlertDialog summaryDialog = summaryBuilder.create();
                                summaryDialog.show();

                                ImageView summaryCloseButton = summaryDialog.findViewById(R.id.close);
                                ImageView summaryImage = summaryDialog.findViewById(R.id.imageView);
                                TextView summaryText = summaryDialog.findViewById(R.id.summaryTxtView);
                                summaryText.setMovementMethod(new ScrollingMovementMethod());

                                ProgressBar summaryProgressBar = summaryDialog.findViewById(R.id.summaryProgressDialog);

                                TextView headline = summaryDialog.findViewById(R.id.summaryHeadline);

                                // Title
                                if (ebook.get("title") != null && !(ebook.get("title").isEmpty())) {
                                    titleId.setText(ebook.get("title"));
                                }

                                // The summary is requested after the dialog is shown, so the
                                // callback's target views are already inflated.
                                summaryWebserviceCall(ebook, summaryProgressBar, headline, summaryText);

                                if (ebook.get("imgUrl") != null && !(ebook.get("imgUrl").isEmpty())) {

                                    GlideApp.with(((LibraryFragmentNew) (lifecycleOwner)).getContext())
                                            .load(ebook.get("imgUrl"))
                                            .error(
                                                    GlideApp.with(context) // can also be a resource ID
                                                            .load(R.drawable.default_background)
                                            )
                                            .into(summaryImage);
                                }

                                summaryCloseButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        if (summaryDialog != null) {
                                            summaryDialog.dismiss();
                                            // This re-shows the hidden details dialog rather than
                                            // building a new one.
                                            dialog.show();
                                        }
                                    }
                                });
                            } else {
                                final Snackbar snackbar = Snackbar.make(((LibraryFragmentNew) (lifecycleOwner)).getActivity().findViewById(android.R.id.content), "Please check your internet connection", Snackbar.LENGTH_INDEFINITE);
                                View snackbarView = snackbar.getView();
                                TextView textView = snackbarView.findViewById(R.id.snackbar_text);
                                textView.setTextColor(context.getResources().getColor(R.color.snackbarText));
                                TextView actionView = snackbarView.findViewById(R.id.snackbar_action);
                                actionView.setTextColor(context.getResources().getColor(R.color.snackbarActionText));
                                snackbar.show();

                                snackbar.setAction(R.string.ok, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        snackbar.dismiss();
                                    }
                                });
                            }

                        }
                    });

                    closeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                        }
                    });

                }
            });
        }
    }

    /**
     * The URL is the remote freebooks_url value followed directly by "getdownloadurl/" and the
     * book's md5. No separator is added, so the configured base must end with one. A map without
     * md5 makes string concatenation append the text "null". The response body is taken as the
     * download source URL.
     */
    public void webserviceCall(final Map<String,String> data,AlertDialog dialog){

        // Show Progress Dialog
        prgDialog.show();
        FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        String baseUrl = mFirebaseRemoteConfig.getString("freebooks_url");
        String downloadLinkUrl = baseUrl + "getdownloadurl/" + data.get("md5");

        AsyncHttpClient client = new AsyncHttpClient();
        client.get(downloadLinkUrl, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Hide Progress Dialog
                prgDialog.cancel();

                // new String(byte[]) uses the platform default charset, which is UTF-8 on Android.
                String downloadSourceUrl = new String(responseBody);

                final FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

                // The remote flag chooses the download path. Only the Fetch path in useFetch
                // increments the daily counter in this class, and it does so when the request is
                // enqueued.
                if(mFirebaseRemoteConfig.getBoolean("useFetch"))
                { useFetch(downloadSourceUrl,data);}
                else{
                    // In the DownloadUtility branch this toast is shown at once, before the
                    // download has started or finished.
                    Toast.makeText(((LibraryFragmentNew)(lifecycleOwner)).getContext(), "Download initiated. Book will be available in Bookshelf upon completion.", Toast.LENGTH_LONG).show();
                    DownloadUtility downloadUtility = new DownloadUtility();
                    downloadUtility.downloadFileWithProgressMain(downloadSourceUrl, data,context );
                }

                // The details dialog closes after either hand-off. The Fetch enqueue result
                // arrives later through its own callbacks.
                dialog.dismiss();

            }

            // When error occurred

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error){

                // Hide Progress Dialog
                prgDialog.cancel();

                // After a failed link request the details dialog stays open, so the user can tap
                // download again.
                Toast.makeText(((LibraryFragmentNew)(lifecycleOwner)).getContext(), "Error occured while adding ebook to download list", Toast.LENGTH_LONG).show();
            }



        });

    }

    /**
     * The summary URL is freebooks_url followed by "summary/" and the md5. The progress bar stays
     * visible until a response arrives, and the headline is revealed only on success.
     */
    public void summaryWebserviceCall(final Map<String,String> data, ProgressBar pd, TextView headline, TextView summaryView){

        // Show Progress Dialog
        pd.setVisibility(View.VISIBLE);
        FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        String baseUrl = mFirebaseRemoteConfig.getString("freebooks_url");

        String summaryLinkUrl = baseUrl + "summary/" + data.get("md5");

        AsyncHttpClient client = new AsyncHttpClient();
        client.get(summaryLinkUrl, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Hide Progress Dialog
                pd.setVisibility(View.GONE);
                headline.setVisibility(View.VISIBLE);

                String summary = new String(responseBody);

                // The map starts empty so that a parse failure leaves a map with no "summary" key
                // instead of null.
                Map<String, Object> map = new HashMap<String, Object>();

                ObjectMapper objectMapper = new ObjectMapper();
                try {
                    // convert JSON string to Map
                    map = objectMapper.readValue(summary, Map.class);

                } catch (IOException e) {
                    e.printStackTrace();
                }

                // A null, empty or whitespace-only summary shows "Not Available!". For example, a
                // body of {"summary":"  "} takes this branch. The cast throws ClassCastException
                // if the JSON field is present but is not a string.
                if(StringUtil.isBlank((String) map.get("summary"))){
                    summaryView.setText("Not Available!");
                }
                else {
                    summaryView.setText((CharSequence) map.get("summary"));
                }
            }

            // When error occurred

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error){

                // On failure only the progress bar hides. The headline stays hidden and the
                // summary text stays as the layout left it.
                pd.setVisibility(View.GONE);

                Toast.makeText(((LibraryFragmentNew)(lifecycleOwner)).getContext(), "Error occured while getting summary. Please try again later", Toast.LENGTH_LONG).show();
            }



        });

    }

    /**
     * Builds the counter key from the current day in the device's default time zone, as
     * year-month-day with zero padding. The next local day yields a new key, so the count
     * effectively restarts at zero, and keys from earlier days remain in the preferences file.
     */
    public String getDate(){

        Date date = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        return dateFormat.format(date);
    }


    /**
     * The configuration allows up to ten concurrent downloads and is set as the default on every
     * call. mainFetch, however, is built only on the first call and then reused.
     */
    private void useFetch(String downloadUrl, Map<String,String> data) {

        FetchConfiguration fetchConfiguration = new FetchConfiguration.Builder(context)
                .setDownloadConcurrentLimit(10)
                .build();

        Fetch.Impl.setDefaultInstanceConfiguration(fetchConfiguration);
        if (mainFetch == null) {
            mainFetch = Fetch.Impl.getInstance(fetchConfiguration);
        }


        // Any letter case of "epub" gives an .epub file. Every other type, including a missing or
        // empty one, falls back to .pdf.
        String extension = data.get("type") != null && !(data.get("type").isEmpty()) && data.get("type").toLowerCase().equals("epub")? "epub" : "pdf";

        final File filesDir = ((LibraryFragmentNew)(lifecycleOwner)).getContext().getFilesDir();
        // The target path is the app's private files directory, a slash, the title and the
        // extension. A missing title gives the name "null.pdf", and two books with the same title
        // and type map to the same file.
        final String file = filesDir.toString() +"/" + data.get("title")+ "."+ extension;

        boolean insideFilesDir;
        try {
            // A title containing path separators or ".." can resolve outside the files directory.
            // Canonicalisation reveals this, and such a request is refused with the error toast.
            // An IOException during the check is also treated as outside.
            insideFilesDir = isInsideDirectory(filesDir, new File(file));
        } catch (IOException e) {
            insideFilesDir = false;
        }
        if (!insideFilesDir) {
            Toast.makeText(((LibraryFragmentNew)(lifecycleOwner)).getContext(), "Error occured while adding ebook to download list", Toast.LENGTH_LONG).show();
            return;
        }


        final Request request = new Request(downloadUrl, file);
        request.setPriority(Priority.HIGH);
        request.setNetworkType(NetworkType.ALL);
        request.addHeader("User-Agent","Mozilla/5.0 (Windows NT 10.0; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/117.0.0.0 Safari/537.36 Vivaldi/6.2.3105.48");
        request.setPriority(Priority.HIGH);


        // The success callback means the request was queued, not that the file finished
        // downloading. The counter therefore counts enqueued downloads, including ones that later
        // fail. A day key holding 3 becomes 4.
        mainFetch.enqueue(request, updatedRequest -> {
            //Request was successfully enqueued for download.

            sharedPreferences.edit().putInt(getDate(), sharedPreferences.getInt(getDate(), 0) + 1).apply();

            Toast.makeText(((LibraryFragmentNew)(lifecycleOwner)).getContext(), "Ebook added to download list", Toast.LENGTH_LONG).show();

            ((SearchResults)((LibraryFragmentNew)(lifecycleOwner)).getContext()).animateMenuIcon();

            // Call Rate This App
            RateThisApp.showRateDialogIfNeeded(context);

        }, error -> {
            //An error occurred enqueuing the request.

            Toast.makeText(((LibraryFragmentNew)(lifecycleOwner)).getContext(), "Error occured while adding ebook to download list", Toast.LENGTH_LONG).show();

        });

    }

    /**
     * A separator is appended to the base path so that a prefix match cannot accept a sibling
     * directory. For example, with base /x/files, the target /x/files/Book.pdf passes, while
     * /x/filesOld/Book.pdf fails against the prefix "/x/files/". Canonical paths resolve ".."
     * segments and symbolic links before the comparison.
     */
    private static boolean isInsideDirectory(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath() + File.separator;
        return target.getCanonicalPath().startsWith(basePath);
    }

}
