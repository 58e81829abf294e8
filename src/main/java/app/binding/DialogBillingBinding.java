/*
 * Binds a ConstraintLayout-rooted dialog holding a close button, a content frame, two title
 * images, an AutofitTextView title, a divider and a background view. inflate builds the view
 * detached, optionally adds it to the parent, and hands it to bind. bind resolves seven ids in a
 * fixed order and stops at the first one that is absent. contentLayout is not a child but the root
 * itself, so it and getRoot return the same object.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evrarel.pixelworld.ui.widget.AutofitTextView;
import com.evrarel.pixelworld.R;

public final class DialogBillingBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton closeButton;

  /**
   * Same object as rootView, so changing its constraints or children changes the root, not a
   * nested container.
   */
  @NonNull
  public final ConstraintLayout contentLayout;

  @NonNull
  public final FrameLayout contentFrame;

  @NonNull
  public final ImageView titleImage;

  @NonNull
  public final ImageView titleBgImage;

  @NonNull
  public final View dividerLine;

  @NonNull
  public final AutofitTextView titleText;

  @NonNull
  public final View backgroundView;

  private DialogBillingBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton closeButton, @NonNull ConstraintLayout contentLayout,
      @NonNull FrameLayout contentFrame, @NonNull ImageView titleImage,
      @NonNull ImageView titleBgImage, @NonNull View dividerLine, @NonNull AutofitTextView titleText,
      @NonNull View backgroundView) {
    this.rootView = rootView;
    this.closeButton = closeButton;
    this.contentLayout = contentLayout;
    this.contentFrame = contentFrame;
    this.titleImage = titleImage;
    this.titleBgImage = titleBgImage;
    this.dividerLine = dividerLine;
    this.titleText = titleText;
    this.backgroundView = backgroundView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogBillingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches here, so the addView below is the only attach step; parent still
    // supplies layout parameters and must be non-null when attachToParent is true.
    View root = inflater.inflate(com.evrarel.pixelworld.R.layout.dialog_billing, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogBillingBinding bind(@NonNull View rootView) {
    // Looks up each required child; the id of the first missing one is reported.
    int id;
    missingId: {
      id = R.id.btnClose;
      ImageButton closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      // This cast runs before the remaining lookups, so a root of another type throws
      // ClassCastException even when every later id is present.
      ConstraintLayout contentLayout = (ConstraintLayout) rootView;

      id = com.evrarel.pixelworld.R.id.flContent;
      FrameLayout contentFrame = ViewBindings.findChildViewById(rootView, id);
      if (contentFrame == null) {
        break missingId;
      }

      id = com.evrarel.pixelworld.R.id.ivTitle;
      ImageView titleImage = ViewBindings.findChildViewById(rootView, id);
      if (titleImage == null) {
        break missingId;
      }

      id = com.evrarel.pixelworld.R.id.ivTitleBg;
      ImageView titleBgImage = ViewBindings.findChildViewById(rootView, id);
      if (titleBgImage == null) {
        break missingId;
      }

      id = com.evrarel.pixelworld.R.id.line;
      // Declared as a plain View, so any widget type carrying the line id passes the lookup; the
      // same holds for viewBg below.
      View dividerLine = ViewBindings.findChildViewById(rootView, id);
      if (dividerLine == null) {
        break missingId;
      }

      id = com.evrarel.pixelworld.R.id.tvTitle;
      // The generic lookup is cast to AutofitTextView at this assignment, so a view with this id
      // of another type fails with ClassCastException instead of the missing-id message.
      AutofitTextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = com.evrarel.pixelworld.R.id.viewBg;
      View backgroundView = ViewBindings.findChildViewById(rootView, id);
      if (backgroundView == null) {
        break missingId;
      }

      return new DialogBillingBinding((ConstraintLayout) rootView, closeButton, contentLayout,
          contentFrame, titleImage, titleBgImage, dividerLine, titleText, backgroundView);
    }
    // Reached only through a break, with id still holding the last id tried: if ivTitle is absent,
    // the message names ivTitle and ivTitleBg, line, tvTitle and viewBg are never checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
