/*
 * Wraps the five views of R.layout.item_guide_5, a still image with its Lottie counterpart, two
 * number images and a text, in one immutable object. Callers use inflate to build the layout, or
 * bind on a root they already inflated; either way bind checks each required view and either
 * returns a complete binding or throws.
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

public final class GuideItem5Binding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView ivGuide5;

  @NonNull
  public final LottieAnimationView ivGuide5Anim;

  @NonNull
  public final ImageView ivNum5;

  @NonNull
  public final ImageView ivNum55;

  @NonNull
  public final TextView tvGuide5;

  private GuideItem5Binding(@NonNull ConstraintLayout rootView, @NonNull ImageView ivGuide5,
      @NonNull LottieAnimationView ivGuide5Anim, @NonNull ImageView ivNum5,
      @NonNull ImageView ivNum55, @NonNull TextView tvGuide5) {
    this.rootView = rootView;
    this.ivGuide5 = ivGuide5;
    this.ivGuide5Anim = ivGuide5Anim;
    this.ivNum5 = ivNum5;
    this.ivNum55 = ivNum55;
    this.tvGuide5 = tvGuide5;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // Returns the ConstraintLayout that bind cast from its argument.
    return rootView;
  }

  @NonNull
  public static GuideItem5Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GuideItem5Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while leaving attach false gives root the parent's layout params but keeps it
    // detached, so inflate returns root itself; the manual addView then attaches it. A null parent
    // with attachToParent true fails at addView.
    View root = inflater.inflate(R.layout.item_guide_5, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GuideItem5Binding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // Lookups run in declaration order and stop at the first miss: if ivGuide5Anim and tvGuide5
    // are both absent, the exception names only ivGuide5Anim.
    missingId: {
      id = R.id.ivGuide5;
      ImageView ivGuide5 = ViewBindings.findChildViewById(rootView, id);
      if (ivGuide5 == null) {
        break missingId;
      }

      id = R.id.ivGuide5Anim;
      LottieAnimationView ivGuide5Anim = ViewBindings.findChildViewById(rootView, id);
      if (ivGuide5Anim == null) {
        break missingId;
      }

      id = R.id.ivNum5;
      ImageView ivNum5 = ViewBindings.findChildViewById(rootView, id);
      if (ivNum5 == null) {
        break missingId;
      }

      id = R.id.ivNum55;
      ImageView ivNum55 = ViewBindings.findChildViewById(rootView, id);
      if (ivNum55 == null) {
        break missingId;
      }

      id = R.id.tvGuide5;
      TextView tvGuide5 = ViewBindings.findChildViewById(rootView, id);
      if (tvGuide5 == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout; otherwise this cast throws ClassCastException even
      // though every child was found.
      return new GuideItem5Binding((ConstraintLayout) rootView, ivGuide5, ivGuide5Anim, ivNum5,
          ivNum55, tvGuide5);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
