/*
 * Opens the epub named by the "folioUri" extra in FolioReader. Pages scroll horizontally and
 * text-to-speech is offered, unlike the vertical setup in Downloads. Back closes the screen with
 * the slide animation.
 */
package com.eltezo.freebooks;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.folioreader.Config;
import com.folioreader.FolioReader;

public class FolioReaderActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // getStringExtra gives null if the intent has no "folioUri" extra.
        String folioUri = intent.getStringExtra("folioUri");
        Config config = new Config()
                .setAllowedDirection(Config.AllowedDirection.VERTICAL_AND_HORIZONTAL)
                .setDirection(Config.Direction.HORIZONTAL).setShowTts(true);
        FolioReader.get()
                .setConfig(config, true)
                .openBook(folioUri);

    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
    }
}
