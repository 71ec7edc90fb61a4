/*
 * Connects the premium-book row holder to its views. The constructor looks up the cover image and
 * the unlock button in the inflated row and stores them on the holder. unbind clears both again
 * and may run only once per binding.
 */
package com.eltezo.freebooks.recyclerviews;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.AppCompatButton;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.eltezo.freebooks.R;
import com.eltezo.freebooks.recyclerviews.PremiumBooksRecyclerAdapeter.PremiumBooksRecyclerViewHolder;

public class PremiumBooksRecyclerAdapeter$PremiumBooksRecyclerViewHolder_ViewBinding implements Unbinder {
  private PremiumBooksRecyclerViewHolder target;

  @UiThread
  public PremiumBooksRecyclerAdapeter$PremiumBooksRecyclerViewHolder_ViewBinding(
      PremiumBooksRecyclerViewHolder target, View source) {
    this.target = target;

    target.premiumBookImage = Utils.findRequiredViewAsType(source, R.id.premiumBookImage, "field 'premiumBookImage'", ImageView.class);
    target.unlockButton = Utils.findRequiredViewAsType(source, R.id.unlockBtn, "field 'unlockButton'", AppCompatButton.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PremiumBooksRecyclerViewHolder target = this.target;
    // Because target is set to null on the first call, a second unbind throws instead of quietly
    // clearing fields a second time.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.premiumBookImage = null;
    target.unlockButton = null;
  }
}
