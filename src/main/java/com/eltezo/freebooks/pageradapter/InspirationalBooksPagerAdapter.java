/*
 * Shows a horizontal strip of book covers read from a bundled JSON asset and lets the user
 * download a book from a details dialog. The constructor loads the asset through readFile and
 * parses it into the list of string maps that drives every page. instantiateItem inflates a cover
 * page and wires a click that opens the dialog. The dialog's download button checks connectivity
 * and a per-day counter in shared preferences. webserviceCall then asks a remote service for the
 * real download URL and, depending on a remote config flag, hands it to the Fetch queue in
 * useFetch or to DownloadUtility.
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
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class InspirationalBooksPagerAdapter extends PagerAdapter {
    /**
     * Cast from the constructor's Context, so the adapter can only be built from a MainActivity;
     * any other Context type throws ClassCastException there.
     */
    private MainActivity context;
    /**
     * Starts empty so that getCount returns 0 instead of failing when the asset is missing or
     * cannot be parsed.
     */
    List<Map<String, String>> inspirationalBookList = new ArrayList<>();
    String list = "";
    LayoutInflater inflater;
    ProgressDialog prgDialog;
    /**
     * Holds the per-day download counter, keyed by the string from getDate.
     */
    SharedPreferences sharedPreferences;
    /**
     * Created on the first useFetch call and reused by later ones.
     */
    private Fetch mainFetch;

    public InspirationalBooksPagerAdapter(Context context) {
        super();
        this.context = ((MainActivity) context);
        this.sharedPreferences = context.getSharedPreferences("com.eltezo.freebooks", Context.MODE_PRIVATE);
        // A missing or unreadable asset yields only the text read before the error, possibly the
        // empty string.
        list = readFile("inspirational.txt");
        ObjectMapper mapper = new ObjectMapper();

        try {
            // Jackson's parse errors are IOException subclasses, so malformed or empty text lands
            // in the catch and the list stays empty.
            inspirationalBookList = mapper.readValue(list, List.class);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // One progress dialog is shared by every webserviceCall request; it cannot be cancelled,
        // so it blocks input until the request succeeds or fails.
        prgDialog = new ProgressDialog(context);
        // Set Progress Dialog Text
        prgDialog.setMessage("Please wait...");
        // Set Cancelable as False
        prgDialog.setCancelable(false);
    }

    @Override
    public int getCount() {
        return inspirationalBookList.size();
    }

    @Override
    public float getPageWidth(int position) {
        // Each page takes 35% of the pager width, so nearly three covers are visible at once (1 /
        // 0.35 ≈ 2.86).
        return 0.35f;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the inflated view as the page key, so identity comparison
        // matches a page to its view; the cast assumes the layout root is a LinearLayout.
        return view == (LinearLayout) object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        View itemView = null;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        itemView = inflater.inflate(R.layout.slideshow_layout, container, false);
        ImageView imgView = itemView.findViewById(R.id.slideshowImageViewId);
        // Only a non-empty imgUrl starts a load, otherwise the ImageView keeps what the layout
        // defines; a failed load falls back to default_background.
        if (inspirationalBookList.get(position).get("imgUrl") != null && !inspirationalBookList.get(position).get("imgUrl").isEmpty()) {
            GlideApp.with(context)
                    .load(inspirationalBookList.get(position).get("imgUrl"))
                    .error(GlideApp.with(imgView)
                                .load(R.drawable.default_background))
                    .into(imgView);
        }
        container.addView(itemView);

        imgView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setView(R.layout.new_download_dialog_pager_layout);
                final AlertDialog dialog = builder.create();
                dialog.show();
                // Views are looked up only after show(), because the dialog installs its content
                // view when shown and findViewById returns null before that.
                ImageView downloadDialogCloseBtn = dialog.findViewById(R.id.close);
                TextView downloadTitle = dialog.findViewById(R.id.titleId);
                ImageView imageView = dialog.findViewById(R.id.imageView);
                Button downloadButton = dialog.findViewById(R.id.downloadButtonId);
                TextView downloadSize = dialog.findViewById(R.id.downloadSize);
                TextView downloadYear = dialog.findViewById(R.id.downloadYear);
                TextView downloadLanguage = dialog.findViewById(R.id.downloadLanguage);
                TextView downloadPages = dialog.findViewById(R.id.downloadPages);
                TextView downloadType = dialog.findViewById(R.id.downloadType);

                // A missing or empty title leaves the layout's own text rather than N/A as the
                // other fields do.
                if (inspirationalBookList.get(position).get("title") != null && !inspirationalBookList.get(position).get("title").isEmpty()) {
                    downloadTitle.setText(inspirationalBookList.get(position).get("title"));
                }
                if (inspirationalBookList.get(position).get("size") != null && !inspirationalBookList.get(position).get("size").isEmpty()) {
                    // size holds bytes; dividing by 1048576 (1024 × 1024) gives megabytes, so
                    // "5242880" becomes "5.00". A non-numeric value throws NumberFormatException
                    // in this click handler, and formatting follows the default locale, so the
                    // decimal mark may be a comma.
                    String stringSize = String.format("%.2f", (Double.parseDouble(inspirationalBookList.get(position).get("size")) / 1048576));
                    downloadSize.setText("Size: " + stringSize + " MB");
                } else {
                    downloadSize.setText("Size: " + "N/A");
                }
                if (inspirationalBookList.get(position).get("year") != null && !inspirationalBookList.get(position).get("year").isEmpty()) {
                    downloadYear.setText("Year: " + inspirationalBookList.get(position).get("year"));
                } else {
                    downloadYear.setText("Year: " + "N/A");
                }
                if (inspirationalBookList.get(position).get("pages") != null && !inspirationalBookList.get(position).get("pages").isEmpty()) {
                    downloadPages.setText("Pages: " + inspirationalBookList.get(position).get("pages"));
                } else {
                    downloadPages.setText("Pages: " + "N/A");
                }
                if (inspirationalBookList.get(position).get("language") != null && !inspirationalBookList.get(position).get("language").isEmpty()) {
                    downloadLanguage.setText("Language: " + inspirationalBookList.get(position).get("language"));
                } else {
                    downloadLanguage.setText("Language: " + "N/A");
                }
                // Same load as the page cover, but into the dialog's image view.
                if (inspirationalBookList.get(position).get("imgUrl") != null && !inspirationalBookList.get(position).get("imgUrl").isEmpty()) {
                    GlideApp.with(context)
                            .load(inspirationalBookList.get(position).get("imgUrl"))
                            .error(GlideApp.with(imgView)
                                        .load(R.drawable.default_background))
                            .into(imageView);
                }
                if (inspirationalBookList.get(position).get("type") != null && !inspirationalBookList.get(position).get("type").isEmpty()) {
                    downloadType.setText("Type: " + inspirationalBookList.get(position).get("type"));
                } else {
                    downloadType.setText("Type: " + "N/A");
                }

                downloadButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Connectivity is checked before the daily cap; either failure closes the
                        // dialog and shows an indefinite snackbar that stays until its OK action
                        // is tapped.
                        if (NetworkConnectionChecker.isConnected(context)) {
                            // The daily cap is a counter keyed by today's date string, read as 0
                            // when absent. It is raised in useFetch after a request is queued, or
                            // by DownloadRunnable when a download without Fetch ends.
                            if (sharedPreferences.getInt(getDate(), 0) < 10) {
                                // The dialog is passed along so it is dismissed only after the
                                // download URL has been obtained.
                                webserviceCall(inspirationalBookList.get(position), dialog);
                            } else {
                                dialog.dismiss();
                                Snackbar mySnackbar = Snackbar.make(context.findViewById(android.R.id.content), "Reached maximum download limit of 10 ebooks per day!", Snackbar.LENGTH_INDEFINITE);
                                View snackbarView = mySnackbar.getView();
                                ((TextView) snackbarView.findViewById(R.id.snackbar_text)).setTextColor(context.getResources().getColor(R.color.snackbarText));
                                ((TextView) snackbarView.findViewById(R.id.snackbar_action)).setTextColor(context.getResources().getColor(R.color.snackbarActionText));
                                mySnackbar.show();
                                mySnackbar.setAction(R.string.ok, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        mySnackbar.dismiss();
                                    }
                                });
                            }
                        } else {
                            dialog.dismiss();
                            Snackbar mySnackbar = Snackbar.make(context.findViewById(android.R.id.content), "Please check your internet connection", Snackbar.LENGTH_INDEFINITE);
                            View snackbarView = mySnackbar.getView();
                            ((TextView) snackbarView.findViewById(R.id.snackbar_text)).setTextColor(context.getResources().getColor(R.color.snackbarText));
                            ((TextView) snackbarView.findViewById(R.id.snackbar_action)).setTextColor(context.getResources().getColor(R.color.snackbarActionText));
                            mySnackbar.show();
                            mySnackbar.setAction(R.string.ok, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    mySnackbar.dismiss();
                                }
                            });
                        }
                    }
                });
                downloadDialogCloseBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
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
        // Removes the view instantiateItem added, relying on the same view-as-key convention.
        container.removeView((LinearLayout) object);
    }

    public void webserviceCall(final Map<String, String> book, final AlertDialog dialog) {
        prgDialog.show();
        AsyncHttpClient client = new AsyncHttpClient();
        // The base URL comes from remote config and needs a trailing slash, since
        // "getdownloadurl/" is appended directly; a missing md5 is appended as the text "null".
        String url = FirebaseRemoteConfig.getInstance().getString("freebooks_url") + "getdownloadurl/" + book.get("md5");
        client.get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                prgDialog.cancel();
                // The response body is taken as the download URL in plain text, decoded with the
                // platform default charset.
                String downloadUrl = new String(responseBody);
                // The flag chooses between queueing through Fetch and DownloadUtility's own
                // download; in this class only the Fetch branch raises the daily counter.
                if (FirebaseRemoteConfig.getInstance().getBoolean("useFetch")) {
                    useFetch(downloadUrl, book);
                } else {
                    Toast.makeText(context, "Starting download...", Toast.LENGTH_LONG).show();
                    DownloadUtility downloadUtility = new DownloadUtility();
                    downloadUtility.downloadFileWithProgressMain(downloadUrl, book, context);
                }
                // Dismissal happens only on success; on failure the details dialog stays open so
                // download can be pressed again.
                dialog.dismiss();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Cancelled here as well as on success, so the non-cancelable progress dialog
                // never stays up after a response.
                prgDialog.cancel();
                Toast.makeText(context, "Error occured while adding ebook to download list", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Reads an asset as text by joining its lines with no separator, so line breaks are dropped,
     * which is harmless for JSON. On an IOException, including a missing asset, it returns what
     * was read so far instead of throwing.
     */
    public String readFile(String fileName) {
        String text = "";
        StringBuilder textBuilder = new StringBuilder(text);
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(
                    new InputStreamReader(context.getResources().getAssets().open(fileName)));
            // read line by line until end of file
            String line = reader.readLine();
            while (line != null) {
                textBuilder.append(line);
                line = reader.readLine();
            }
        } catch (IOException e) {
            // return whatever was read so far
        } finally {
            // reader is still null when open() itself failed; otherwise the stream is closed on
            // both the success and error paths.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // ignored
                }
            }
        }
        return textBuilder.toString();
    }

    /**
     * Formats today as yyyy-MM-dd in the device's default time zone, so the counter key changes at
     * local midnight and each day starts again from 0.
     */
    public String getDate() {
        Date date = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        return dateFormat.format(date);
    }

    /**
     * Queues a download with Fetch into app-private storage as the title plus .pdf; once the
     * request is accepted it raises today's counter and may show the rate-this-app dialog.
     */
    private void useFetch(String downloadUrl, final Map<String, String> book) {
        FetchConfiguration fetchConfiguration = new FetchConfiguration.Builder(context)
                .setDownloadConcurrentLimit(5)
                .build();

        // The configuration is built on every call but used only by the first; later calls reuse
        // the cached instance with its limit of 5 concurrent downloads.
        if (mainFetch == null) {
            mainFetch = Fetch.Impl.getInstance(fetchConfiguration);
        }
        // Every book here gets a .pdf extension regardless of its type field, and a null title
        // yields "null.pdf".
        String filePath = context.getFilesDir().toString() + "/" + book.get("title") + ".pdf";
        // A title containing separators or ".." can resolve outside the files directory, as "../x"
        // lands in its parent; such paths are refused before anything is queued.
        if (!isInsideFilesDir(filePath)) {
            Toast.makeText(context, "Error occured while adding ebook to download list", Toast.LENGTH_LONG).show();
            return;
        }
        Request request = new Request(downloadUrl, filePath);

        request.setPriority(Priority.HIGH);

        mainFetch.enqueue(request, updatedRequest -> {
            Toast.makeText(context, "Ebook added to download list", Toast.LENGTH_LONG).show();
            // The increment runs in the enqueue success callback, so a rejected request does not
            // count toward the daily limit of 10.
            sharedPreferences.edit().putInt(getDate(), sharedPreferences.getInt(getDate(), 0) + 1).apply();
            RateThisApp.showRateDialogIfNeeded(context);
        }, error -> {
            Toast.makeText(context, "Error occured while adding ebook to download list", Toast.LENGTH_LONG).show();
        });
    }

    private boolean isInsideFilesDir(String filePath) {
        try {
            String base = context.getFilesDir().getCanonicalPath();
            String target = new File(filePath).getCanonicalPath();
            // Canonical paths resolve ".." and symbolic links. Appending the separator stops a
            // sibling such as "files2" from matching base "files" and also rejects the directory
            // itself. Any IOException counts as outside.
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }
}
