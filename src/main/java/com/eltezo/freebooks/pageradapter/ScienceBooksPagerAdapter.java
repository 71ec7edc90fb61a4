/*
 * Reads a JSON list of science books from the asset file science.txt into a list of string maps
 * and shows each book as a narrow ViewPager page with its cover image. Tapping a cover opens a
 * details dialog whose download button checks connectivity and a per-day counter kept in shared
 * preferences under the current date. If both allow it, webserviceCall asks the remote-config base
 * URL for the book's download URL by its md5 and hands the answer to either a Fetch queue or
 * DownloadUtility, chosen by the remote-config flag useFetch. The Fetch path increments the daily
 * counter once the request is enqueued.
 */
package com.eltezo.freebooks.pageradapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.PagerAdapter;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.eltezo.freebooks.GlideApp;
import com.eltezo.freebooks.MainActivity;
import com.eltezo.freebooks.NetworkConnectionChecker;
import com.eltezo.freebooks.R;
import com.eltezo.freebooks.utility.DownloadUtility;
import com.kobakei.ratethisapp.RateThisApp;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.tonyodev.fetch2.Fetch;
import com.tonyodev.fetch2.FetchConfiguration;
import com.tonyodev.fetch2.Priority;
import com.tonyodev.fetch2.Request;

import cz.msebera.android.httpclient.Header;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ScienceBooksPagerAdapter extends PagerAdapter {

    /**
     * Held as MainActivity so the Snackbar can find the activity's content view; the constructor's
     * cast fails with ClassCastException for any other Context.
     */
    private MainActivity context;
    LayoutInflater inflater;
    /**
     * Each map is one book, read by keys such as imgUrl, title, size, year, pages, language, type
     * and md5; the list stays empty when parsing fails, so getCount then returns 0.
     */
    List<Map<String,String>> scienceBookList = new ArrayList<>();

    /**
     * One progress dialog is shared by all webservice calls; it is not cancelable, so the user
     * cannot dismiss it while a request is running.
     */
    ProgressDialog prgDialog;
    String list="";
    /**
     * Private preferences file whose int entries count downloads per day, keyed by getDate's
     * yyyy-MM-dd string.
     */
    SharedPreferences sharedPreferences;

    /**
     * Created lazily by useFetch and reused for every later download.
     */
    private Fetch mainFetch;
    /**
     * The order matters: context and preferences are set first because readFile reads assets
     * through context.
     */
    public ScienceBooksPagerAdapter(Context context ){
        this.context = (MainActivity) context;
        sharedPreferences=context.getSharedPreferences("com.eltezo.freebooks", Context.MODE_PRIVATE);
        list = readFile("science.txt");
        ObjectMapper om = new ObjectMapper();
        try {
            // Expects a top-level JSON array of objects; the raw List.class target makes this an
            // unchecked assignment, and any IOException, including one for empty input, is only
            // printed.
            scienceBookList=om.readValue(list,List.class);
        } catch (IOException e) {
            e.printStackTrace();
        }
        prgDialog = new ProgressDialog(context);
        prgDialog.setMessage("Please wait...");
        prgDialog.setCancelable(false);
    }

    @Override
    public float getPageWidth(int position) {
        // Each page takes 35% of the pager width, so about three covers are visible at once.
        return (float) 0.35;
    }
    @Override
    public int getCount() {
        return scienceBookList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages are keyed by their own root view, which instantiateItem returns and which is
        // assumed to be a LinearLayout.
        return view == ((LinearLayout) object);
    }


    /**
     * Inflates one page, adds it to the container and returns the same view as the page key that
     * isViewFromObject and destroyItem expect.
     */
    public Object instantiateItem(ViewGroup container, int position) {

        View itemView;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is false because the view is added explicitly with container.addView below.
        itemView = inflater.inflate(R.layout.slideshow_layout, container,
                false);
        ImageView imgView = itemView.findViewById(R.id.slideshowImageViewId);

        // Without an imgUrl nothing is loaded and the layout's own image stays; a failed load
        // falls back to default_background.
        if (scienceBookList.get(position).get("imgUrl")!= null && !scienceBookList.get(position).get("imgUrl").isEmpty()) {
            GlideApp.with(context)
                    .load(scienceBookList.get(position).get("imgUrl"))
                    .error(GlideApp.with(imgView).load(R.drawable.default_background))
                    .into(imgView);
        }
        container.addView(itemView);
        imgView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder b = new AlertDialog.Builder(context);
                b.setView(R.layout.new_download_dialog_pager_layout);
                final AlertDialog dialog = b.create();

                // The dialog must be shown before findViewById, because the content view set with
                // setView is only inflated when the dialog is shown.
                dialog.show();

                ImageView closeImageView = dialog.findViewById(R.id.close);
                TextView titleTv=dialog.findViewById(R.id.titleId);
                ImageView downloadImageView=dialog.findViewById(R.id.imageView);
                Button button=dialog.findViewById(R.id.downloadButtonId);
                TextView textViewSize = dialog.findViewById(R.id.downloadSize);
                TextView textViewYear = dialog.findViewById(R.id.downloadYear);
                TextView textViewLanguage = dialog.findViewById(R.id.downloadLanguage);
                TextView textViewPages = dialog.findViewById(R.id.downloadPages);
                TextView textViewType = dialog.findViewById(R.id.downloadType);


                // A missing title leaves the layout's default text in place, unlike the other
                // fields, which show N/A.
                if ( scienceBookList.get(position).get("title")!= null && !scienceBookList.get(position).get("title").isEmpty()) {
                    titleTv.setText(scienceBookList.get(position).get("title"));
                }

                if (scienceBookList.get(position).get("size") != null  && !scienceBookList.get(position).get("size").isEmpty()){
                    // Size is stored in bytes and divided by 1048576 (1024 × 1024); for example
                    // "5242880" becomes 5.00 MB. String.format uses the default locale, so the
                    // decimal separator may be a comma.
                    double size = (Double.parseDouble(scienceBookList.get(position).get("size")))/1048576d;
                    textViewSize.setText("Size: "+String.format("%.2f",size)+" MB"); }
                else
                    textViewSize.setText("Size: N/A");

               if ( scienceBookList.get(position).get("year")!= null && !scienceBookList.get(position).get("year").isEmpty()) {
                    textViewYear.setText("Year: " + scienceBookList.get(position).get("year"));}
                else
                    textViewYear.setText("Year: N/A");

                if ( scienceBookList.get(position).get("pages")!= null && !scienceBookList.get(position).get("pages").isEmpty()) {
                    textViewPages.setText("Pages: " + scienceBookList.get(position).get("pages"));}
                else
                    textViewPages.setText("Pages: N/A");

               if ( scienceBookList.get(position).get("language")!= null && !scienceBookList.get(position).get("language").isEmpty()) {
                    textViewLanguage.setText("Language: " + scienceBookList.get(position).get("language"));}
                else
                    textViewLanguage.setText("Language: N/A");

               // Loads the same cover into the dialog's image view, with the same
               // default_background fallback.
               if ( scienceBookList.get(position).get("imgUrl")!= null && !scienceBookList.get(position).get("imgUrl").isEmpty()) {
                    GlideApp.with(context).load( scienceBookList.get(position).get("imgUrl")).error(GlideApp.with(imgView).load(R.drawable.default_background)).into(downloadImageView);
                }

               if ( scienceBookList.get(position).get("type")!= null && !scienceBookList.get(position).get("type").isEmpty()) {
                    textViewType.setText("Type: " + scienceBookList.get(position).get("type"));}
                else
                    textViewType.setText("Type: N/A");

                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Offline taps dismiss the dialog and show a snackbar instead of calling
                        // the webservice.
                        if (NetworkConnectionChecker.isConnected(context)){

                            // downloads per day are counted under today's date key
                            if (sharedPreferences.getInt(getDate(),0)<10)
                                webserviceCall(scienceBookList.get(position),dialog);
                            else{
                                // Reached when today's count is 10 or more; a count of 9 still
                                // allows one more download.
                                dialog.dismiss();
                                // LENGTH_INDEFINITE keeps the message visible until the OK action
                                // dismisses it.
                                final Snackbar snackbar = Snackbar.make(context.findViewById(android.R.id.content), "Reached maximum download limit of 10 ebooks per day!", Snackbar.LENGTH_INDEFINITE);
                                View snackbarView = snackbar.getView();
                                TextView textView = snackbarView.findViewById(R.id.snackbar_text);
                                textView.setTextColor(context.getResources().getColor(R.color.snackbarText));
                                TextView actionTextView = snackbarView.findViewById(R.id.snackbar_action);
                                actionTextView.setTextColor(context.getResources().getColor(R.color.snackbarActionText));
                                snackbar.show();
                                snackbar.setAction(R.string.ok, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        snackbar.dismiss();
                                    }
                                });
                            }
                        }else {
                            dialog.dismiss();
                            // Same snackbar styling as the limit message, with the connection text
                            // instead.
                            final Snackbar snackbar = Snackbar.make(context.findViewById(android.R.id.content), "Please check your internet connection", Snackbar.LENGTH_INDEFINITE);
                            View snackbarView = snackbar.getView();
                            TextView textView = snackbarView.findViewById(R.id.snackbar_text);
                            textView.setTextColor(context.getResources().getColor(R.color.snackbarText));
                            TextView actionTextView = snackbarView.findViewById(R.id.snackbar_action);
                            actionTextView.setTextColor(context.getResources().getColor(R.color.snackbarActionText));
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
                closeImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (dialog!=null)
                            dialog.dismiss();
                    }
                });
            }
        });

        return itemView;
    }



    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the view returned by instantiateItem for this page.
        container.removeView((LinearLayout) object);
    }


    /**
     * The details dialog is dismissed only on success; on failure it stays open so the user can
     * try again. The progress dialog is cancelled in both cases.
     */
    public void webserviceCall(final Map<String, String> item, final AlertDialog dialog) {

        prgDialog.show();
        // The remote-config value is used as the base URL, so it must end with a slash; an item
        // without md5 puts the text "null" into the path.
        final String webserviceUrl = FirebaseRemoteConfig.getInstance().getString("freebooks_url") + "getdownloadurl/" + item.get("md5");
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(webserviceUrl, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
              prgDialog.cancel();
                // The whole response body, decoded with the platform default charset, is taken as
                // the download URL.
                String url = new String(responseBody);
                // The remote-config flag chooses the downloader on every call, so changing it
                // takes effect without restarting.
                if (FirebaseRemoteConfig.getInstance().getBoolean("useFetch")) {
                    useFetch(url,item);
                } else {
                    Toast.makeText(context,"Starting download...",Toast.LENGTH_LONG).show();
                    DownloadUtility downloadUtility = new DownloadUtility();
                    downloadUtility.downloadFileWithProgressMain(url, item, context);
                }

                dialog.dismiss();
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                prgDialog.cancel();
                Toast.makeText(context,"Error occured while adding ebook to download list",Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Joins the asset's lines without separators, which is harmless for JSON outside string
     * values; read and close errors are swallowed, so a missing asset returns an empty string.
     */
    public String readFile(String inputFile) {
        BufferedReader in = null;
        StringBuilder content = new StringBuilder("");
        try {
            in = new BufferedReader(new InputStreamReader(context.getResources().getAssets().open(inputFile)));
            String line;
            while ((line = in.readLine()) != null) {
                content.append(line);
            }
        } catch (IOException e) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        return content.toString();
    }

    /**
     * Formats the current date in the default time zone, so the daily counter key changes at local
     * midnight.
     */
    public String getDate() {
        Date date = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        return formatter.format(date);
    }

    private void useFetch(String url, Map<String, String> item) {
        // The configuration is built on every call but is only used when mainFetch is still null.
        FetchConfiguration fetchConfiguration = new FetchConfiguration.Builder(context)
                .setDownloadConcurrentLimit(5)
                .build();
        // A Fetch instance is obtained on the first download, using this configuration with at
        // most 5 parallel downloads, and reused for the later ones.
        if (mainFetch == null) {
            mainFetch = Fetch.Impl.getInstance(fetchConfiguration);
        }
        // Saves to the app's internal files directory as the title plus .pdf; a missing title
        // gives null.pdf.
        final Request request = new Request(url, context.getFilesDir().toString() + "/" + item.get("title") + ".pdf");
        request.setPriority(Priority.HIGH);
        mainFetch.enqueue(request, updatedRequest -> {
            Toast.makeText(context,"Ebook added to download list",Toast.LENGTH_LONG).show();
            // Read-modify-write of today's counter; apply writes asynchronously, and this count is
            // what the button handler compares against 10.
            sharedPreferences.edit().putInt(getDate(),sharedPreferences.getInt(getDate(),0)+1).apply();
            // Runs after each successful enqueue; whether the rating dialog actually appears is
            // decided inside RateThisApp.
            RateThisApp.showRateDialogIfNeeded(context);
        }, error -> {
            Toast.makeText(context,"Error occured while adding ebook to download list",Toast.LENGTH_LONG).show();
        });
    }
}
