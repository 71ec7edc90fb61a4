/*
 * Builds a two-page ViewPager for one search: a library fragment and a buy fragment, both given
 * the same "query" argument, with tabs bound to the pager and the query as the title. The options
 * menu navigates up, opens the downloads screen, or narrows the library page by format. The
 * library fragment is kept so the format filters can reach it, and the downloads menu item is kept
 * so animateMenuIcon can pulse it.
 */
package com.eltezo.freebooks;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Results for the "query" extra in two tabs: the free library and paperbacks to buy.
 */
public class SearchResults extends AppCompatActivity {

    /**
     * Held after creation because the filter menu items call updateList on this instance.
     */
    LibraryFragmentNew libraryFragment;
    /**
     * Null until the options menu is inflated, which is why animateMenuIcon checks it first.
     */
    MenuItem downloadsMenuItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_results);
        String query = getIntent().getStringExtra("query");
        Bundle args = new Bundle();
        args.putString("query", query);
        libraryFragment = new LibraryFragmentNew();
        libraryFragment.setArguments(args);
        BuyFragment buyFragment = new BuyFragment();
        buyFragment.setArguments(args);
        List<Fragment> fragments = new ArrayList<>();
        // The order added here is the tab order: library first, buy second.
        fragments.add(libraryFragment);
        fragments.add(buyFragment);
        ViewPager viewPager = findViewById(R.id.searchResultsViewPager);
        viewPager.setAdapter(new MyFragmentPagerAdapter(getSupportFragmentManager(), fragments));
        TabLayout tabLayout = findViewById(R.id.searchResultsTabs);
        tabLayout.setupWithViewPager(viewPager);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(query);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_results_menu, menu);
        downloadsMenuItem = menu.findItem(R.id.action_downloads);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow closes this screen the same way back does, with the same slide-out
        // animation.
        if (id == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
        } else if (id == R.id.action_downloads) {
            startActivity(new Intent(this, Downloads.class));
            overridePendingTransition(R.anim.enter, R.anim.exit);
        } else if (id == R.id.filter_all) {
            // The filter items pass "all", "pdf" or "epub" to the library page only; the buy page
            // is left unfiltered.
            libraryFragment.updateList("all");
        } else if (id == R.id.filter_pdf) {
            libraryFragment.updateList("pdf");
        } else if (id == R.id.filter_epub) {
            libraryFragment.updateList("epub");
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Pulses the downloads icon to show where a queued book went.
     */
    public void animateMenuIcon() {
        if (downloadsMenuItem != null) {
            // Alpha runs 255 to 60 and back to 255 over 600 ms, which is one fade-out and fade-in
            // of the icon.
            ObjectAnimator.ofInt(downloadsMenuItem.getIcon(), "alpha", 255, 60, 255)
                    .setDuration(600)
                    .start();
        }
    }
}
