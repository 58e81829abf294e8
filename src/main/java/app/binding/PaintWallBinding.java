/*
 * Binds R.layout.activity_paint_wall, a screen with back, home, replay, save and share controls, a
 * share list, loading and reward images and a ViewStub for content, to typed fields. inflate
 * builds the view tree and hands its root to bind, which looks up all seventeen child views by id,
 * throws naming the first missing one, and otherwise passes them with the root to the private
 * constructor. The resulting object keeps nothing but these final references.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evrarel.pixelworld.R;
import com.evrarel.pixelworld.ui.widget.WaveProgressView;

public final class PaintWallBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView btnBack;

  @NonNull
  public final ImageView btnHome;

  @NonNull
  public final ImageView btnReplay;

  @NonNull
  public final TextView btnSave;

  @NonNull
  public final TextView btnShare;

  /**
   * btnShareLoad, its icon and its text are three separate views, and bind checks each one
   * independently.
   */
  @NonNull
  public final ImageView btnShareLoad;

  @NonNull
  public final ImageView btnShareLoadIcon;

  @NonNull
  public final TextView btnShareLoadText;

  @NonNull
  public final WaveProgressView btnShareWave;

  /**
   * Not a child view: bind sets this to the root itself, so containerLayout and getRoot() refer to
   * the same object.
   */
  @NonNull
  public final ConstraintLayout containerLayout;

  @NonNull
  public final FrameLayout cvContent;

  @NonNull
  public final FrameLayout flShare;

  @NonNull
  public final ImageView ivAllow;

  @NonNull
  public final ImageView ivLoading;

  @NonNull
  public final ImageView ivReward;

  @NonNull
  public final RecyclerView rvShare;

  @NonNull
  public final View viewIcon;

  /**
   * Holds the stub as found at bind time; once the stub is inflated it replaces itself in the
   * hierarchy, so this field then refers to a detached view and the inflated content is not
   * reachable through it.
   */
  @NonNull
  public final ViewStub vsContent;

  private PaintWallBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView btnBack,
      @NonNull ImageView btnHome, @NonNull ImageView btnReplay, @NonNull TextView btnSave,
      @NonNull TextView btnShare, @NonNull ImageView btnShareLoad,
      @NonNull ImageView btnShareLoadIcon, @NonNull TextView btnShareLoadText,
      @NonNull WaveProgressView btnShareWave, @NonNull ConstraintLayout containerLayout,
      @NonNull FrameLayout cvContent, @NonNull FrameLayout flShare, @NonNull ImageView ivAllow,
      @NonNull ImageView ivLoading, @NonNull ImageView ivReward, @NonNull RecyclerView rvShare,
      @NonNull View viewIcon, @NonNull ViewStub vsContent) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnHome = btnHome;
    this.btnReplay = btnReplay;
    this.btnSave = btnSave;
    this.btnShare = btnShare;
    this.btnShareLoad = btnShareLoad;
    this.btnShareLoadIcon = btnShareLoadIcon;
    this.btnShareLoadText = btnShareLoadText;
    this.btnShareWave = btnShareWave;
    this.containerLayout = containerLayout;
    this.cvContent = cvContent;
    this.flShare = flShare;
    this.ivAllow = ivAllow;
    this.ivLoading = ivLoading;
    this.ivReward = ivReward;
    this.rvShare = rvShare;
    this.viewIcon = viewIcon;
    this.vsContent = vsContent;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Shortcut for a detached root: with no parent, the root's layout_ attributes produce no layout
   * params.
   */
  @NonNull
  public static PaintWallBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PaintWallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed for layout params only; attaching separately keeps the inflated root, not
    // parent, as the value handed to bind. attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.activity_paint_wall, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PaintWallBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // id is overwritten before each lookup, so when a break leaves the block it still names the
    // view that failed; a layout lacking flShare and rvShare reports flShare, the earlier one.
    missingId: {
      id = R.id.btnBack;
      // The generic lookup returns whatever view has this id; if it is not an ImageView the
      // assignment throws ClassCastException instead of breaking out as a missing view.
      ImageView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnHome;
      ImageView btnHome = ViewBindings.findChildViewById(rootView, id);
      if (btnHome == null) {
        break missingId;
      }

      id = R.id.btnReplay;
      ImageView btnReplay = ViewBindings.findChildViewById(rootView, id);
      if (btnReplay == null) {
        break missingId;
      }

      id = R.id.btnSave;
      TextView btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.btnShare;
      TextView btnShare = ViewBindings.findChildViewById(rootView, id);
      if (btnShare == null) {
        break missingId;
      }

      id = R.id.btnShareLoad;
      ImageView btnShareLoad = ViewBindings.findChildViewById(rootView, id);
      if (btnShareLoad == null) {
        break missingId;
      }

      id = R.id.btnShareLoadIcon;
      ImageView btnShareLoadIcon = ViewBindings.findChildViewById(rootView, id);
      if (btnShareLoadIcon == null) {
        break missingId;
      }

      id = R.id.btnShareLoadText;
      TextView btnShareLoadText = ViewBindings.findChildViewById(rootView, id);
      if (btnShareLoadText == null) {
        break missingId;
      }

      id = R.id.btnShareWave;
      WaveProgressView btnShareWave = ViewBindings.findChildViewById(rootView, id);
      if (btnShareWave == null) {
        break missingId;
      }

      // No lookup here: the root is reused for containerLayout, so its type, not a child id,
      // decides whether this cast succeeds.
      ConstraintLayout containerLayout = (ConstraintLayout) rootView;

      id = R.id.cvContent;
      FrameLayout cvContent = ViewBindings.findChildViewById(rootView, id);
      if (cvContent == null) {
        break missingId;
      }

      id = R.id.flShare;
      FrameLayout flShare = ViewBindings.findChildViewById(rootView, id);
      if (flShare == null) {
        break missingId;
      }

      id = R.id.ivAllow;
      ImageView ivAllow = ViewBindings.findChildViewById(rootView, id);
      if (ivAllow == null) {
        break missingId;
      }

      id = R.id.ivLoading;
      ImageView ivLoading = ViewBindings.findChildViewById(rootView, id);
      if (ivLoading == null) {
        break missingId;
      }

      id = R.id.ivReward;
      ImageView ivReward = ViewBindings.findChildViewById(rootView, id);
      if (ivReward == null) {
        break missingId;
      }

      id = R.id.rvShare;
      RecyclerView rvShare = ViewBindings.findChildViewById(rootView, id);
      if (rvShare == null) {
        break missingId;
      }

      id = R.id.viewIcon;
      // Typed only as View, so any class of view with this id passes.
      View viewIcon = ViewBindings.findChildViewById(rootView, id);
      if (viewIcon == null) {
        break missingId;
      }

      id = R.id.vsContent;
      ViewStub vsContent = ViewBindings.findChildViewById(rootView, id);
      if (vsContent == null) {
        break missingId;
      }

      // Reached only when all seventeen lookups returned non-null, which is what lets every field
      // be marked NonNull.
      return new PaintWallBinding((ConstraintLayout) rootView, btnBack, btnHome, btnReplay, btnSave,
          btnShare, btnShareLoad, btnShareLoadIcon, btnShareLoadText, btnShareWave, containerLayout,
          cvContent, flShare, ivAllow, ivLoading, ivReward, rvShare, viewIcon, vsContent);
    }
    // getResourceName gives the id's full resource name, so the message identifies the view rather
    // than a raw number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
