/*
 * Holds typed references to the fourteen child views of the about screen and to its
 * ConstraintLayout root, so callers do not repeat id lookups. An instance is created along the
 * path inflate, then bind, then the private constructor. Inflate builds the view tree from
 * R.layout.activity_about. Bind resolves each id in a fixed order and either returns a fully
 * populated instance or throws, naming the first id it could not find. The instance only stores
 * references and does no work after construction.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evrarel.pixelworld.R;

public final class ActivityAboutBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot(), so callers reach the root as the ViewBinding
   * contract requires.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView btnBack;

  /**
   * A Guideline is a ConstraintLayout positioning helper that draws nothing; it is bound here so
   * code can read or move its position.
   */
  @NonNull
  public final Guideline guideLine;

  @NonNull
  public final ImageView ivFacebook;

  @NonNull
  public final ImageView ivIcon;

  @NonNull
  public final ImageView ivTwitter;

  @NonNull
  public final LinearLayout llContent;

  /**
   * Despite its tv prefix this field is an ImageView, so text methods are not available on it.
   */
  @NonNull
  public final ImageView tvAppName;

  @NonNull
  public final TextView tvCopyright;

  /**
   * Like tvUserAgreement and tvWebsite, this is a Button rather than a plain TextView, so it can
   * take click listeners and show text.
   */
  @NonNull
  public final Button tvEmail;

  @NonNull
  public final TextView tvUid;

  @NonNull
  public final Button tvUserAgreement;

  @NonNull
  public final TextView tvVersion;

  @NonNull
  public final Button tvWebsite;

  @NonNull
  public final View viewTop;

  private ActivityAboutBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView btnBack,
      @NonNull Guideline guideLine, @NonNull ImageView ivFacebook, @NonNull ImageView ivIcon,
      @NonNull ImageView ivTwitter, @NonNull LinearLayout llContent, @NonNull ImageView tvAppName,
      @NonNull TextView tvCopyright, @NonNull Button tvEmail, @NonNull TextView tvUid,
      @NonNull Button tvUserAgreement, @NonNull TextView tvVersion, @NonNull Button tvWebsite,
      @NonNull View viewTop) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.guideLine = guideLine;
    this.ivFacebook = ivFacebook;
    this.ivIcon = ivIcon;
    this.ivTwitter = ivTwitter;
    this.llContent = llContent;
    this.tvAppName = tvAppName;
    this.tvCopyright = tvCopyright;
    this.tvEmail = tvEmail;
    this.tvUid = tvUid;
    this.tvUserAgreement = tvUserAgreement;
    this.tvVersion = tvVersion;
    this.tvWebsite = tvWebsite;
    this.viewTop = viewTop;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the root gets no layout params from a container and is not attached anywhere;
   * the caller must add it, for example as an activity's content view.
   */
  @NonNull
  public static ActivityAboutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAboutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent goes to the inflater only so it can build matching layout params, while attach is
    // forced to false; attaching happens below so that bind always receives the layout's own root
    // rather than the parent.
    View root = inflater.inflate(R.layout.activity_about, parent, false);
    // A true flag with a null parent throws NullPointerException at addView, so attaching requires
    // a non-null parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The passed view must be the root of this layout, a ConstraintLayout; any other root type makes
   * the constructor call below throw ClassCastException.
   */
  @NonNull
  public static ActivityAboutBinding bind(@NonNull View rootView) {
    // Stops at the first missing child view and reports its id.
    int id;
    // Each step assigns id before its lookup, so after a break id holds exactly the id that
    // failed; success returns from inside the block, so the code after it runs only on failure.
    missingId: {
      id = R.id.btnBack;
      // findChildViewById returns its result typed to the receiving variable, so a view of another
      // class under this id throws ClassCastException at this assignment.
      ImageView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.guideLine;
      Guideline guideLine = ViewBindings.findChildViewById(rootView, id);
      if (guideLine == null) {
        break missingId;
      }

      id = R.id.ivFacebook;
      ImageView ivFacebook = ViewBindings.findChildViewById(rootView, id);
      if (ivFacebook == null) {
        break missingId;
      }

      id = R.id.ivIcon;
      ImageView ivIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivIcon == null) {
        break missingId;
      }

      id = R.id.ivTwitter;
      ImageView ivTwitter = ViewBindings.findChildViewById(rootView, id);
      if (ivTwitter == null) {
        break missingId;
      }

      id = R.id.llContent;
      LinearLayout llContent = ViewBindings.findChildViewById(rootView, id);
      if (llContent == null) {
        break missingId;
      }

      id = R.id.tvAppName;
      ImageView tvAppName = ViewBindings.findChildViewById(rootView, id);
      if (tvAppName == null) {
        break missingId;
      }

      id = R.id.tvCopyright;
      TextView tvCopyright = ViewBindings.findChildViewById(rootView, id);
      if (tvCopyright == null) {
        break missingId;
      }

      id = R.id.tvEmail;
      Button tvEmail = ViewBindings.findChildViewById(rootView, id);
      if (tvEmail == null) {
        break missingId;
      }

      id = R.id.tvUid;
      TextView tvUid = ViewBindings.findChildViewById(rootView, id);
      if (tvUid == null) {
        break missingId;
      }

      id = R.id.tvUserAgreement;
      Button tvUserAgreement = ViewBindings.findChildViewById(rootView, id);
      if (tvUserAgreement == null) {
        break missingId;
      }

      id = R.id.tvVersion;
      TextView tvVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvVersion == null) {
        break missingId;
      }

      id = R.id.tvWebsite;
      Button tvWebsite = ViewBindings.findChildViewById(rootView, id);
      if (tvWebsite == null) {
        break missingId;
      }

      id = R.id.viewTop;
      View viewTop = ViewBindings.findChildViewById(rootView, id);
      if (viewTop == null) {
        break missingId;
      }

      // All fourteen lookups succeeded by this point, so every constructor argument is non-null,
      // as the @NonNull fields promise.
      return new ActivityAboutBinding((ConstraintLayout) rootView, btnBack, guideLine, ivFacebook,
          ivIcon, ivTwitter, llContent, tvAppName, tvCopyright, tvEmail, tvUid, tvUserAgreement,
          tvVersion, tvWebsite, viewTop);
    }
    // getResourceName yields the full package:type/entry form, so a missing viewTop is reported as
    // "<package>:id/viewTop".
    String missingId = rootView.getResources().getResourceName(id);
    // An unchecked NullPointerException needs no throws clause, so a layout that lacks a bound
    // view fails at bind time rather than at first use.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
