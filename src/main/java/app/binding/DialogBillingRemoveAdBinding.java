/*
 * Binds the dialog_billing_remove_ad layout to a ConstraintLayout root, a free-root frame, a
 * nested BillingDialogBinding and a key content text. Its ids and lookup order match
 * DialogBillingKeyBinding; only the inflated layout resource differs, so each class checks the
 * same three ids against its own layout. inflate creates the view detached, attaches it on
 * request, and then calls bind.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evrarel.pixelworld.R;

public final class DialogBillingRemoveAdBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FrameLayout freeRootFrame;

  @NonNull
  public final BillingDialogBinding billingKeyItem;

  @NonNull
  public final TextView keyContentText;

  private DialogBillingRemoveAdBinding(@NonNull ConstraintLayout rootView,
      @NonNull FrameLayout freeRootFrame, @NonNull BillingDialogBinding billingKeyItem,
      @NonNull TextView keyContentText) {
    this.rootView = rootView;
    this.freeRootFrame = freeRootFrame;
    this.billingKeyItem = billingKeyItem;
    this.keyContentText = keyContentText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogBillingRemoveAdBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies layout parameters here; attaching happens through addView, which needs
    // a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_billing_remove_ad, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogBillingRemoveAdBinding bind(@NonNull View rootView) {
    // Looks up each required child; the id of the first missing one is reported.
    int id;
    missingId: {
      id = R.id.flRootFree;
      FrameLayout freeRootFrame = ViewBindings.findChildViewById(rootView, id);
      if (freeRootFrame == null) {
        break missingId;
      }

      id = R.id.itemBillingKey;
      View itemBillingKey = ViewBindings.findChildViewById(rootView, id);
      if (itemBillingKey == null) {
        break missingId;
      }
      // The nested binding runs before tvKeyContent is looked up, so a fault inside the included
      // layout is reported by that binding first.
      BillingDialogBinding billingKeyItem = BillingDialogBinding.bind(itemBillingKey);

      id = R.id.tvKeyContent;
      TextView keyContentText = ViewBindings.findChildViewById(rootView, id);
      if (keyContentText == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout; this cast happens only after all three lookups
      // succeed.
      return new DialogBillingRemoveAdBinding((ConstraintLayout) rootView, freeRootFrame,
          billingKeyItem, keyContentText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
