/*
 * Binds the item_guide_6 layout, a ConstraintLayout holding twenty-three children: six images and
 * seventeen texts. Besides the usual three-argument inflate, a one-argument overload inflates
 * without a parent. Either path ends in bind, which looks up every id in a fixed order, stops at
 * the first one that is absent and reports it by resource name. Field names carry the numeric
 * suffix of their ids, so guideImageN maps to ivGuide4stepN and guideTextN to tvGuide4stepN;
 * guideText6, which maps to tvGuide6, is the one exception.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evrarel.pixelworld.R;

public final class ItemGuide6Binding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * guideImage1 through guideImage4 come from ivGuide4step1 to ivGuide4step4 and are the first
   * four ids checked in bind.
   */
  @NonNull
  public final ImageView guideImage1;

  @NonNull
  public final ImageView guideImage2;

  @NonNull
  public final ImageView guideImage3;

  @NonNull
  public final ImageView guideImage4;

  /**
   * numberImage6 and numberImage66 come from ivNum6 and ivNum66, which are checked right after the
   * four step images.
   */
  @NonNull
  public final ImageView numberImage6;

  @NonNull
  public final ImageView numberImage66;

  /**
   * Text fields are numbered by id suffix, not by position: guideText10 is tvGuide4step10, not the
   * tenth text, and the suffixes run 1, 10, 12, 13, 2, 20 and so on, so there is no guideText11.
   */
  @NonNull
  public final TextView guideText1;

  @NonNull
  public final TextView guideText10;

  @NonNull
  public final TextView guideText12;

  @NonNull
  public final TextView guideText13;

  @NonNull
  public final TextView guideText2;

  @NonNull
  public final TextView guideText20;

  @NonNull
  public final TextView guideText22;

  @NonNull
  public final TextView guideText23;

  @NonNull
  public final TextView guideText3;

  @NonNull
  public final TextView guideText30;

  @NonNull
  public final TextView guideText32;

  @NonNull
  public final TextView guideText33;

  @NonNull
  public final TextView guideText4;

  @NonNull
  public final TextView guideText40;

  @NonNull
  public final TextView guideText42;

  @NonNull
  public final TextView guideText43;

  /**
   * The only text whose id is outside the tvGuide4step series; it maps to tvGuide6 and is the last
   * id checked.
   */
  @NonNull
  public final TextView guideText6;

  /**
   * Parameter order matches the field order and the call in bind; since most parameters share the
   * TextView type, swapping two of them would still compile and quietly swap the views.
   */
  private ItemGuide6Binding(@NonNull ConstraintLayout rootView, @NonNull ImageView guideImage1,
      @NonNull ImageView guideImage2, @NonNull ImageView guideImage3,
      @NonNull ImageView guideImage4, @NonNull ImageView numberImage6,
      @NonNull ImageView numberImage66, @NonNull TextView guideText1, @NonNull TextView guideText10,
      @NonNull TextView guideText12, @NonNull TextView guideText13, @NonNull TextView guideText2,
      @NonNull TextView guideText20, @NonNull TextView guideText22, @NonNull TextView guideText23,
      @NonNull TextView guideText3, @NonNull TextView guideText30, @NonNull TextView guideText32,
      @NonNull TextView guideText33, @NonNull TextView guideText4, @NonNull TextView guideText40,
      @NonNull TextView guideText42, @NonNull TextView guideText43, @NonNull TextView guideText6) {
    this.rootView = rootView;
    this.guideImage1 = guideImage1;
    this.guideImage2 = guideImage2;
    this.guideImage3 = guideImage3;
    this.guideImage4 = guideImage4;
    this.numberImage6 = numberImage6;
    this.numberImage66 = numberImage66;
    this.guideText1 = guideText1;
    this.guideText10 = guideText10;
    this.guideText12 = guideText12;
    this.guideText13 = guideText13;
    this.guideText2 = guideText2;
    this.guideText20 = guideText20;
    this.guideText22 = guideText22;
    this.guideText23 = guideText23;
    this.guideText3 = guideText3;
    this.guideText30 = guideText30;
    this.guideText32 = guideText32;
    this.guideText33 = guideText33;
    this.guideText4 = guideText4;
    this.guideText40 = guideText40;
    this.guideText42 = guideText42;
    this.guideText43 = guideText43;
    this.guideText6 = guideText6;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemGuide6Binding inflate(@NonNull LayoutInflater inflater) {
    // A null parent with attachToParent false means no parent layout parameters are applied to the
    // root and nothing is attached; the three-argument form is needed to attach.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemGuide6Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToParent true, parent must be non-null, since addView is called on it.
    View root = inflater.inflate(R.layout.item_guide_6, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemGuide6Binding bind(@NonNull View rootView) {
    // Looks up each required child; the id of the first missing one is reported.
    int id;
    missingId: {
      id = R.id.ivGuide4step1;
      ImageView guideImage1 = ViewBindings.findChildViewById(rootView, id);
      if (guideImage1 == null) {
        break missingId;
      }

      id = R.id.ivGuide4step2;
      ImageView guideImage2 = ViewBindings.findChildViewById(rootView, id);
      if (guideImage2 == null) {
        break missingId;
      }

      id = R.id.ivGuide4step3;
      ImageView guideImage3 = ViewBindings.findChildViewById(rootView, id);
      if (guideImage3 == null) {
        break missingId;
      }

      id = R.id.ivGuide4step4;
      ImageView guideImage4 = ViewBindings.findChildViewById(rootView, id);
      if (guideImage4 == null) {
        break missingId;
      }

      id = R.id.ivNum6;
      ImageView numberImage6 = ViewBindings.findChildViewById(rootView, id);
      if (numberImage6 == null) {
        break missingId;
      }

      id = R.id.ivNum66;
      ImageView numberImage66 = ViewBindings.findChildViewById(rootView, id);
      if (numberImage66 == null) {
        break missingId;
      }

      // Texts are checked in the order the fields are listed: suffixes 1, 10, 12, 13, then 2, 20,
      // 22, 23 and so on, so tvGuide4step10 is tried before tvGuide4step2.
      id = R.id.tvGuide4step1;
      TextView guideText1 = ViewBindings.findChildViewById(rootView, id);
      if (guideText1 == null) {
        break missingId;
      }

      // Example: if both tvGuide4step10 and tvGuide4step2 are absent, the break here leaves id as
      // tvGuide4step10, so only that id appears in the message and tvGuide4step2 is never tried.
      id = R.id.tvGuide4step10;
      TextView guideText10 = ViewBindings.findChildViewById(rootView, id);
      if (guideText10 == null) {
        break missingId;
      }

      id = R.id.tvGuide4step12;
      TextView guideText12 = ViewBindings.findChildViewById(rootView, id);
      if (guideText12 == null) {
        break missingId;
      }

      id = R.id.tvGuide4step13;
      TextView guideText13 = ViewBindings.findChildViewById(rootView, id);
      if (guideText13 == null) {
        break missingId;
      }

      id = R.id.tvGuide4step2;
      TextView guideText2 = ViewBindings.findChildViewById(rootView, id);
      if (guideText2 == null) {
        break missingId;
      }

      id = R.id.tvGuide4step20;
      TextView guideText20 = ViewBindings.findChildViewById(rootView, id);
      if (guideText20 == null) {
        break missingId;
      }

      id = R.id.tvGuide4step22;
      TextView guideText22 = ViewBindings.findChildViewById(rootView, id);
      if (guideText22 == null) {
        break missingId;
      }

      id = R.id.tvGuide4step23;
      TextView guideText23 = ViewBindings.findChildViewById(rootView, id);
      if (guideText23 == null) {
        break missingId;
      }

      id = R.id.tvGuide4step3;
      TextView guideText3 = ViewBindings.findChildViewById(rootView, id);
      if (guideText3 == null) {
        break missingId;
      }

      id = R.id.tvGuide4step30;
      TextView guideText30 = ViewBindings.findChildViewById(rootView, id);
      if (guideText30 == null) {
        break missingId;
      }

      id = R.id.tvGuide4step32;
      TextView guideText32 = ViewBindings.findChildViewById(rootView, id);
      if (guideText32 == null) {
        break missingId;
      }

      id = R.id.tvGuide4step33;
      TextView guideText33 = ViewBindings.findChildViewById(rootView, id);
      if (guideText33 == null) {
        break missingId;
      }

      id = R.id.tvGuide4step4;
      TextView guideText4 = ViewBindings.findChildViewById(rootView, id);
      if (guideText4 == null) {
        break missingId;
      }

      id = R.id.tvGuide4step40;
      TextView guideText40 = ViewBindings.findChildViewById(rootView, id);
      if (guideText40 == null) {
        break missingId;
      }

      id = R.id.tvGuide4step42;
      TextView guideText42 = ViewBindings.findChildViewById(rootView, id);
      if (guideText42 == null) {
        break missingId;
      }

      id = R.id.tvGuide4step43;
      TextView guideText43 = ViewBindings.findChildViewById(rootView, id);
      if (guideText43 == null) {
        break missingId;
      }

      // Last lookup; the constructor call below is reached only when all twenty-three ids resolve.
      id = R.id.tvGuide6;
      TextView guideText6 = ViewBindings.findChildViewById(rootView, id);
      if (guideText6 == null) {
        break missingId;
      }

      // The cast requires the root itself to be a ConstraintLayout; it is attempted only after all
      // children are found, so a wrong root type surfaces as ClassCastException rather than as a
      // missing-id message.
      return new ItemGuide6Binding((ConstraintLayout) rootView, guideImage1, guideImage2,
          guideImage3, guideImage4, numberImage6, numberImage66, guideText1, guideText10,
          guideText12, guideText13, guideText2, guideText20, guideText22, guideText23, guideText3,
          guideText30, guideText32, guideText33, guideText4, guideText40, guideText42, guideText43,
          guideText6);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Each failure reports a single id even when several are absent, so adding one id to the
    // layout may only bring up the next absent one on the following run.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
