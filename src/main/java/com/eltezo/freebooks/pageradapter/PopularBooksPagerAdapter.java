/*
 * Shows popular books in shuffled order as swipeable cards with cover, title and synopsis, and
 * opens a details dialog from which a book can be downloaded. The caller supplies the list, which
 * the constructor shuffles once; instantiateItem binds each card and wires its read-more button to
 * showDownloadDialog. Pressing download closes the dialog and calls downloadBook. That picks a
 * file extension and, by a remote config flag, either queues the book's own download link with
 * Fetch in useFetch or hands it to DownloadUtility. No daily download counter is checked or raised
 * here.
 */
package com.eltezo.freebooks.pageradapter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewpager.widget.PagerAdapter;

import at.blogc.android.views.ExpandableTextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.eltezo.freebooks.GlideApp;
import com.eltezo.freebooks.R;
import com.eltezo.freebooks.utility.DownloadUtility;
import com.kobakei.ratethisapp.RateThisApp;
import com.tonyodev.fetch2.Fetch;
import com.tonyodev.fetch2.FetchConfiguration;
import com.tonyodev.fetch2.Priority;
import com.tonyodev.fetch2.Request;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class PopularBooksPagerAdapter extends PagerAdapter {

    Context context;
    List<Map<String, String>> popularBookList;
    private Fetch mainFetch;
    FirebaseAnalytics analytics;

    public PopularBooksPagerAdapter(Context context, List<Map<String, String>> popularBookList) {
        this.context = context;
        this.popularBookList = popularBookList;
        // Shuffles the caller's list in place, so the caller sees the new order too; the list must
        // be modifiable or shuffle throws UnsupportedOperationException.
        Collections.shuffle(popularBookList);
        analytics = FirebaseAnalytics.getInstance(context);
    }

    @Override
    public int getCount() {
        return popularBookList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page key is the inflated view itself, so identity comparison works; the cast expects
        // the layout root to be a RelativeLayout.
        return view == (RelativeLayout) object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View itemView = ((LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.popular_books_slideshow_layout, container, false);
        ImageView mBookCoverImage = itemView.findViewById(R.id.bookCoverImage);
        TextView mBookTitle = itemView.findViewById(R.id.bookTitle);
        TextView mBookSynopsis = itemView.findViewById(R.id.bookSynopsis);
        AppCompatButton readMoreBtn = itemView.findViewById(R.id.readMoreBtn);

        GlideApp.with(context).load(popularBookList.get(position).get("imageUrl")).into(mBookCoverImage);
        mBookTitle.setText(popularBookList.get(position).get("title"));
        // With a synopsis, both the text and the read-more button are made visible; without one
        // only the text is hidden, and the button keeps its layout-defined visibility.
        if (!(popularBookList.get(position).get("synopsis") == null || popularBookList.get(position).get("synopsis").isEmpty())) {
            mBookSynopsis.setText(popularBookList.get(position).get("synopsis"));
            mBookSynopsis.setVisibility(View.VISIBLE);
            readMoreBtn.setVisibility(View.VISIBLE);
        } else {
            mBookSynopsis.setVisibility(View.GONE);
        }

        readMoreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // position indexes the shuffled list and is captured when the card is created, so
                // the dialog shows the book on this card.
                showDownloadDialog(popularBookList.get(position));
            }
        });
        container.addView(itemView);

        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((RelativeLayout) object);
    }

    /**
     * Chooses the extension from the "file" field: pdf only when it is non-empty and does not
     * mention epub in any letter case, otherwise epub. For example, "PDF" gives pdf, while "EPUB"
     * or a missing value gives epub.
     */
    private void downloadBook(Map<String, String> book) {
        String fileType = "epub";
        if (!(book.get("file") == null || book.get("file").isEmpty()) && !book.get("file").toLowerCase().contains("epub")) {
            fileType = "pdf";
        }

        if (FirebaseRemoteConfig.getInstance().getBoolean("useFetch")) {
            useFetch(book, fileType);
        } else {
            Toast.makeText(context, "Starting download...", Toast.LENGTH_LONG).show();
            DownloadUtility downloadUtility = new DownloadUtility();
            // The book's stored downloadLink is used directly, with no service call to resolve it.
            downloadUtility.downloadFileWithProgressMain(book.get("downloadLink"), book, context);
        }
    }

    private void showDownloadDialog(Map<String, String> book) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(R.layout.premium_download_dialog_layout);
        final AlertDialog dialog = builder.create();
        dialog.show();
        // Views are looked up only after show(), since the dialog installs its content view when
        // shown.
        ImageView downloadDialogCloseBtn = dialog.findViewById(R.id.close);
        TextView downloadTitle = dialog.findViewById(R.id.titleId);
        ImageView imageView = dialog.findViewById(R.id.imageView);
        TextView downloadLanguage = dialog.findViewById(R.id.downloadLanguage);
        TextView downloadYear = dialog.findViewById(R.id.downloadYear);
        TextView downloadFile = dialog.findViewById(R.id.file);
        ExpandableTextView downloadSynopsis = dialog.findViewById(R.id.expandableTextView);
        AppCompatButton downloadButton = dialog.findViewById(R.id.downloadButtonId);
        AppCompatButton readMoreButton = dialog.findViewById(R.id.button_toggle);

        downloadDialogCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });

        if (book.get("title") != null && !book.get("title").isEmpty()) {
            downloadTitle.setText(book.get("title"));
        }

        GlideApp.with(context)
                .load(book.get("imageUrl"))
                .into(imageView);

        if (book.get("language") != null && !book.get("language").isEmpty()) {
            downloadLanguage.setText("Language: " + book.get("language"));
        } else {
            downloadLanguage.setText("Language: " + "N/A");
        }

        if (book.get("year") != null && !book.get("year").isEmpty()) {
            downloadYear.setText("Year: " + book.get("year"));
        } else {
            downloadYear.setText("Year: " + "N/A");
        }

        if (book.get("file") != null && !book.get("file").isEmpty()) {
            downloadFile.setText("File: " + book.get("file"));
        } else {
            downloadFile.setText("File: " + "N/A");
        }

        if (book.get("synopsis") != null && !book.get("synopsis").isEmpty()) {
            downloadSynopsis.setText("Synopsis: " + book.get("synopsis"));
        } else {
            downloadSynopsis.setText("Synopsis: " + "N/A");
            // Without a synopsis there is nothing to expand, so the toggle is hidden and only the
            // N/A text remains.
            readMoreButton.setVisibility(View.GONE);
        }

        // The label is chosen from the state before toggle(): an expanded view gets the expand
        // label because the following toggle collapses it.
        readMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggle expandable text view
                readMoreButton.setText(downloadSynopsis.isExpanded() ? R.string.expand : R.string.collapse);
                downloadSynopsis.toggle();
            }
        });

        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes before downloadBook runs, whichever download path it then
                // takes.
                dialog.dismiss();
                downloadBook(book);
            }
        });

    }

    /**
     * Queues the book's downloadLink with Fetch as the title plus the chosen extension in
     * app-private storage. On acceptance it shows a toast, may show the rate dialog and logs an
     * analytics event carrying the title.
     */
    private void useFetch(Map<String, String> book, String fileType) {
        FetchConfiguration fetchConfiguration = new FetchConfiguration.Builder(context)
                .setDownloadConcurrentLimit(5)
                .build();

        // The configuration is built on every call but used only by the first; the cached instance
        // is reused afterwards.
        if (mainFetch == null) {
            mainFetch = Fetch.Impl.getInstance(fetchConfiguration);
        }
        String filePath = context.getFilesDir().toString() + "/" + book.get("title") + "." + fileType;
        // Paths whose canonical form leaves the files directory, for example from a title
        // containing "..", are refused before anything is queued.
        if (!isInsideFilesDir(filePath)) {
            Toast.makeText(context, "Error occured while adding ebook to download list", Toast.LENGTH_LONG).show();
            return;
        }
        Request request = new Request(book.get("downloadLink"), filePath);

        request.setPriority(Priority.HIGH);

        mainFetch.enqueue(request, updatedRequest -> {
            Toast.makeText(context, "Ebook added to download list", Toast.LENGTH_LONG).show();
            RateThisApp.showRateDialogIfNeeded(context);

            Bundle bundle = new Bundle();
            bundle.putString("BOOK_NAME", book.get("title"));

            // Logged only from the enqueue success callback, so rejected requests record no event.
            analytics.logEvent("POPULAR_BK_DOWNLOADED", bundle);
        }, error -> {
            Toast.makeText(context, "Error occured while adding ebook to download list", Toast.LENGTH_LONG).show();
        });
    }

    private boolean isInsideFilesDir(String filePath) {
        try {
            String base = context.getFilesDir().getCanonicalPath();
            String target = new File(filePath).getCanonicalPath();
            // The separator suffix keeps a sibling such as "files2" from matching base "files" and
            // rejects the directory itself; an IOException counts as outside.
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

}
