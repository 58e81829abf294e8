/*
 * Gives typed access to the reward layout: a close image and, for each of four tools, a row layout
 * and the text inside it. inflate creates the layout and bind looks up all nine children by id,
 * returning the binding only if every one exists. The first absent id ends the lookup and is
 * reported in a NullPointerException. Fields are final, so the binding keeps pointing at the tree
 * it was built from.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evrarel.pixelworld.R;

/**
 * Binds the reward layout: a FrameLayout root with the close image and one row (layout and amount
 * text) per tool, all required.
 */
public final class RewardBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView btnClose;

  /**
   * Each tool has a pair, a layout row here and a text further down, with matching suffixes:
   * Brush, Bucket, MagicBrush, Wand.
   */
  @NonNull
  public final LinearLayout layoutBrush;

  @NonNull
  public final LinearLayout layoutBucket;

  @NonNull
  public final LinearLayout layoutMagicBrush;

  @NonNull
  public final LinearLayout layoutWand;

  @NonNull
  public final TextView tvBrush;

  @NonNull
  public final TextView tvBucket;

  @NonNull
  public final TextView tvMagicBrush;

  @NonNull
  public final TextView tvWand;

  /**
   * Only bind calls this, with all nine views found, so none of these fields is null.
   */
  private RewardBinding(@NonNull FrameLayout rootView, @NonNull ImageView btnClose,
      @NonNull LinearLayout layoutBrush, @NonNull LinearLayout layoutBucket,
      @NonNull LinearLayout layoutMagicBrush, @NonNull LinearLayout layoutWand,
      @NonNull TextView tvBrush, @NonNull TextView tvBucket, @NonNull TextView tvMagicBrush,
      @NonNull TextView tvWand) {
    this.rootView = rootView;
    this.btnClose = btnClose;
    this.layoutBrush = layoutBrush;
    this.layoutBucket = layoutBucket;
    this.layoutMagicBrush = layoutMagicBrush;
    this.layoutWand = layoutWand;
    this.tvBrush = tvBrush;
    this.tvBucket = tvBucket;
    this.tvMagicBrush = tvMagicBrush;
    this.tvWand = tvWand;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RewardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so the inflated view itself reaches bind; attaching needs a parent.
    View root = inflater.inflate(R.layout.reward, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RewardBinding bind(@NonNull View rootView) {
    // Stops at the first missing child view and reports its id.
    int id;
    // Lookups run the close image first, then the four row layouts, then the four texts, each
    // group in the order Brush, Bucket, MagicBrush, Wand.
    missingId: {
      id = R.id.btnClose;
      ImageView btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.layoutBrush;
      LinearLayout layoutBrush = ViewBindings.findChildViewById(rootView, id);
      if (layoutBrush == null) {
        break missingId;
      }

      id = R.id.layoutBucket;
      LinearLayout layoutBucket = ViewBindings.findChildViewById(rootView, id);
      if (layoutBucket == null) {
        break missingId;
      }

      id = R.id.layoutMagicBrush;
      LinearLayout layoutMagicBrush = ViewBindings.findChildViewById(rootView, id);
      if (layoutMagicBrush == null) {
        break missingId;
      }

      id = R.id.layoutWand;
      LinearLayout layoutWand = ViewBindings.findChildViewById(rootView, id);
      if (layoutWand == null) {
        break missingId;
      }

      id = R.id.tvBrush;
      TextView tvBrush = ViewBindings.findChildViewById(rootView, id);
      if (tvBrush == null) {
        break missingId;
      }

      id = R.id.tvBucket;
      TextView tvBucket = ViewBindings.findChildViewById(rootView, id);
      if (tvBucket == null) {
        break missingId;
      }

      id = R.id.tvMagicBrush;
      TextView tvMagicBrush = ViewBindings.findChildViewById(rootView, id);
      if (tvMagicBrush == null) {
        break missingId;
      }

      id = R.id.tvWand;
      TextView tvWand = ViewBindings.findChildViewById(rootView, id);
      if (tvWand == null) {
        break missingId;
      }

      // The root must be a FrameLayout; another type throws ClassCastException.
      return new RewardBinding((FrameLayout) rootView, btnClose, layoutBrush, layoutBucket,
          layoutMagicBrush, layoutWand, tvBrush, tvBucket, tvMagicBrush, tvWand);
    }
    // id holds the last lookup tried. With every layout present but tvBucket absent, tvBrush was
    // found, tvBucket is named, and tvMagicBrush and tvWand are never searched.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
