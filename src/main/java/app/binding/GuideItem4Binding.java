/*
 * Gives typed access to the four views of R.layout.item_guide_4, a Lottie animation, two images
 * and a text, under a ConstraintLayout root. Both inflate overloads end in bind, and a binding is
 * only built once every listed view is found, so its public fields are never null.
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

public final class GuideItem4Binding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LottieAnimationView ivGuide4;

  @NonNull
  public final ImageView ivNum4;

  @NonNull
  public final ImageView ivNum44;

  @NonNull
  public final TextView tvGuide4;

  private GuideItem4Binding(@NonNull ConstraintLayout rootView,
      @NonNull LottieAnimationView ivGuide4, @NonNull ImageView ivNum4, @NonNull ImageView ivNum44,
      @NonNull TextView tvGuide4) {
    this.rootView = rootView;
    this.ivGuide4 = ivGuide4;
    this.ivNum4 = ivNum4;
    this.ivNum44 = ivNum44;
    this.tvGuide4 = tvGuide4;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GuideItem4Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GuideItem4Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with parent only for layout params and attaches by hand afterwards, so root stays
    // the returned view; attaching during inflation would return parent instead. attachToParent
    // true needs a non-null parent.
    View root = inflater.inflate(R.layout.item_guide_4, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GuideItem4Binding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // id always holds the id being tried, so with ivGuide4 found and ivNum4 absent the block is
    // left with R.id.ivNum4 and no later view is looked up.
    missingId: {
      id = R.id.ivGuide4;
      LottieAnimationView ivGuide4 = ViewBindings.findChildViewById(rootView, id);
      if (ivGuide4 == null) {
        break missingId;
      }

      id = R.id.ivNum4;
      ImageView ivNum4 = ViewBindings.findChildViewById(rootView, id);
      if (ivNum4 == null) {
        break missingId;
      }

      id = R.id.ivNum44;
      ImageView ivNum44 = ViewBindings.findChildViewById(rootView, id);
      if (ivNum44 == null) {
        break missingId;
      }

      id = R.id.tvGuide4;
      TextView tvGuide4 = ViewBindings.findChildViewById(rootView, id);
      if (tvGuide4 == null) {
        break missingId;
      }

      return new GuideItem4Binding((ConstraintLayout) rootView, ivGuide4, ivNum4, ivNum44,
          tvGuide4);
    }
    // Turns the numeric id into its resource name so the exception message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
