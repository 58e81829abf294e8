/*
 * Binds a list item layout with a ConstraintLayout root: a FrameLayout, an ImageView and three
 * TextViews. There is no inflate method, so callers inflate the layout and pass its root to bind.
 * The root is exposed twice, privately through getRoot() and publicly as clickRoot, both the same
 * object.
 */
package app.binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evrarel.pixelworld.R;

public final class PropItemBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Same instance as rootView; the root is taken by casting because id lookups search only its
   * descendants.
   */
  @NonNull
  public final ConstraintLayout clickRoot;

  @NonNull
  public final FrameLayout clickFrame;

  @NonNull
  public final ImageView propIcon;

  @NonNull
  public final TextView clickText;

  @NonNull
  public final TextView numberLabel;

  @NonNull
  public final TextView offLabel;

  private PropItemBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout clickRoot, @NonNull FrameLayout clickFrame,
      @NonNull ImageView propIcon, @NonNull TextView clickText,
      @NonNull TextView numberLabel, @NonNull TextView offLabel) {
    this.rootView = rootView;
    this.clickRoot = clickRoot;
    this.clickFrame = clickFrame;
    this.propIcon = propIcon;
    this.clickText = clickText;
    this.numberLabel = numberLabel;
    this.offLabel = offLabel;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * rootView must be a ConstraintLayout and must contain all five ids; bind fails on the first
   * problem it meets.
   */
  @NonNull
  public static PropItemBinding bind(@NonNull View rootView) {
    // Stops at the first missing child view and reports its id.
    int id;
    missingId: {
      // This cast runs before any lookup, so a wrong root type fails with ClassCastException, not
      // with the missing-view exception, and id is still unassigned at that point.
      ConstraintLayout clickRoot = (ConstraintLayout) rootView;

      id = R.id.flClick;
      FrameLayout clickFrame = ViewBindings.findChildViewById(rootView, id);
      if (clickFrame == null) {
        break missingId;
      }

      id = R.id.ivProp;
      ImageView propIcon = ViewBindings.findChildViewById(rootView, id);
      if (propIcon == null) {
        break missingId;
      }

      id = R.id.tvClick;
      TextView clickText = ViewBindings.findChildViewById(rootView, id);
      if (clickText == null) {
        break missingId;
      }

      // Uses tvNumber, an id name also used by the launch binding; lookups are limited to this
      // root, so there is no conflict.
      id = R.id.tvNumber;
      TextView numberLabel = ViewBindings.findChildViewById(rootView, id);
      if (numberLabel == null) {
        break missingId;
      }

      // tvOff is the last check, so it is reported only when the four earlier lookups succeeded.
      id = R.id.tvOff;
      TextView offLabel = ViewBindings.findChildViewById(rootView, id);
      if (offLabel == null) {
        break missingId;
      }

      // The root is cast again for the private field; it is the same object as clickRoot.
      return new PropItemBinding((ConstraintLayout) rootView, clickRoot, clickFrame, propIcon,
          clickText, numberLabel, offLabel);
    }
    // Holds the first id that failed, which becomes part of the thrown message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
