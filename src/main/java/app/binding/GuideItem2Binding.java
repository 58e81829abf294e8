/*
 * Holds the views of the item_guide_2 layout in typed final fields, so callers need not look them
 * up again. Both inflate overloads build the view tree and pass its root to bind. bind resolves
 * each child by id in a fixed order and builds the holder only if every lookup succeeds. The first
 * child it cannot find ends binding with a NullPointerException naming that id.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.airbnb.lottie.LottieAnimationView;
import com.evrarel.pixelworld.R;

public final class GuideItem2Binding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView ivGuide2;

  @NonNull
  public final LottieAnimationView ivGuide2Anim;

  @NonNull
  public final ImageView ivNum2;

  @NonNull
  public final ImageView ivNum22;

  @NonNull
  public final TextView tvGuide2;

  /**
   * Private, so instances come only from bind, which has already checked every argument for null.
   */
  private GuideItem2Binding(@NonNull ConstraintLayout rootView, @NonNull ImageView ivGuide2,
      @NonNull LottieAnimationView ivGuide2Anim, @NonNull ImageView ivNum2,
      @NonNull ImageView ivNum22, @NonNull TextView tvGuide2) {
    this.rootView = rootView;
    this.ivGuide2 = ivGuide2;
    this.ivGuide2Anim = ivGuide2Anim;
    this.ivNum2 = ivNum2;
    this.ivNum22 = ivNum22;
    this.tvGuide2 = tvGuide2;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GuideItem2Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GuideItem2Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false, so the layout's own root comes back instead of parent, and
    // that root is what bind expects; parent only supplies layout params. If attachToParent is
    // true, parent must be non-null or addView throws.
    View root = inflater.inflate(R.layout.item_guide_2, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GuideItem2Binding bind(@NonNull View rootView) {
    int id;
    // Each id is stored before its lookup, so after a break it still names the child that failed;
    // if ivNum2 is absent, the message ends with the resource name of ivNum2.
    missingId: {
      id = R.id.ivGuide2;
      ImageView ivGuide2 = ViewBindings.findChildViewById(rootView, id);
      if (ivGuide2 == null) {
        break missingId;
      }

      id = R.id.ivGuide2Anim;
      LottieAnimationView ivGuide2Anim = ViewBindings.findChildViewById(rootView, id);
      if (ivGuide2Anim == null) {
        break missingId;
      }

      id = R.id.ivNum2;
      ImageView ivNum2 = ViewBindings.findChildViewById(rootView, id);
      if (ivNum2 == null) {
        break missingId;
      }

      id = R.id.ivNum22;
      ImageView ivNum22 = ViewBindings.findChildViewById(rootView, id);
      if (ivNum22 == null) {
        break missingId;
      }

      id = R.id.tvGuide2;
      TextView tvGuide2 = ViewBindings.findChildViewById(rootView, id);
      if (tvGuide2 == null) {
        break missingId;
      }

      return new GuideItem2Binding((ConstraintLayout) rootView, ivGuide2, ivGuide2Anim, ivNum2,
          ivNum22, tvGuide2);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
