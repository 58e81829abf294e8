/*
 * Binds the guide item layout R.layout.item_guide_1: an ImageView, a Lottie LottieAnimationView,
 * two number ImageViews and a TextView under a ConstraintLayout root. It is created through
 * inflate and then bind, which checks ids in order and throws, naming the first missing one.
 * Several fields are renamed from their ids: guideAnim from ivGuide1Anim, numImage1 from ivNum1,
 * numImage11 from ivNum11 and guideText from tvGuide1.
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

public final class ItemGuideBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView ivGuide1;

  /**
   * A LottieAnimationView from the Lottie library; which animation it plays is not set by this
   * class.
   */
  @NonNull
  public final LottieAnimationView guideAnim;

  @NonNull
  public final ImageView numImage1;

  @NonNull
  public final ImageView numImage11;

  @NonNull
  public final TextView guideText;

  private ItemGuideBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView ivGuide1,
      @NonNull LottieAnimationView guideAnim, @NonNull ImageView numImage1,
      @NonNull ImageView numImage11, @NonNull TextView guideText) {
    this.rootView = rootView;
    this.ivGuide1 = ivGuide1;
    this.guideAnim = guideAnim;
    this.numImage1 = numImage1;
    this.numImage11 = numImage11;
    this.guideText = guideText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemGuideBinding inflate(@NonNull LayoutInflater inflater) {
    // Produces a detached root with no parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemGuideBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The class name carries no number, but the layout it inflates is item_guide_1.
    View root = inflater.inflate(R.layout.item_guide_1, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemGuideBinding bind(@NonNull View rootView) {
    // Stops at the first missing child view and reports its id.
    int id;
    missingId: {
      id = R.id.ivGuide1;
      ImageView ivGuide1 = ViewBindings.findChildViewById(rootView, id);
      if (ivGuide1 == null) {
        break missingId;
      }

      // The ivGuide1Anim id is stored in guideAnim and must hold a LottieAnimationView.
      id = R.id.ivGuide1Anim;
      LottieAnimationView guideAnim = ViewBindings.findChildViewById(rootView, id);
      if (guideAnim == null) {
        break missingId;
      }

      id = R.id.ivNum1;
      ImageView numImage1 = ViewBindings.findChildViewById(rootView, id);
      if (numImage1 == null) {
        break missingId;
      }

      // ivNum11 is a separate id from ivNum1 and is required as well.
      id = R.id.ivNum11;
      ImageView numImage11 = ViewBindings.findChildViewById(rootView, id);
      if (numImage11 == null) {
        break missingId;
      }

      id = R.id.tvGuide1;
      TextView guideText = ViewBindings.findChildViewById(rootView, id);
      if (guideText == null) {
        break missingId;
      }

      // Reached only after all five lookups succeed; a root that is not a ConstraintLayout throws
      // ClassCastException here.
      return new ItemGuideBinding((ConstraintLayout) rootView, ivGuide1, guideAnim, numImage1,
          numImage11, guideText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
