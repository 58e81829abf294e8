/*
 * Binds the activity_login layout and gives callers its two button containers and loading image
 * through final fields. inflate builds the tree, and bind resolves btnGoogle, btnTourist and
 * ivLoading in that order. The holder is built only when all three are found.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evrarel.pixelworld.R;

public final class LoginBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout btnGoogle;

  @NonNull
  public final LinearLayout btnTourist;

  @NonNull
  public final ImageView ivLoading;

  /**
   * Reachable only through bind, so every field refers to a view that was already found in the
   * tree.
   */
  private LoginBinding(@NonNull ConstraintLayout rootView, @NonNull LinearLayout btnGoogle,
      @NonNull LinearLayout btnTourist, @NonNull ImageView ivLoading) {
    this.rootView = rootView;
    this.btnGoogle = btnGoogle;
    this.btnTourist = btnTourist;
    this.ivLoading = ivLoading;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LoginBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The root is inflated detached and then added by hand, so bind receives the layout root
    // rather than the parent that would otherwise be returned.
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LoginBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.btnGoogle;
      LinearLayout btnGoogle = ViewBindings.findChildViewById(rootView, id);
      if (btnGoogle == null) {
        break missingId;
      }

      id = R.id.btnTourist;
      LinearLayout btnTourist = ViewBindings.findChildViewById(rootView, id);
      if (btnTourist == null) {
        break missingId;
      }

      id = R.id.ivLoading;
      ImageView ivLoading = ViewBindings.findChildViewById(rootView, id);
      if (ivLoading == null) {
        break missingId;
      }

      // The root is cast rather than looked up; a layout whose top element is not a
      // ConstraintLayout fails here with ClassCastException.
      return new LoginBinding((ConstraintLayout) rootView, btnGoogle, btnTourist, ivLoading);
    }
    // Reached only through a break, when id holds the first absent child; with btnGoogle present
    // and btnTourist absent, the exception names btnTourist.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
