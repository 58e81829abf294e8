/*
 * Binds a ConstraintLayout-rooted layout with two paired slots, buy and free, plus a loading image
 * and a box image. Each slot is a frame and an included item wrapped in its own PropItemBinding.
 * inflate creates the view detached, attaches it when asked, and calls bind. bind checks six ids
 * in order, builds each nested binding right after its root view is found, and stops at the first
 * absent id.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evrarel.pixelworld.R;

public final class DialogBillingPropsBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FrameLayout buyRootFrame;

  /**
   * Bound from the view with id flRootBuy1, which is a separate view from buyRootFrame
   * (flRootBuy).
   */
  @NonNull
  public final PropItemBinding buyItem;

  @NonNull
  public final FrameLayout freeRootFrame;

  /**
   * Bound from flRootFree1, a separate view from freeRootFrame (flRootFree).
   */
  @NonNull
  public final PropItemBinding freeItem;

  @NonNull
  public final ImageView loadingImage;

  @NonNull
  public final ImageView boxImage;

  private DialogBillingPropsBinding(@NonNull ConstraintLayout rootView,
      @NonNull FrameLayout buyRootFrame, @NonNull PropItemBinding buyItem,
      @NonNull FrameLayout freeRootFrame, @NonNull PropItemBinding freeItem,
      @NonNull ImageView loadingImage, @NonNull ImageView boxImage) {
    this.rootView = rootView;
    this.buyRootFrame = buyRootFrame;
    this.buyItem = buyItem;
    this.freeRootFrame = freeRootFrame;
    this.freeItem = freeItem;
    this.loadingImage = loadingImage;
    this.boxImage = boxImage;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogBillingPropsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_billing_props, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogBillingPropsBinding bind(@NonNull View rootView) {
    // Looks up each required child; the id of the first missing one is reported.
    int id;
    missingId: {
      id = R.id.flRootBuy;
      FrameLayout buyRootFrame = ViewBindings.findChildViewById(rootView, id);
      if (buyRootFrame == null) {
        break missingId;
      }

      id = R.id.flRootBuy1;
      View flRootBuy1 = ViewBindings.findChildViewById(rootView, id);
      if (flRootBuy1 == null) {
        break missingId;
      }
      // The nested lookups happen here, before flRootFree is checked, so if both the nested layout
      // and flRootFree are broken, the nested binding's failure surfaces first.
      PropItemBinding buyItem = PropItemBinding.bind(flRootBuy1);

      id = R.id.flRootFree;
      FrameLayout freeRootFrame = ViewBindings.findChildViewById(rootView, id);
      if (freeRootFrame == null) {
        break missingId;
      }

      id = R.id.flRootFree1;
      View flRootFree1 = ViewBindings.findChildViewById(rootView, id);
      if (flRootFree1 == null) {
        break missingId;
      }
      // Both items are bound independently by the same nested binding type, so each holds its own
      // set of views.
      PropItemBinding freeItem = PropItemBinding.bind(flRootFree1);

      id = R.id.ivLoading;
      ImageView loadingImage = ViewBindings.findChildViewById(rootView, id);
      if (loadingImage == null) {
        break missingId;
      }

      id = R.id.ivbox;
      ImageView boxImage = ViewBindings.findChildViewById(rootView, id);
      if (boxImage == null) {
        break missingId;
      }

      return new DialogBillingPropsBinding((ConstraintLayout) rootView, buyRootFrame, buyItem,
          freeRootFrame, freeItem, loadingImage, boxImage);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Example: if flRootBuy1 is present but ivLoading is absent, both nested bindings have already
    // been built and are discarded, and the message names ivLoading.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
