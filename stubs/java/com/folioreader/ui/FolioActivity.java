// Stand-in (not the FolioReader library's code): a plain EPUB reader. It opens the book, shows its
// title and the position it starts at (the chapter of a ReadLocator restored for this book, or the
// first chapter), and reports that position to the ReadLocatorListener when the reader is left.
package com.folioreader.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.folioreader.FolioReader;
import com.folioreader.model.locators.ReadLocator;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FolioActivity extends Activity {
    public static final String EXTRA_BOOK_PATH = "com.folioreader.extra.BOOK_PATH";

    TextView titleView;
    TextView positionView;
    String path;
    String title;
    String href;

    /**
     * This stub shows only the book's title and a chapter name, unlike FolioReader's activity,
     * which renders the book's pages for reading.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(32, 32, 32, 32);
        titleView = new TextView(this);
        titleView.setTextSize(22);
        positionView = new TextView(this);
        layout.addView(titleView);
        layout.addView(positionView);
        setContentView(layout);
        path = getIntent().getStringExtra(EXTRA_BOOK_PATH);
        try (ZipFile epub = new ZipFile(path)) {
            String opfPath = find(read(epub, "META-INF/container.xml"), "full-path=\"([^\"]+)\"");
            String opf = read(epub, opfPath);
            title = find(opf, "<dc:title[^>]*>([^<]*)</dc:title>");
            href = find(opf, "<item [^>]*href=\"([^\"]+\\.x?html)\"");
        } catch (IOException | RuntimeException e) {
            title = "This book cannot be opened";
        }
        ReadLocator restored = FolioReader.get().readLocator;
        if (restored != null && path.equals(restored.bookId) && restored.href != null) {
            href = restored.href;
        }
        titleView.setText(title);
        positionView.setText("Reading " + href);
    }

    @Override
    protected void onPause() {
        super.onPause();
        FolioReader reader = FolioReader.get();
        if (reader.readLocatorListener != null && href != null) {
            reader.readLocatorListener.saveReadLocator(new ReadLocator(path, href, System.currentTimeMillis()));
        }
    }

    private static String read(ZipFile zip, String name) throws IOException {
        ZipEntry entry = zip.getEntry(name);
        try (InputStream in = zip.getInputStream(entry)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String find(String text, String regex) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        return matcher.find() ? matcher.group(1) : null;
    }
}
