/*
 * Binds a ConstraintLayout-rooted dialog made of a free-root frame, an included item wrapped in
 * BillingDialogBinding, and a key content text. inflate produces a detached view, attaches it on
 * request and passes it to bind, which resolves the children in declaration order. The included
 * item takes two steps: its root view is found by id, and then it is handed to the nested binding,
 * which does its own lookups.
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

public final class DialogBillingKeyBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FrameLayout freeRootFrame;

  @NonNull
  public final BillingDialogBinding billingKeyItem;

  @NonNull
  public final TextView keyContentText;

  private DialogBillingKeyBinding(@NonNull ConstraintLayout rootView,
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
  public static DialogBillingKeyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent must be non-null when attachToParent is true, because addView is called on it;
    // otherwise it only supplies layout parameters.
    View root = inflater.inflate(R.layout.dialog_billing_key, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogBillingKeyBinding bind(@NonNull View rootView) {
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
      // The nested bind runs before tvKeyContent is checked, so a failure inside the included
      // layout is raised by that binding and comes before a missing tvKeyContent.
      BillingDialogBinding billingKeyItem = BillingDialogBinding.bind(itemBillingKey);

      id = R.id.tvKeyContent;
      TextView keyContentText = ViewBindings.findChildViewById(rootView, id);
      if (keyContentText == null) {
        break missingId;
      }

      return new DialogBillingKeyBinding((ConstraintLayout) rootView, freeRootFrame, billingKeyItem,
          keyContentText);
    }
    // id holds whichever of flRootFree, itemBillingKey or tvKeyContent failed; getResourceName
    // turns it into the full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
