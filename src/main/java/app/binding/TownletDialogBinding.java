/*
 * Wraps the townlet_dialog layout's root. The layout exposes no child ids, so the binding holds
 * only that root and bind does no lookups.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.evrarel.pixelworld.R;

/**
 * Binding for townlet_dialog, the panel included as dialogMoreTownlet by activity_townlet_bigimg.
 * Its root is a RelativeLayout with no child views of its own.
 */
public final class TownletDialogBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  private TownletDialogBinding(@NonNull RelativeLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TownletDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent and false, so the root is created unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TownletDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is always inflated unattached and added afterwards; attaching requires a non-null
    // parent.
    View root = inflater.inflate(R.layout.townlet_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TownletDialogBinding bind(@NonNull View rootView) {
    // Turns a null root into a NullPointerException named rootView before the cast is reached.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }
    // A root that is not a RelativeLayout throws ClassCastException here.
    return new TownletDialogBinding((RelativeLayout) rootView);
  }
}
