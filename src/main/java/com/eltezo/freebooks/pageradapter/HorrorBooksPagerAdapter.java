/*
 * Shows a pager of horror ebook covers read from the bundled asset horror.txt and lets the user
 * request a download of any of them. The constructor parses the asset's JSON array into
 * horrorBookList, whose maps feed both the cover pages built in instantiateItem and the details
 * dialog opened by tapping a cover. The dialog's download button checks connectivity and a per-day
 * counter kept in SharedPreferences under today's date. It then calls webserviceCall, which asks
 * the remote service for the file URL and passes it to useFetch or to DownloadUtility, depending
 * on a remote config flag. The progress dialog and the Fetch instance are shared by every page of
 * one adapter.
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
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class HorrorBooksPagerAdapter extends PagerAdapter {

    LayoutInflater inflater;
    private MainActivity context;
    /**
     * Each entry holds one book's string fields, such as title, size, year, pages, language, type,
     * imgUrl and md5; it stays an empty list if the asset can't be parsed, so getCount then
     * returns 0.
     */
    List<Map<String, String>> horrorBookList = new ArrayList<>();
    /**
     * Raw JSON text of the asset, kept after parsing.
     */
    String list = "";
    /**
     * Private preferences file that holds the download counters, one int per day keyed by
     * getDate().
     */
    SharedPreferences sharedPreferences;
    /**
     * One non-cancelable progress dialog reused for every URL lookup; webserviceCall shows it and
     * both response callbacks cancel it.
     */
    ProgressDialog prgDialog;
    /**
     * Null until useFetch makes the first Fetch download.
     */
    private Fetch mainFetch;

    public HorrorBooksPagerAdapter(Context context) {
        // The cast ties the adapter to MainActivity; any other Context throws ClassCastException
        // here.
        this.context = (MainActivity) context;

        sharedPreferences = context.getSharedPreferences("com.eltezo.freebooks", Context.MODE_PRIVATE);

        // readFile joins lines without separators, so the JSON must not rely on line breaks; a
        // missing asset yields an empty string, which then fails to parse.
        list = readFile("horror.txt");

        ObjectMapper jsonMapper = new ObjectMapper();

        try {
            // The unchecked assignment expects each array element to be an object whose values are
            // strings; readValue throws an IOException subclass on empty or malformed input, and
            // the catch below leaves the list empty.
            horrorBookList = jsonMapper.readValue(list, List.class);

        } catch (IOException e) {
            e.printStackTrace();
        }

        prgDialog = new ProgressDialog(context);

        prgDialog.setMessage("Please wait...");

        prgDialog.setCancelable(false);

    }

    @Override
    public float getPageWidth(int position) {
        // Each page fills 35% of the pager width, so about three covers are visible at once (3 ×
        // 0.35 = 1.05).
        return 0.35f;
    }

    @Override
    public int getCount() {
        return horrorBookList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the inflated root view itself as the page key, so this identity
        // check needs slideshow_layout's root to be a LinearLayout; any other root makes the cast
        // throw.
        return view == ((LinearLayout) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        // The inflater is fetched again for every page; the field only keeps the latest one.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is false because the view is added to the container explicitly further
        // down.
        View itemView = inflater.inflate(R.layout.slideshow_layout,
                container, false);

        final ImageView imgView = itemView.findViewById(R.id.slideshowImageViewId);


        // With no imgUrl no Glide request is made, so the ImageView keeps what the layout sets; a
        // URL that fails to load falls back to default_background.
        if (horrorBookList.get(position).get("imgUrl") != null && !horrorBookList.get(position).get("imgUrl").isEmpty()) {
            GlideApp.with(context).load(horrorBookList.get(position).get("imgUrl"))

                    .error(GlideApp.with(imgView).load(R.drawable.default_background))
                    .into(imgView);
        }

        container.addView(itemView);

        // Tapping the cover opens a details dialog filled from the same map entry as the page.
        imgView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);

                dialogBuilder.setView(R.layout.new_download_dialog_pager_layout);
                final AlertDialog dialog = dialogBuilder.create();
                dialog.show();

                ImageView closeDownloadDialogButton = dialog.findViewById(R.id.close);
                TextView titleTextView = dialog.findViewById(R.id.titleId);
                ImageView imageView = dialog.findViewById(R.id.imageView);


                final Button downloadButton = dialog.findViewById(R.id.downloadButtonId);
                TextView downloadSize = dialog.findViewById(R.id.downloadSize);
                TextView downloadYear = dialog.findViewById(R.id.downloadYear);
                TextView downloadLanguage = dialog.findViewById(R.id.downloadLanguage);
                TextView downloadPages = dialog.findViewById(R.id.downloadPages);
                TextView downloadType = dialog.findViewById(R.id.downloadType);


                // A missing title leaves the text view as the layout sets it, while the other
                // detail rows print N/A.
                if (horrorBookList.get(position).get("title") != null && !horrorBookList.get(position).get("title").isEmpty()) {
                    titleTextView.setText(horrorBookList.get(position).get("title"));
                }

                if (horrorBookList.get(position).get("size") != null && !horrorBookList.get(position).get("size").isEmpty()) {

                    // size holds bytes; dividing by 1048576 (1024 × 1024) gives mebibytes, e.g.
                    // "5242880" gives 5.00 MB. A non-numeric value makes parseDouble throw
                    // NumberFormatException.
                    Double fileSize = Double.parseDouble(horrorBookList.get(position).get("size")) / 1048576;

                    // String.format uses the default locale, so some devices show a decimal comma,
                    // e.g. 5,00 MB.
                    downloadSize.setText("Size: " + String.format("%.2f", fileSize) + " MB");
                } else {
                    downloadSize.setText("Size: N/A");
                }
                if (horrorBookList.get(position).get("year") != null && !horrorBookList.get(position).get("year").isEmpty()) {
                    downloadYear.setText("Year: " + horrorBookList.get(position).get("year"));
                } else {
                    downloadYear.setText("Year: N/A");
                }

                if (horrorBookList.get(position).get("pages") != null && !horrorBookList.get(position).get("pages").isEmpty()) {
                    downloadPages.setText("Pages: " + horrorBookList.get(position).get("pages"));
                } else {
                    downloadPages.setText("Pages: N/A");
                }
                if (horrorBookList.get(position).get("language") != null && !horrorBookList.get(position).get("language").isEmpty()) {
                    downloadLanguage.setText("Language: " + horrorBookList.get(position).get("language"));
                } else {
                    downloadLanguage.setText("Language: N/A");
                }

                if (horrorBookList.get(position).get("imgUrl") != null && !horrorBookList.get(position).get("imgUrl").isEmpty()) {
                    GlideApp.with(context).load(horrorBookList.get(position).get("imgUrl"))

                            .error(GlideApp.with(imgView).load(R.drawable.default_background))
                            .into(imageView);
                }

                if (horrorBookList.get(position).get("type") != null && !horrorBookList.get(position).get("type").isEmpty()) {
                    downloadType.setText("Type: " + horrorBookList.get(position).get("type"));
                } else {
                    downloadType.setText("Type: N/A");
                }


                downloadButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {


                        if (NetworkConnectionChecker.isConnected(context)) {

                            // The key is today's date string, so each new day starts from 0;
                            // counts 0 to 9 allow a request, and once the stored count reaches 10
                            // further taps that day are refused.
                            int currentDownloadCount = sharedPreferences.getInt(getDate(), 0);
                            if (currentDownloadCount < 10) {


                                // The dialog stays open while the URL is looked up; webserviceCall
                                // dismisses it on success.
                                webserviceCall(horrorBookList.get(position), dialog);

                            } else {

                                // Both refusal paths close the dialog first and then show an
                                // indefinite snackbar that stays until its OK action is tapped.
                                dialog.dismiss();

                                Snackbar snackbar = Snackbar
                                        .make(context.findViewById(android.R.id.content), "Reached maximum download limit of 10 ebooks per day!", Snackbar.LENGTH_INDEFINITE);

                                View sbView = snackbar.getView();
                                TextView textView = sbView.findViewById(R.id.snackbar_text);
                                textView.setTextColor(context.getResources().getColor(R.color.snackbarText));
                                TextView snackbarActionTextView = sbView.findViewById(R.id.snackbar_action);
                                snackbarActionTextView.setTextColor(context.getResources().getColor(R.color.snackbarActionText));
                                snackbar.show();

                                snackbar.setAction(R.string.ok, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        snackbar.dismiss();
                                    }
                                });
                            }
                        } else {

                            dialog.dismiss();

                            Snackbar snackbar = Snackbar
                                    .make(context.findViewById(android.R.id.content), "Please check your internet connection", Snackbar.LENGTH_INDEFINITE);

                            View sbView = snackbar.getView();
                            TextView textView = sbView.findViewById(R.id.snackbar_text);
                            textView.setTextColor(context.getResources().getColor(R.color.snackbarText));
                            TextView snackbarActionTextView = sbView.findViewById(R.id.snackbar_action);
                            snackbarActionTextView.setTextColor(context.getResources().getColor(R.color.snackbarActionText));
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

                closeDownloadDialogButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                });
            }
        });


        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Mirrors isViewFromObject: the page object is the LinearLayout root returned by
        // instantiateItem.
        container.removeView((LinearLayout) object);
    }

    /**
     * Looks up the real download URL for one book and then starts the download. The map must come
     * from horrorBookList, because its md5 builds the request URL and its title names the saved
     * file on the Fetch path.
     */
    public void webserviceCall(final Map<String, String> data, final AlertDialog dialog) {
        prgDialog.show();

        // The base string comes from Firebase Remote Config and is concatenated as base +
        // "getdownloadurl/" + md5, so the base must end with a slash itself.
        String downloadUrl = FirebaseRemoteConfig.getInstance().getString("freebooks_url") + "getdownloadurl/" + data.get("md5");

        AsyncHttpClient client = new AsyncHttpClient();

        client.get(downloadUrl, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                prgDialog.cancel();

                // The body is the plain-text download URL, decoded with the platform default
                // charset.
                final String url = new String(response);

                // The remote flag picks the path. In this class only the Fetch path, in its
                // enqueue callback, increments the daily counter.
                if (FirebaseRemoteConfig.getInstance().getBoolean("useFetch")) {
                    useFetch(url, data);

                } else {
                    Toast.makeText(context, "Starting download...", Toast.LENGTH_LONG).show();

                    DownloadUtility downloadUtility = new DownloadUtility();
                    downloadUtility.downloadFileWithProgressMain(url, data, context);
                }


                // Dismissed only after the download is handed off; on failure the details dialog
                // stays open, so the button can be tapped again.
                dialog.dismiss();

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // Hide Progress Dialog
                prgDialog.cancel();
                Toast.makeText(context, "Error occured while adding ebook to download list", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Reads an asset as text line by line, dropping line breaks. An IOException from open or read
     * is swallowed, so the result is whatever was read before it, often an empty string.
     */
    public String readFile(String fileName) {
        final StringBuilder returnString = new StringBuilder();

        BufferedReader reader = null;
        try {
            String inputString;
            reader = new BufferedReader(new InputStreamReader(context.getResources().getAssets().open(fileName)));
            // do reading, usually loop until end of file reading
            while ((inputString = reader.readLine()) != null) {
                returnString.append(inputString); //process line
            }
        } catch (IOException e) {

        } finally {
            try {
                // Closing in finally releases the asset stream even after a read error.
                if (reader != null)
                    reader.close();
            } catch (IOException e) {
            }
        }

        return returnString.toString();
    }

    /**
     * Formats the current moment in the device's default time zone, so the daily limit rolls over
     * at local midnight.
     */
    public String getDate() {
        Date date = new Date();
        String strDateFormat = "yyyy-MM-dd";
        DateFormat dateFormat = new SimpleDateFormat(strDateFormat);
        return dateFormat.format(date);
    }

    private void useFetch(final String url, final Map<String, String> data) {
        // The configuration is built on every call but is only used while mainFetch is still null.
        final FetchConfiguration fetchConfiguration = new FetchConfiguration.Builder(context)
                .setDownloadConcurrentLimit(5)
                .build();

        // The Fetch instance, with a limit of five parallel transfers, is made on the first
        // download and reused.
        if (mainFetch == null) {
            mainFetch = Fetch.Impl.getInstance(fetchConfiguration);
        }

        // Saves to the app's private files directory as the title plus .pdf, so two books with the
        // same title target the same path.
        final Request request = new Request(url, context.getFilesDir().toString() + "/" + data.get("title") + ".pdf");
        request.setPriority(Priority.HIGH);
        // Fetch runs the first callback once the request is accepted into its queue, not when the
        // file finishes; the second runs if enqueueing fails.
        mainFetch.enqueue(request, updatedRequest -> {
                    Toast.makeText(context, "Ebook added to download list", Toast.LENGTH_LONG).show();
                    // count today's downloads for the daily limit
                    sharedPreferences.edit().putInt(getDate(), sharedPreferences.getInt(getDate(), 0) + 1).apply();
                    // RateThisApp decides from its own stored conditions whether the rating prompt
                    // actually appears.
                    RateThisApp.showRateDialogIfNeeded(context);
                },
                (error) -> Toast.makeText(context, "Error occured while adding ebook to download list", Toast.LENGTH_LONG).show());
    }


}
