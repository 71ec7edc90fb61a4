/*
 * Connects the search-result row holder to its views. The constructor looks up the title, price,
 * cover, store-logo views and the clickable root layout and stores them on the holder. unbind
 * clears every one of them. Each lookup is required, so a row layout missing any of these ids
 * fails while the holder is being built.
 */
package com.eltezo.freebooks.recyclerviews;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.eltezo.freebooks.R;
import com.eltezo.freebooks.recyclerviews.SearchRecyclerAdapter.SearchRecyclerViewHolder;

public class SearchRecyclerAdapter$SearchRecyclerViewHolder_ViewBinding implements Unbinder {
  private SearchRecyclerViewHolder target;

  @UiThread
  public SearchRecyclerAdapter$SearchRecyclerViewHolder_ViewBinding(
      SearchRecyclerViewHolder target, View source) {
    this.target = target;

    // The quoted field name is used only in the error message when the id is not found or its view
    // has another type.
    target.searchTitle = Utils.findRequiredViewAsType(source, R.id.searchTitleId, "field 'searchTitle'", TextView.class);
    target.searchPrice = Utils.findRequiredViewAsType(source, R.id.searchPriceId, "field 'searchPrice'", TextView.class);
    target.searchImage = Utils.findRequiredViewAsType(source, R.id.searchImageId, "field 'searchImage'", ImageView.class);
    target.searchWebsiteLogo = Utils.findRequiredViewAsType(source, R.id.searchWebsiteLogoId, "field 'searchWebsiteLogo'", ImageView.class);
    target.rootLayout = Utils.findRequiredViewAsType(source, R.id.searchRecyclerViewRootId, "field 'rootLayout'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SearchRecyclerViewHolder target = this.target;
    // After the first call the target is null, so a second call throws rather than clearing the
    // fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.searchTitle = null;
    target.searchPrice = null;
    target.searchImage = null;
    target.searchWebsiteLogo = null;
    target.rootLayout = null;
  }
}
