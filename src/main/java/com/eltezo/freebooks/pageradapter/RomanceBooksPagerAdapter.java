/*
 * Shows a horizontal pager of romance book covers parsed from a bundled JSON asset, and lets the
 * user open a details dialog for any cover and ask for its download. The constructor reads the
 * asset with readFile and parses it with Jackson into a list of string maps, and that list drives
 * getCount and every page. A tap on a cover builds a dialog from that book's map. Its download
 * button checks the network and a per-day counter kept in SharedPreferences under the key from
 * getDate, then calls webserviceCall. webserviceCall fetches a download link from a server whose
 * base address comes from remote config, and a remote-config flag picks either useFetch or
 * DownloadUtility for the download.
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

import androidx.annotation.NonNull;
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

public class RomanceBooksPagerAdapter extends PagerAdapter {

    /**
     * Typed as MainActivity because the constructor casts the given Context, so building the
     * adapter with any other Context throws ClassCastException.
     */
    private MainActivity context;
    /**
     * One map per book, read with keys title, size, year, pages, language, imgUrl, type and md5;
     * it starts empty so getCount returns 0 if parsing fails.
     */
    List<Map<String, String>> romanceBookList = new ArrayList<>();
    String list = "";
    /**
     * One non-cancelable dialog shared by all pages; webserviceCall shows it and both response
     * callbacks cancel it.
     */
    ProgressDialog prgDialog;
    LayoutInflater inflater;
    /**
     * Private preferences whose int entries, keyed by yyyy-MM-dd strings, count downloads per day.
     */
    SharedPreferences sharedPreferences;
    private Fetch mainFetch;

    public RomanceBooksPagerAdapter(Context context1) {
        context = (MainActivity) context1;
        sharedPreferences = context.getSharedPreferences("com.eltezo.freebooks", Context.MODE_PRIVATE);
        // On a read error readFile returns "" or partial text; Jackson then throws, and the
        // exception is one of its IOException subclasses, so the catch below keeps the empty list.
        list = readFile("romance.txt");
        ObjectMapper mapper = new ObjectMapper();
        try {
            // With raw List.class Jackson builds maps whose values take their JSON types, so the
            // asset must store every value as a JSON string for the String reads below to work.
            romanceBookList = mapper.readValue(list, List.class);
        } catch (IOException e) {
            e.printStackTrace();
        }
        prgDialog = new ProgressDialog(context1);
        prgDialog.setMessage("Please wait...");
        prgDialog.setCancelable(false);
    }

    @Override
    public float getPageWidth(int position) {
        // Each page takes 35% of the pager width, so about 1 / 0.35 ≈ 2.86 covers are visible at
        // once.
        return 0.35f;
    }

    @Override
    public int getCount() {
        return romanceBookList.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // Pages are compared by identity, and the cast means the root view of slideshow_layout
        // must be a LinearLayout.
        return view == ((LinearLayout) object);
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View itemView = inflater.inflate(R.layout.slideshow_layout, container, false);
        ImageView imageView = itemView.findViewById(R.id.slideshowImageViewId);
        // With no imgUrl the ImageView keeps whatever the layout sets; a failed load falls back to
        // default_background.
        if (romanceBookList.get(position).get("imgUrl") != null && !romanceBookList.get(position).get("imgUrl").isEmpty()) {
            GlideApp.with(context).load(romanceBookList.get(position).get("imgUrl")).error(GlideApp.with(imageView).load(R.drawable.default_background)).into(imageView);
        }
        // PagerAdapter requires instantiateItem to add the page to the container itself;
        // destroyItem removes the same view.
        container.addView(itemView);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new dialog is built on every tap, and its views are looked up only after
                // show(), because AlertDialog inflates its setView layout when it is shown.
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setView(R.layout.new_download_dialog_pager_layout);
                final AlertDialog dialog = builder.create();
                dialog.show();
                ImageView close = dialog.findViewById(R.id.close);
                TextView titleId = dialog.findViewById(R.id.titleId);
                ImageView dialogImageView = dialog.findViewById(R.id.imageView);
                Button downloadButton = dialog.findViewById(R.id.downloadButtonId);
                TextView downloadSize = dialog.findViewById(R.id.downloadSize);
                TextView downloadYear = dialog.findViewById(R.id.downloadYear);
                TextView downloadLanguage = dialog.findViewById(R.id.downloadLanguage);
                TextView downloadPages = dialog.findViewById(R.id.downloadPages);
                TextView downloadType = dialog.findViewById(R.id.downloadType);
                // A missing title leaves the layout's own text in place, unlike the fields below,
                // which fall back to N/A.
                if (romanceBookList.get(position).get("title") != null && !romanceBookList.get(position).get("title").isEmpty()) {
                    titleId.setText(romanceBookList.get(position).get("title"));
                }
                if (romanceBookList.get(position).get("size") != null && !romanceBookList.get(position).get("size").isEmpty()) {
                    // Size is stored in bytes and divided by 1048576 (2^20), giving two decimals
                    // in the default locale: "3145728" becomes "Size: 3.00 MB".
                    downloadSize.setText("Size: " + String.format("%.2f", (Double.parseDouble(romanceBookList.get(position).get("size")) / 1048576)) + " MB");
                } else {
                    downloadSize.setText("Size: N/A");
                }
                if (romanceBookList.get(position).get("year") != null && !romanceBookList.get(position).get("year").isEmpty()) {
                    downloadYear.setText("Year: " + romanceBookList.get(position).get("year"));
                } else {
                    downloadYear.setText("Year: N/A");
                }
                if (romanceBookList.get(position).get("pages") != null && !romanceBookList.get(position).get("pages").isEmpty()) {
                    downloadPages.setText("Pages: " + romanceBookList.get(position).get("pages"));
                } else {
                    downloadPages.setText("Pages: N/A");
                }
                if (romanceBookList.get(position).get("language") != null && !romanceBookList.get(position).get("language").isEmpty()) {
                    downloadLanguage.setText("Language: " + romanceBookList.get(position).get("language"));
                } else {
                    downloadLanguage.setText("Language: N/A");
                }
                if (romanceBookList.get(position).get("imgUrl") != null && !romanceBookList.get(position).get("imgUrl").isEmpty()) {
                    // The dialog cover uses the same URL and fallback image as the page it came
                    // from.
                    GlideApp.with(context).load(romanceBookList.get(position).get("imgUrl")).error(GlideApp.with(imageView).load(R.drawable.default_background)).into(dialogImageView);
                }
                if (romanceBookList.get(position).get("type") != null && !romanceBookList.get(position).get("type").isEmpty()) {
                    downloadType.setText("Type: " + romanceBookList.get(position).get("type"));
                } else {
                    downloadType.setText("Type: N/A");
                }
                downloadButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (NetworkConnectionChecker.isConnected(context)) {
                            // The count for today's date key must be below 10. It is raised in
                            // useFetch after a request is queued, or by DownloadRunnable when a
                            // download without Fetch ends.
                            if (sharedPreferences.getInt(getDate(), 0) < 10) {
                                webserviceCall(romanceBookList.get(position), dialog);
                            } else {
                                dialog.dismiss();
                                // LENGTH_INDEFINITE keeps the message on screen until the OK
                                // action below dismisses it.
                                final Snackbar snackbar = Snackbar.make(context.findViewById(android.R.id.content), "Reached maximum download limit of 10 ebooks per day!", Snackbar.LENGTH_INDEFINITE);
                                View customSnackbar = snackbar.getView();
                                ((TextView) customSnackbar.findViewById(R.id.snackbar_text)).setTextColor(context.getResources().getColor(R.color.snackbarText));
                                ((TextView) customSnackbar.findViewById(R.id.snackbar_action)).setTextColor(context.getResources().getColor(R.color.snackbarActionText));
                                snackbar.show();
                                // The action is attached after show(), and the action view still
                                // shows it.
                                snackbar.setAction(R.string.ok, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        snackbar.dismiss();
                                    }
                                });
                            }
                        } else {
                            dialog.dismiss();
                            final Snackbar snackbar = Snackbar.make(context.findViewById(android.R.id.content), "Please check your internet connection", Snackbar.LENGTH_INDEFINITE);
                            View customSnackbar = snackbar.getView();
                            ((TextView) customSnackbar.findViewById(R.id.snackbar_text)).setTextColor(context.getResources().getColor(R.color.snackbarText));
                            ((TextView) customSnackbar.findViewById(R.id.snackbar_action)).setTextColor(context.getResources().getColor(R.color.snackbarActionText));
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
        return itemView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((LinearLayout) object);
    }

    /**
     * The base address from the freebooks_url key is joined directly to the path, so it must end
     * with a slash: base B and md5 M give B + "getdownloadurl/" + M.
     */
    public void webserviceCall(Map<String, String> ebookDetails, AlertDialog dialog) {
        prgDialog.show();
        String url = FirebaseRemoteConfig.getInstance().getString("freebooks_url") + "getdownloadurl/" + ebookDetails.get("md5");
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                prgDialog.cancel();
                // The whole response body, decoded with the platform default charset, is used as
                // the download link.
                String downloadLink = new String(responseBody);
                // The remote-config flag chooses the downloader: true queues the link in Fetch,
                // false starts DownloadUtility with a toast.
                if (FirebaseRemoteConfig.getInstance().getBoolean("useFetch")) {
                    useFetch(downloadLink, ebookDetails);
                } else {
                    Toast.makeText(context, "Starting download...", Toast.LENGTH_LONG).show();
                    DownloadUtility downloadUtility = new DownloadUtility();
                    downloadUtility.downloadFileWithProgressMain(downloadLink, ebookDetails, context);
                }
                // The details dialog closes only on success; on failure it stays open, so the user
                // can press download again.
                dialog.dismiss();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                prgDialog.cancel();
                Toast.makeText(context, "Error occured while adding ebook to download list", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Lines are joined with no separator, so line breaks are dropped; this suits JSON, where
     * whitespace between tokens does not matter.
     */
    public String readFile(String filePath) {
        BufferedReader reader = null;
        StringBuilder stringBuilder = new StringBuilder("");
        try {
            reader = new BufferedReader(new InputStreamReader(context.getResources().getAssets().open(filePath)));
            String line;
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line);
            }
        } catch (IOException e) {
            // return whatever was read so far
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
        // Never returns null: at worst it returns an empty string.
        return stringBuilder.toString();
    }


    /**
     * Uses the device's default time zone, so the counter key changes at local midnight and the
     * daily limit starts again from 0.
     */
    public String getDate() {
        Date myDate = new Date();
        SimpleDateFormat mOutputFormat = new SimpleDateFormat("yyyy-MM-dd");
        return mOutputFormat.format(myDate);
    }

    private void useFetch(String downloadLink, Map<String, String> ebookDetails) {
        // The configuration is built on every call but used only when mainFetch is still null; at
        // most five downloads run at the same time.
        final FetchConfiguration fetchConfiguration = new FetchConfiguration.Builder(context)
                .setDownloadConcurrentLimit(5)
                .build();
        // Made on the first download and reused for the later ones.
        if (mainFetch == null) {
            mainFetch = Fetch.Impl.getInstance(fetchConfiguration);
        }
        // The file is named after the title plus .pdf in the app's private files directory, so two
        // books with the same title map to one path.
        final Request request = new Request(downloadLink, context.getFilesDir().toString() + "/" + ebookDetails.get("title") + ".pdf");
        request.setPriority(Priority.HIGH);
        mainFetch.enqueue(request, updatedRequest -> {
            //Request was successfully enqueued for download.
            Toast.makeText(context, "Ebook added to download list", Toast.LENGTH_LONG).show();
            // Reads today's count, adds one and writes it back; the limit counts queued requests,
            // not finished downloads.
            sharedPreferences.edit().
                    putInt(getDate(), sharedPreferences.
                            getInt(getDate(), 0) + 1).
                    apply();
            // RateThisApp checks its own stored launch and install conditions and shows the rating
            // dialog only when they are met.
            RateThisApp.showRateDialogIfNeeded(context);
        }, error -> {
            //An error occurred enqueuing the request.
            Toast.makeText(context, "Error occured while adding ebook to download list", Toast.LENGTH_LONG).show();
        });
    }
}
