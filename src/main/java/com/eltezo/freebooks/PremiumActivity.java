/*
 * Loads one Firestore document, reads its "premiumBooks" field as a list of string maps, and hands
 * that list to the premium adapter. A progress bar shows until the read ends. A failed read
 * reveals the error text, while a missing document leaves the screen empty with no message. The
 * activity keeps the list so refreshRecyclerView can rebuild the adapter after a book is unlocked.
 */
package com.eltezo.freebooks;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.eltezo.freebooks.recyclerviews.PremiumBooksRecyclerAdapeter;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Premium books from the Firestore document /premiumBooks/premiumBooks; each is unlocked by a
 * rewarded ad.
 */
public class PremiumActivity extends AppCompatActivity {

    RecyclerView recyclerView;
    /**
     * Starts empty so refreshRecyclerView has a list even before the document arrives. The fetched
     * list replaces it wholesale.
     */
    List<Map<String, String>> premiumBooks = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_premium);
        getSupportActionBar().setTitle("Premium books");
        recyclerView = findViewById(R.id.premiumRecyclerViewId);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        ProgressBar loading = findViewById(R.id.premiumLoadingProgressBar);
        TextView errorTv = findViewById(R.id.premiumErrorTv);
        FirebaseFirestore.getInstance().document("/premiumBooks/premiumBooks").get()
                .addOnSuccessListener(documentSnapshot -> {
                    loading.setVisibility(View.GONE);
                    // A document that does not exist still counts as a successful read, so this
                    // branch sets no adapter and shows no error.
                    if (documentSnapshot.exists()) {
                        premiumBooks = (List<Map<String, String>>) documentSnapshot.get("premiumBooks");
                        recyclerView.setAdapter(new PremiumBooksRecyclerAdapeter(premiumBooks, this));
                    }
                })
                .addOnFailureListener(e -> {
                    loading.setVisibility(View.GONE);
                    errorTv.setVisibility(View.VISIBLE);
                });
    }

    /**
     * The adapter reads the unlocked titles once, so a new one is made to show the row unlocked.
     */
    public void refreshRecyclerView(int position) {
        recyclerView.setAdapter(new PremiumBooksRecyclerAdapeter(premiumBooks, this));
        // A fresh adapter resets the scroll position, so the list jumps back to the unlocked row
        // to keep it in view.
        recyclerView.scrollToPosition(position);
    }
}
