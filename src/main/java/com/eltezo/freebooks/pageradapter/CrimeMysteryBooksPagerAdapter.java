/*
 * Shows a horizontal strip of crime and mystery books parsed from a bundled JSON asset, and lets
 * the user start a download from a details dialog. Each page shows one entry's cover, and tapping
 * the cover opens a dialog with that entry's size, year, pages, language and type. The Download
 * button checks connectivity and a daily count of ten, kept in shared preferences under the
 * current date, then asks a web service for the file URL. The URL goes either to the Fetch library
 * or to DownloadUtility, as a remote config flag selects.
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

public class CrimeMysteryBooksPagerAdapter extends PagerAdapter {

    /**
     * Filled from crime.txt in the constructor; if parsing fails it stays this empty list, so
     * getCount returns 0 and no pages show.
     */
    List<Map<String,String>> crimeMysteryBookList = new ArrayList<>();
    /**
     * Raw asset text, with the line breaks already removed by readFile.
     */
    String list = "";
    private MainActivity context;
    LayoutInflater inflater;
    /**
     * A single progress dialog shared by every webserviceCall: it is shown when a request starts
     * and cancelled in each response callback.
     */
    ProgressDialog prgDialog;
    SharedPreferences sharedPreferences;
    private Fetch mainFetch;

    public CrimeMysteryBooksPagerAdapter(Context context) {
        // The cast requires a MainActivity, whose content view is used later as the anchor for
        // snackbars.
        this.context = ((MainActivity) context);
        // The same preferences file that DownloadRunnable opens, so both read and write their keys
        // in one place.
        sharedPreferences = context.getSharedPreferences("com.eltezo.freebooks", Context.MODE_PRIVATE);
        list = readFile("crime.txt");

        ObjectMapper objectMapper = new ObjectMapper();

        try {
            crimeMysteryBookList = objectMapper.readValue(list,List.class);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Made non-cancelable, so Back cannot hide it while a request is pending; only the
        // response callbacks close it.
        prgDialog = new ProgressDialog(context);
        // Set Progress Dialog Text
        prgDialog.setMessage("Please wait...");
        // Set Cancelable as False
        prgDialog.setCancelable(false);
    }

    @Override
    public int getCount() {
        return crimeMysteryBookList.size();
    }


    /**
     * Each page takes 35% of the pager width, so about 2.9 covers (1 / 0.35) are visible at once.
     */
    @Override
    public float getPageWidth(int position) {
        return 0.35f;
    }


    @Override
    public Object instantiateItem(ViewGroup container, final int position) {


            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View itemView = inflater.inflate(R.layout.slideshow_layout,
                    container, false);

            ImageView imgView = itemView
                    .findViewById(R.id.slideshowImageViewId);

            // No image load is started when imgUrl is missing or empty, which leaves the layout's
            // own image; a failed load falls back to default_background.
            if (crimeMysteryBookList.get(position).get("imgUrl") != null && !crimeMysteryBookList.get(position).get("imgUrl").isEmpty()) {
                GlideApp.with(context).
                        load(crimeMysteryBookList.get(position).get("imgUrl"))
                        .error(
                                GlideApp.with(imgView).load(R.drawable.default_background)
                        )
                        .into(imgView);
            }

            // Adding the View
            container.addView(itemView);

            imgView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    // Set the custom layout as the view for the AlertDialog
                    builder.setView(R.layout.new_download_dialog_pager_layout);
                    final AlertDialog dialog = builder.create();
                    // Show dialog
                    dialog.show();
                    // These lookups happen after show() because the dialog inflates its layout
                    // only then; before that, findViewById returns null.
                    final ImageView close = dialog.findViewById(R.id.close);
                    TextView title = dialog.findViewById(R.id.titleId);
                    final ImageView imageView = dialog.findViewById(R.id.imageView);
                    Button button = dialog.findViewById(R.id.downloadButtonId);
                    final TextView downloadSizeText = dialog.findViewById(R.id.downloadSize);
                    final TextView downloadYearText = dialog.findViewById(R.id.downloadYear);
                    final TextView downloadLanguageText = dialog.findViewById(R.id.downloadLanguage);
                    final TextView downloadPagesText = dialog.findViewById(R.id.downloadPages);
                    final TextView downloadTypeText = dialog.findViewById(R.id.downloadType);

                    // Each detail below falls back to "N/A" when it is missing or empty, except
                    // title, which keeps the layout's own text.
                    if (crimeMysteryBookList.get(position).get("title") != null && !crimeMysteryBookList.get(position).get("title").isEmpty()) {
                        title.setText(crimeMysteryBookList.get(position).get("title"));
                    }

                    if (crimeMysteryBookList.get(position).get("size") != null && !crimeMysteryBookList.get(position).get("size").isEmpty()) {
                        // size is in bytes and is shown in MiB with two decimals, so 3145728 /
                        // 1048576 gives "Size: 3.00 MB"; a non-numeric value throws
                        // NumberFormatException here.
                        downloadSizeText.setText("Size: " + String.format("%.2f", Double.parseDouble(crimeMysteryBookList.get(position).get("size"))/(1024*1024)) +" MB");
                    } else {
                        downloadSizeText.setText("Size: " + "N/A");
                    }

                    if (crimeMysteryBookList.get(position).get("year") != null && !crimeMysteryBookList.get(position).get("year").isEmpty()) {
                        downloadYearText.setText("Year: " + crimeMysteryBookList.get(position).get("year"));
                    } else {
                        downloadYearText.setText("Year: " + "N/A");
                    }

                    if (crimeMysteryBookList.get(position).get("pages") != null && !crimeMysteryBookList.get(position).get("pages").isEmpty()) {
                        downloadPagesText.setText("Pages: " + crimeMysteryBookList.get(position).get("pages"));
                    } else {
                        downloadPagesText.setText("Pages: " + "N/A");
                    }

                    if (crimeMysteryBookList.get(position).get("language") != null && !crimeMysteryBookList.get(position).get("language").isEmpty()) {
                        downloadLanguageText.setText("Language: " + crimeMysteryBookList.get(position).get("language"));
                    } else {
                        downloadLanguageText.setText("Language: " + "N/A");
                    }

                    // Loads the same cover with the same fallback as the page, this time into the
                    // dialog's image.
                    if (crimeMysteryBookList.get(position).get("imgUrl") != null && !crimeMysteryBookList.get(position).get("imgUrl").isEmpty()) {
                        GlideApp.with(context).
                                load(crimeMysteryBookList.get(position).get("imgUrl"))
                                .error(
                                        GlideApp.with(imgView).load(R.drawable.default_background)
                                )
                                .into(imageView);
                    }

                    if (crimeMysteryBookList.get(position).get("type") != null && !crimeMysteryBookList.get(position).get("type").isEmpty()) {
                        downloadTypeText.setText("Type: " + crimeMysteryBookList.get(position).get("type"));
                    } else {
                        downloadTypeText.setText("Type: " + "N/A");
                    }

                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Connectivity is checked first and the daily limit second. The count
                            // is read under the getDate() key, so it starts again from 0 on each
                            // new day.
                            if (NetworkConnectionChecker.isConnected(context)){
                                // The request goes ahead only while fewer than ten downloads are
                                // counted today: a count of 9 proceeds, and 10 shows the limit
                                // message.
                                if ((sharedPreferences.getInt(getDate(), 0)) < 10) {
                                    webserviceCall(crimeMysteryBookList.get(position),dialog);
                                } else {
                                    dialog.dismiss();
                                    // LENGTH_INDEFINITE keeps the snackbar on screen until its OK
                                    // action dismisses it; the colors are set on its internal text
                                    // views, looked up by id.
                                    final  Snackbar snackbar = Snackbar.make(context.findViewById(android.R.id.content),
                                            "Reached maximum download limit of 10 ebooks per day !", Snackbar.LENGTH_INDEFINITE);
                                    View view = snackbar.getView();
                                    TextView tv = view.findViewById(R.id.snackbar_text);
                                    tv.setTextColor(context.getResources().getColor(R.color.snackbarText));
                                    TextView actionText = view.findViewById(R.id.snackbar_action);
                                    actionText.setTextColor(context.getResources().getColor(R.color.snackbarActionText));
                                    snackbar.show();
                                    snackbar.setAction(R.string.ok, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            snackbar.dismiss();
                                        }
                                    });
                                }
                            }else{
                                dialog.dismiss();
                                // Shows the same indefinite snackbar as the limit case but with
                                // the connection message, after closing the book dialog.
                                final  Snackbar snackbar = Snackbar.make(context.findViewById(android.R.id.content),
                                        "Please check your internet connection", Snackbar.LENGTH_INDEFINITE);
                                View view = snackbar.getView();
                                TextView tv = view.findViewById(R.id.snackbar_text);
                                tv.setTextColor(context.getResources().getColor(R.color.snackbarText));
                                TextView actionText = view.findViewById(R.id.snackbar_action);
                                actionText.setTextColor(context.getResources().getColor(R.color.snackbarActionText));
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

                    close.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                        }
                    });

                }
            });

            // Returning the View
            return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The cast needs the root of slideshow_layout to be a LinearLayout. isViewFromObject uses
        // the same cast to match the view that instantiateItem returned.
        container.removeView((LinearLayout) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == ((LinearLayout) object);
    }

    /**
     * Asks the service for the download URL of the book with the entry's md5, then starts the
     * download. The base URL is read from remote config on each call. On success the whole
     * response body is taken as the file URL and the book dialog is closed; on failure only a
     * toast is shown, and the book dialog stays open.
     */
    public void webserviceCall(final Map<String,String> data, final AlertDialog dialog) {

        prgDialog.show();

        String url = FirebaseRemoteConfig.getInstance().getString("freebooks_url") + "getdownloadurl/" +data.get("md5");

        AsyncHttpClient client =new AsyncHttpClient();
        // The timeout is in milliseconds, so the request is given 5 seconds.
        client.setTimeout(5000);

        client.get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] response) {

                prgDialog.cancel();

                String resp = new String(response);//This is your response

                // The useFetch flag selects the Fetch library path; otherwise DownloadUtility
                // starts the download, with the activity as context.
                if (FirebaseRemoteConfig.getInstance().getBoolean("useFetch")) {
                    useFetch(resp,data);
                } else {
                    Toast.makeText(context,"Starting download...",Toast.LENGTH_LONG).show();
                    DownloadUtility downloadUtility = new DownloadUtility();
                    downloadUtility.downloadFileWithProgressMain(resp,data,context);
                }
                dialog.dismiss();
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {

                prgDialog.cancel();

                Toast.makeText(context,"Error occured while adding ebook to download list",Toast.LENGTH_LONG).show();
            }

            @Override
            public void onUserException(Throwable error) {
                // Cancels the progress dialog before the base handling runs, so it does not stay
                // on screen when a callback throws.
                prgDialog.cancel();
                super.onUserException(error);
            }
        });

    }

    /**
     * Reads an asset line by line and joins the lines with no separator. Any IOException stops the
     * reading, and the method returns what was read so far, or an empty string.
     */
    public String readFile(String fileName) {
        BufferedReader reader = null;
        StringBuilder file = new StringBuilder("");
        String line;
        try {
            reader = new BufferedReader(
                    new InputStreamReader(context.getResources().getAssets().open(fileName)));
            while ((line = reader.readLine()) != null) {
                file.append(line);
            }
        } catch (IOException e) {
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
        return file.toString();
    }

    /**
     * Returns today's date in the device's time zone in yyyy-MM-dd form. It serves as the
     * preferences key for the daily count, so each day gets a new key.
     */
    public  String getDate() {
        // Get current date and time
        Date date = new Date();

        // Format the date to yyyy-MM-dd format
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        return dateFormat.format(date);
    }

    /**
     * Queues the URL with Fetch, saving the file to the files directory as title plus ".pdf",
     * whatever the entry's type. The Fetch instance is created on the first call and kept in
     * mainFetch for later ones, with at most five downloads running at once.
     */
    private  void useFetch(String url,Map<String,String> details) {

        // A new configuration is built on every call; getInstance is given the first one only.
        final FetchConfiguration fetchConfiguration = new FetchConfiguration.Builder(context)
                .setDownloadConcurrentLimit(5)
                .build();

        if (mainFetch == null) {
            mainFetch = Fetch.Impl.getInstance(fetchConfiguration);
        }

        final Request request = new Request(url, context.getFilesDir().toString() + "/" +details.get("title")+".pdf");
        request.setPriority(Priority.HIGH);


        // The day's count is raised only after Fetch accepts the request, and then the rating
        // prompt may appear; a rejected request only shows a toast.
        mainFetch.enqueue(request, updatedRequest -> {
            //Request was successfully enqueued for download.

            Toast.makeText(context,"Ebook added to download list",Toast.LENGTH_LONG).show();

            sharedPreferences.edit().putInt(getDate(), sharedPreferences.getInt(getDate(), 0)+1).apply();

            RateThisApp.showRateDialogIfNeeded(context);

        }, error -> Toast.makeText(context,"Error occured while adding ebook to download list",Toast.LENGTH_LONG).show());

    }

}
