/*
 * Binds the dialog_bind layout: a FrameLayout root holding the LinearLayout googleButton, a close
 * image and a description text. inflate produces a detached view, attaches it on request and calls
 * bind. bind resolves btnGoogle, ivCloseDialog and tvDesc in that order and throws on the first
 * one that is absent.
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

public final class DialogBindBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Declared as a LinearLayout, so a view with id btnGoogle of another type fails in bind with
   * ClassCastException rather than the missing-id message.
   */
  @NonNull
  public final LinearLayout googleButton;

  @NonNull
  public final ImageView closeImage;

  @NonNull
  public final TextView descText;

  private DialogBindBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout googleButton,
      @NonNull ImageView closeImage, @NonNull TextView descText) {
    this.rootView = rootView;
    this.googleButton = googleButton;
    this.closeImage = closeImage;
    this.descText = descText;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogBindBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies layout parameters; when attachToParent is true it must be non-null,
    // since addView is called on it.
    View root = inflater.inflate(R.layout.dialog_bind, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogBindBinding bind(@NonNull View rootView) {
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

      return new DialogBindBinding((FrameLayout) rootView, googleButton, closeImage, descText);
    }
    // Example: with btnGoogle present and ivCloseDialog absent, tvDesc is never looked up and the
    // message names ivCloseDialog.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
