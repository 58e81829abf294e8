/*
 * Gives typed access to the launch screen's views: a paint Button, background, loading and logo
 * ImageViews, a character RecyclerView, an AutofitTextView for the name, a number TextView and a
 * plain bottom View. It is built by inflating R.layout.activity_launch and running bind, which
 * checks ids in order and throws, naming the first missing one. Field names differ from ids
 * (bgImage from ivBg, loadingImage from ivLoading, logoImage from ivLogo, characterList from
 * rvCharacter, nameText from tvName, numberText from tvNumber, bottomBgView from viewBottomBg).
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evrarel.pixelworld.R;
import com.evrarel.pixelworld.ui.widget.AutofitTextView;

public final class ActivityLaunchBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button btnPaint;

  @NonNull
  public final ImageView bgImage;

  @NonNull
  public final ImageView loadingImage;

  @NonNull
  public final ImageView logoImage;

  @NonNull
  public final RecyclerView characterList;

  /**
   * AutofitTextView is a custom widget class; the view under tvName must be of that class or the
   * lookup assignment throws.
   */
  @NonNull
  public final AutofitTextView nameText;

  @NonNull
  public final TextView numberText;

  @NonNull
  public final View bottomBgView;

  private ActivityLaunchBinding(@NonNull ConstraintLayout rootView, @NonNull Button btnPaint,
      @NonNull ImageView bgImage, @NonNull ImageView loadingImage, @NonNull ImageView logoImage,
      @NonNull RecyclerView characterList, @NonNull AutofitTextView nameText,
      @NonNull TextView numberText, @NonNull View bottomBgView) {
    this.rootView = rootView;
    this.btnPaint = btnPaint;
    this.bgImage = bgImage;
    this.loadingImage = loadingImage;
    this.logoImage = logoImage;
    this.characterList = characterList;
    this.nameText = nameText;
    this.numberText = numberText;
    this.bottomBgView = bottomBgView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLaunchBinding inflate(@NonNull LayoutInflater inflater) {
    // Leaves the root detached with no parent layout params; the caller places it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLaunchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach stays false here so that bind receives the layout root; a true flag needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.activity_launch, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLaunchBinding bind(@NonNull View rootView) {
    // Stops at the first missing child view and reports its id.
    int id;
    // id tracks the lookup in progress, so on a break it names the view that was not found.
    missingId: {
      id = R.id.btnPaint;
      Button btnPaint = ViewBindings.findChildViewById(rootView, id);
      if (btnPaint == null) {
        break missingId;
      }

      // The ivBg id is stored in bgImage; the next two lookups follow the same iv-to-Image
      // renaming.
      id = R.id.ivBg;
      ImageView bgImage = ViewBindings.findChildViewById(rootView, id);
      if (bgImage == null) {
        break missingId;
      }

      id = R.id.ivLoading;
      ImageView loadingImage = ViewBindings.findChildViewById(rootView, id);
      if (loadingImage == null) {
        break missingId;
      }

      id = R.id.ivLogo;
      ImageView logoImage = ViewBindings.findChildViewById(rootView, id);
      if (logoImage == null) {
        break missingId;
      }

      // Bound as a RecyclerView only; its adapter and layout manager are not set by this class.
      id = R.id.rvCharacter;
      RecyclerView characterList = ViewBindings.findChildViewById(rootView, id);
      if (characterList == null) {
        break missingId;
      }

      id = R.id.tvName;
      AutofitTextView nameText = ViewBindings.findChildViewById(rootView, id);
      if (nameText == null) {
        break missingId;
      }

      id = R.id.tvNumber;
      TextView numberText = ViewBindings.findChildViewById(rootView, id);
      if (numberText == null) {
        break missingId;
      }

      // viewBottomBg is looked up last, so it is reported only when every earlier id was found.
      id = R.id.viewBottomBg;
      View bottomBgView = ViewBindings.findChildViewById(rootView, id);
      if (bottomBgView == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout or this cast throws ClassCastException.
      return new ActivityLaunchBinding((ConstraintLayout) rootView, btnPaint, bgImage, loadingImage,
          logoImage, characterList, nameText, numberText, bottomBgView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
