/*
 * Binds the item_guide_3 layout and exposes its animation view, two number images and text view as
 * final fields. inflate creates the view tree and hands the root to bind. bind resolves the
 * children one by one and fails fast with a NullPointerException at the first id it cannot find.
 * The holder does not change after construction.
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

public final class GuideItem3Binding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LottieAnimationView ivGuide3;

  @NonNull
  public final ImageView ivNum3;

  @NonNull
  public final ImageView ivNum33;

  @NonNull
  public final TextView tvGuide3;

  /**
   * Arguments come only from bind after each was checked for null, which is why every field can be
   * marked NonNull.
   */
  private GuideItem3Binding(@NonNull ConstraintLayout rootView,
      @NonNull LottieAnimationView ivGuide3, @NonNull ImageView ivNum3,
      @NonNull ImageView ivNum33, @NonNull TextView tvGuide3) {
    this.rootView = rootView;
    this.ivGuide3 = ivGuide3;
    this.ivNum3 = ivNum3;
    this.ivNum33 = ivNum33;
    this.tvGuide3 = tvGuide3;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the root's layout attributes produce no layout params until it is added to a
   * container.
   */
  @NonNull
  public static GuideItem3Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GuideItem3Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_guide_3, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GuideItem3Binding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.ivGuide3;
      // findChildViewById is generic, so this declaration fixes the target type; a view of another
      // class under this id throws ClassCastException rather than counting as absent.
      LottieAnimationView ivGuide3 = ViewBindings.findChildViewById(rootView, id);
      if (ivGuide3 == null) {
        break missingId;
      }

      id = R.id.ivNum3;
      ImageView ivNum3 = ViewBindings.findChildViewById(rootView, id);
      if (ivNum3 == null) {
        break missingId;
      }

      id = R.id.ivNum33;
      ImageView ivNum33 = ViewBindings.findChildViewById(rootView, id);
      if (ivNum33 == null) {
        break missingId;
      }

      id = R.id.tvGuide3;
      TextView tvGuide3 = ViewBindings.findChildViewById(rootView, id);
      if (tvGuide3 == null) {
        break missingId;
      }

      return new GuideItem3Binding((ConstraintLayout) rootView, ivGuide3, ivNum3, ivNum33, tvGuide3);
    }
    // getResourceName turns the failing integer id into a readable name such as
    // package:id/ivNum33, which is appended to the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
