/*
 * Binds five children of an already inflated view tree whose root is a ConstraintLayout: a loading
 * ImageView, a LinearLayout and three TextViews. There is no inflate method, so callers must
 * inflate the layout themselves and pass its root to bind. Bind checks ids in order and throws,
 * naming the first one it cannot find.
 */
package app.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evrarel.pixelworld.R;

public final class BillingDialogBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Looked up under ivLoading, an id name also used by the launch binding; lookups are confined to
   * the given root, so the two do not clash.
   */
  @NonNull
  public final ImageView loadingIcon;

  @NonNull
  public final LinearLayout billingLayout;

  @NonNull
  public final TextView buyKeyText;

  @NonNull
  public final TextView buyKeyOrigText;

  @NonNull
  public final TextView msgText;

  private BillingDialogBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView loadingIcon, @NonNull LinearLayout billingLayout,
      @NonNull TextView buyKeyText, @NonNull TextView buyKeyOrigText, @NonNull TextView msgText) {
    this.rootView = rootView;
    this.loadingIcon = loadingIcon;
    this.billingLayout = billingLayout;
    this.buyKeyText = buyKeyText;
    this.buyKeyOrigText = buyKeyOrigText;
    this.msgText = msgText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Only bind exists; rootView must be the inflated layout's root, since lookups search its
   * descendants and the root is cast to ConstraintLayout.
   */
  @NonNull
  public static BillingDialogBinding bind(@NonNull View rootView) {
    // Stops at the first missing child view and reports its id.
    int id;
    missingId: {
      id = R.id.ivLoading;
      ImageView loadingIcon = ViewBindings.findChildViewById(rootView, id);
      if (loadingIcon == null) {
        break missingId;
      }

      id = R.id.llBillingLayout;
      LinearLayout billingLayout = ViewBindings.findChildViewById(rootView, id);
      if (billingLayout == null) {
        break missingId;
      }

      // tvBuyKey and tvBuyKeyOrig are separate ids, each required; either missing stops the bind.
      id = R.id.tvBuyKey;
      TextView buyKeyText = ViewBindings.findChildViewById(rootView, id);
      if (buyKeyText == null) {
        break missingId;
      }

      id = R.id.tvBuyKeyOrig;
      TextView buyKeyOrigText = ViewBindings.findChildViewById(rootView, id);
      if (buyKeyOrigText == null) {
        break missingId;
      }

      id = R.id.tvMsg;
      TextView msgText = ViewBindings.findChildViewById(rootView, id);
      if (msgText == null) {
        break missingId;
      }

      // Reached only when all five lookups found a view, so no field is ever null.
      return new BillingDialogBinding((ConstraintLayout) rootView, loadingIcon, billingLayout,
          buyKeyText, buyKeyOrigText, msgText);
    }
    // Builds the message from the id held when the block was left, which is the first id that
    // failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
