/*
 * Gives typed access to the dialog_privacy layout: three buttons and two icons for music and
 * sound. inflate creates the layout and bind resolves all five children by id, throwing at the
 * first that is absent. The binding only stores the references; what each view shows or does is
 * set by its users.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evrarel.pixelworld.R;

/**
 * Binds the dialog_privacy layout: a LinearLayout root with the music and sound toggles and the
 * agree, refuse and later buttons, all required.
 */
public final class DialogPrivacyBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button agreeButton;

  @NonNull
  public final Button laterButton;

  @NonNull
  public final ImageView musicIcon;

  @NonNull
  public final Button refuseButton;

  @NonNull
  public final ImageView soundIcon;

  /**
   * Only bind calls this, after all five lookups succeeded, so no field is null.
   */
  private DialogPrivacyBinding(@NonNull LinearLayout rootView, @NonNull Button agreeButton,
      @NonNull Button laterButton, @NonNull ImageView musicIcon, @NonNull Button refuseButton,
      @NonNull ImageView soundIcon) {
    this.rootView = rootView;
    this.agreeButton = agreeButton;
    this.laterButton = laterButton;
    this.musicIcon = musicIcon;
    this.refuseButton = refuseButton;
    this.soundIcon = soundIcon;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogPrivacyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so the inflated view itself reaches bind; attaching needs a parent.
    View root = inflater.inflate(R.layout.dialog_privacy, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogPrivacyBinding bind(@NonNull View rootView) {
    // Stops at the first missing child view and reports its id.
    int id;
    // Lookups run agreeButton, laterButton, musicIcon, refuseButton, soundIcon. A missing
    // musicIcon, for example, stops the search there, so refuseButton and soundIcon are never
    // checked.
    missingId: {
      id = R.id.agreeButton;
      Button agreeButton = ViewBindings.findChildViewById(rootView, id);
      if (agreeButton == null) {
        break missingId;
      }

      id = R.id.laterButton;
      Button laterButton = ViewBindings.findChildViewById(rootView, id);
      if (laterButton == null) {
        break missingId;
      }

      id = R.id.musicIcon;
      ImageView musicIcon = ViewBindings.findChildViewById(rootView, id);
      if (musicIcon == null) {
        break missingId;
      }

      id = R.id.refuseButton;
      Button refuseButton = ViewBindings.findChildViewById(rootView, id);
      if (refuseButton == null) {
        break missingId;
      }

      id = R.id.soundIcon;
      ImageView soundIcon = ViewBindings.findChildViewById(rootView, id);
      if (soundIcon == null) {
        break missingId;
      }

      // The root must be a LinearLayout, else ClassCastException.
      return new DialogPrivacyBinding((LinearLayout) rootView, agreeButton, laterButton, musicIcon,
          refuseButton, soundIcon);
    }
    // id is the last one tried, which is the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
