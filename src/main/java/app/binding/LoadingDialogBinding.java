/*
 * Gives typed access to the loading_dialog layout's three images: two clouds and the loading
 * image. inflate creates the layout and bind resolves each child by id, returning the binding only
 * when all three exist and throwing otherwise. Fields are final and never null once constructed.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evrarel.pixelworld.R;

/**
 * Binds the loading_dialog layout: a FrameLayout root with the two cloud images and the loading
 * image, all required.
 */
public final class LoadingDialogBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView ivCloudLeft;

  @NonNull
  public final ImageView ivCloudRight;

  @NonNull
  public final ImageView ivLoading;

  /**
   * Reached only through bind with all three images found.
   */
  private LoadingDialogBinding(@NonNull FrameLayout rootView, @NonNull ImageView ivCloudLeft,
      @NonNull ImageView ivCloudRight, @NonNull ImageView ivLoading) {
    this.rootView = rootView;
    this.ivCloudLeft = ivCloudLeft;
    this.ivCloudRight = ivCloudRight;
    this.ivLoading = ivLoading;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LoadingDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so the inflated view itself reaches bind; attaching needs a parent.
    View root = inflater.inflate(R.layout.loading_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LoadingDialogBinding bind(@NonNull View rootView) {
    // Stops at the first missing child view and reports its id.
    int id;
    // Lookups go ivCloudLeft, ivCloudRight, ivLoading; the first missing view ends the block with
    // id pointing at it.
    missingId: {
      id = R.id.ivCloudLeft;
      ImageView ivCloudLeft = ViewBindings.findChildViewById(rootView, id);
      if (ivCloudLeft == null) {
        break missingId;
      }

      id = R.id.ivCloudRight;
      ImageView ivCloudRight = ViewBindings.findChildViewById(rootView, id);
      if (ivCloudRight == null) {
        break missingId;
      }

      id = R.id.ivLoading;
      ImageView ivLoading = ViewBindings.findChildViewById(rootView, id);
      if (ivLoading == null) {
        break missingId;
      }

      // The root is cast to FrameLayout; another root type throws ClassCastException.
      return new LoadingDialogBinding((FrameLayout) rootView, ivCloudLeft, ivCloudRight, ivLoading);
    }
    // With only ivLoading missing, for example, the message names ivLoading.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
