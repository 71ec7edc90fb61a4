package com.eltezo.freebooks;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Questions and answers about the app's own features.
 */
public class FaqActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);
        // Relies on the theme providing an action bar; without one getSupportActionBar() returns
        // null.
        getSupportActionBar().setTitle("FAQ");
    }
}
