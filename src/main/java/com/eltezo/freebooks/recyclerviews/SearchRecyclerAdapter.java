/*
 * Lists product search results, each row showing a title, a price, a cover image and a store logo.
 * Tapping a row opens the product URL. The adapter watches the view model's search results for as
 * long as the lifecycle owner is active. Each emission replaces the rows and redraws the list.
 */
package com.eltezo.freebooks.recyclerviews;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.eltezo.freebooks.R;
import com.eltezo.freebooks.model.ProductSearchResults;
import com.eltezo.freebooks.viewmodel.ListViewModel;

import java.util.ArrayList;
import java.util.List;

public class SearchRecyclerAdapter extends RecyclerView.Adapter<SearchRecyclerAdapter.SearchRecyclerViewHolder> {

    private final List<ProductSearchResults> data = new ArrayList<>();
    private final List<ProductSearchResults> dataBackup = new ArrayList<>();
    private LifecycleOwner lifecycleOwner;

    public SearchRecyclerAdapter(ListViewModel listViewModel, LifecycleOwner lifecycleOwner) {
        this.lifecycleOwner = lifecycleOwner;
        // Each emission clears the rows first. Only a non-null emission adds results and notifies
        // the list, so a null emission leaves the rows empty without a redraw.
        listViewModel.getSearchResults().observe(lifecycleOwner, searchResults -> {
            data.clear();
            if (searchResults != null) {
                data.addAll(searchResults);
                dataBackup.addAll(searchResults);
                notifyDataSetChanged();
            }
        });
    }

    @NonNull
    @Override
    public SearchRecyclerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The row inflates against the parent with attachToRoot false. The RecyclerView attaches
        // it itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.searchresults_recycler_view, parent, false);
        return new SearchRecyclerViewHolder(view, parent.getContext());
    }

    @Override
    public void onBindViewHolder(@NonNull SearchRecyclerViewHolder holder, int position) {
        holder.bind(data.get(position));
    }


    @Override
    public int getItemCount() {
        return data.size();
    }

    static class SearchRecyclerViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.searchTitleId)
        TextView searchTitle;
        @BindView(R.id.searchPriceId)
        TextView searchPrice;
        @BindView(R.id.searchImageId)
        ImageView searchImage;
        @BindView(R.id.searchWebsiteLogoId)
        ImageView searchWebsiteLogo;
        @BindView(R.id.searchRecyclerViewRootId)
        LinearLayout rootLayout;
        Context context;
        private InterstitialAd mInterstitialAd;
        private FirebaseAnalytics fragmentFirebaseAnalytics;

        SearchRecyclerViewHolder(View itemView, Context context) {
            super(itemView);
            ButterKnife.bind(this, itemView);
            this.context = context;
            fragmentFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        }

        void bind(final ProductSearchResults searchResult) {
            searchTitle.setText(searchResult.getTitle());
            // The price is shown after a rupee sign, exactly as the model returns it.
            searchPrice.setText("\u20B9 " + searchResult.getPrice());

            Glide.with(context)
                    .load(searchResult.getImgUrl())
                    .error(Glide.with(context).load(R.drawable.default_background))
                    .into(searchImage);

            rootLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent storeIntent = new Intent();
                    storeIntent.setAction(Intent.ACTION_VIEW);
                    // The whole URL is handed to whatever app handles ACTION_VIEW for it. No
                    // browser is chosen here.
                    storeIntent.setData(Uri.parse(searchResult.getUrl()));
                    context.startActivity(storeIntent);
                }
            });

            // The logo is picked by substring tests in order, and the first match wins. A URL that
            // matches none of them loads nothing into the logo view.
            if (searchResult.getUrl().contains("flipkart")) {
                Glide.with(context).load(R.drawable.flipkart_logo).into(searchWebsiteLogo);
            } else if (searchResult.getUrl().contains("amazon")) {
                Glide.with(context).load(R.drawable.amazon_logo).into(searchWebsiteLogo);
            } else if (searchResult.getUrl().contains("snapdeal")) {
                Glide.with(context).load(R.drawable.snapdeal).into(searchWebsiteLogo);
            } else if (searchResult.getUrl().contains("infibeam")) {
                Glide.with(context).load(R.drawable.infibeam).into(searchWebsiteLogo);
            } else if (searchResult.getUrl().contains("shopclues")) {
                Glide.with(context).load(R.drawable.shopclues_logo).into(searchWebsiteLogo);
            }
        }


    }
}
