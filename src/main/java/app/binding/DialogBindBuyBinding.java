/*
 * Binds the dialog_bind_buy layout, which adds a title text and a plain background view to the
 * btnGoogle, ivCloseDialog and tvDesc set of dialog_bind. inflate creates the view detached,
 * attaches it on request and hands it to bind. bind checks five ids in declaration order and
 * throws for the first one that is absent. Field names differ from the ids: closeImage is
 * ivCloseDialog and textBackgroundView is viewTextBg.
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

public final class DialogBindBuyBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout googleButton;

  @NonNull
  public final ImageView closeImage;

  @NonNull
  public final TextView descText;

  @NonNull
  public final TextView titleText;

  /**
   * Typed as View, so any widget with id viewTextBg passes the lookup.
   */
  @NonNull
  public final View textBackgroundView;

  private DialogBindBuyBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout googleButton, @NonNull ImageView closeImage, @NonNull TextView descText,
      @NonNull TextView titleText, @NonNull View textBackgroundView) {
    this.rootView = rootView;
    this.googleButton = googleButton;
    this.closeImage = closeImage;
    this.descText = descText;
    this.titleText = titleText;
    this.textBackgroundView = textBackgroundView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogBindBuyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent must be non-null when attachToParent is true; otherwise it only gives the inflater
    // layout parameters.
    View root = inflater.inflate(R.layout.dialog_bind_buy, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogBindBuyBinding bind(@NonNull View rootView) {
    // Looks up each required child; the id of the first missing one is reported.
    int id;
    missingId: {
      id = R.id.btnGoogle;
      LinearLayout googleButton = ViewBindings.findChildViewById(rootView, id);
      if (googleButton == null) {
        break missingId;
      }

      id = R.id.ivCloseDialog;
      ImageView closeImage = ViewBindings.findChildViewById(rootView, id);
      if (closeImage == null) {
        break missingId;
      }

      id = R.id.tvDesc;
      TextView descText = ViewBindings.findChildViewById(rootView, id);
      if (descText == null) {
        break missingId;
      }

      // tvTitle and viewTextBg are checked after the three ids shared with DialogBindBinding, so a
      // layout that lacks only those two fails here and names tvTitle first.
      id = R.id.tvTitle;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.viewTextBg;
      View textBackgroundView = ViewBindings.findChildViewById(rootView, id);
      if (textBackgroundView == null) {
        break missingId;
      }

      // The FrameLayout cast happens after every lookup, so a wrong root type is reported only
      // once all five children exist.
      return new DialogBindBuyBinding((FrameLayout) rootView, googleButton, closeImage, descText,
          titleText, textBackgroundView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
