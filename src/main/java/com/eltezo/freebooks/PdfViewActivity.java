/*
 * Opens a local PDF file in the PDFView viewer, applying the swipe direction, page fling and night
 * mode saved in the app's shared preferences. The "fileUri" extra is parsed as a URI and only its
 * path is used to build the File. The file name becomes the screen title.
 */
package com.eltezo.freebooks;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.github.barteksc.pdfviewer.PDFView;

import java.io.File;

/**
 * Shows the PDF named by the "fileUri" extra with the three settings of the PDF settings dialog.
 */
public class PdfViewActivity extends AppCompatActivity {

    PDFView pdfView;
    TextView pdfErrorTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_view);
        pdfView = findViewById(R.id.pdfView);
        pdfErrorTv = findViewById(R.id.pdfErrorTv);
        // Keys that are missing fall back to vertical swiping, fling on and night mode off.
        SharedPreferences sharedPreferences = getSharedPreferences("com.eltezo.freebooks", MODE_PRIVATE);
        File file = new File(Uri.parse(getIntent().getStringExtra("fileUri")).getPath());
        getSupportActionBar().setTitle(file.getName());
        pdfView.fromFile(file)
                .swipeHorizontal(sharedPreferences.getBoolean("swipeHorizontal", false))
                .pageFling(sharedPreferences.getBoolean("pageFling", true))
                .nightMode(sharedPreferences.getBoolean("nightMode", false))
                .onError(t -> {
                    // A load failure leaves the screen open and reveals the error text with the
                    // library's message.
                    pdfErrorTv.setText("Could not open this book: " + t.getMessage());
                    pdfErrorTv.setVisibility(View.VISIBLE);
                })
                .load();
    }

    @Override
    public void onBackPressed() {
        // Finishes before the transition is overridden, so the slide-out animation applies to this
        // close.
        finish();
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
    }
}
