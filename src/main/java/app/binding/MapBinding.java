/*
 * Binds the activity_map layout and exposes its buttons, key and lock images, user panels, bitmap
 * view, progress bar, key list and labels as final fields. inflate builds the tree and passes its
 * root to bind. bind looks up each child in declaration order and returns a holder only when every
 * one is found. The private rootView and the public mainLayout both hold the same root
 * ConstraintLayout. A child absent from the layout stops binding with a NullPointerException
 * naming the first such id, so the layout and this class must change together.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.airbnb.lottie.LottieAnimationView;
import com.evrarel.pixelworld.R;
import com.evrarel.pixelworld.drawboard.DrawingMinImgView;
import com.evrarel.pixelworld.ui.widget.AnimProgressBar;
import com.evrarel.pixelworld.ui.widget.AutofitTextView;
import com.evrarel.pixelworld.ui.widget.LoaderImageView;
import com.evrarel.pixelworld.ui.widget.map.LargeBitmapView;
import com.evrarel.pixelworld.ui.widget.map.NavigateImageView;

/**
 * Every field is final and assigned once, so the references stay fixed for as long as the inflated
 * tree they point into.
 */
public final class MapBinding implements ViewBinding {
  /**
   * Private; callers reach it through getRoot, which returns it typed as ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView btnBanner;

  @NonNull
  public final ImageView btnRemoveAds;

  @NonNull
  public final ImageView ivArrow;

  @NonNull
  public final ImageView ivBigKey;

  @NonNull
  public final ImageView ivBigKeyBg;

  @NonNull
  public final ImageView ivBigKeyBg2;

  @NonNull
  public final ImageView ivEnterKey;

  /**
   * Typed as LottieAnimationView, so a plain ImageView under ivKey makes bind throw
   * ClassCastException, even though the name shares the iv prefix with the image fields.
   */
  @NonNull
  public final LottieAnimationView ivKey;

  @NonNull
  public final ImageView ivLock;

  /**
   * NavigateImageView, DrawingMinImgView and LoaderImageView come from the app's own packages; the
   * layout must declare these classes or subclasses of them, or the casts in bind fail.
   */
  @NonNull
  public final NavigateImageView ivNavigate;

  @NonNull
  public final ImageView ivProgressKey;

  @NonNull
  public final ImageView ivProgressKeyAnim;

  @NonNull
  public final DrawingMinImgView ivTownletMin;

  @NonNull
  public final LoaderImageView ivUserImg;

  @NonNull
  public final ImageView ivUserKey;

  /**
   * ivUserLeft and ivUserRight are RelativeLayouts despite their iv prefix; a field's type comes
   * from its declaration, not its name.
   */
  @NonNull
  public final RelativeLayout ivUserLeft;

  @NonNull
  public final ImageView ivUserLeftBg;

  @NonNull
  public final RelativeLayout ivUserRight;

  @NonNull
  public final ImageView ivUserRightBg;

  @NonNull
  public final LargeBitmapView lavBitmap;

  /**
   * The same object as rootView; bind assigns it by cast instead of by lookup, so it has no id
   * check of its own.
   */
  @NonNull
  public final ConstraintLayout mainLayout;

  @NonNull
  public final LinearLayout llEnter;

  @NonNull
  public final AnimProgressBar numberProgressMap;

  @NonNull
  public final RelativeLayout rlBigKeyLayout;

  @NonNull
  public final RelativeLayout rlKey;

  @NonNull
  public final RelativeLayout rlProLayout;

  @NonNull
  public final RelativeLayout rlTownleLayout;

  /**
   * bind sets no adapter on this list; it only finds the view.
   */
  @NonNull
  public final RecyclerView rvKeys;

  /**
   * The three AutofitTextView fields need that class in the layout; a plain TextView under these
   * ids fails the cast in bind.
   */
  @NonNull
  public final AutofitTextView tvComingSoon;

  @NonNull
  public final AutofitTextView tvEnter;

  @NonNull
  public final AutofitTextView tvEnterGray;

  @NonNull
  public final TextView tvKey;

  @NonNull
  public final TextView tvKeyNum;

  @NonNull
  public final TextView tvNumber;

  @NonNull
  public final TextView tvUserName;

  /**
   * Declared as plain View, so any view class under viewGuide or viewPop satisfies bind.
   */
  @NonNull
  public final View viewGuide;

  @NonNull
  public final View viewPop;

  /**
   * Parameter order must match the call in bind exactly; many neighbours share a type, so swapping
   * two ImageView arguments would still compile but wire the wrong views.
   */
  private MapBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView btnBanner,
      @NonNull ImageView btnRemoveAds, @NonNull ImageView ivArrow, @NonNull ImageView ivBigKey,
      @NonNull ImageView ivBigKeyBg, @NonNull ImageView ivBigKeyBg2,
      @NonNull ImageView ivEnterKey, @NonNull LottieAnimationView ivKey, @NonNull ImageView ivLock,
      @NonNull NavigateImageView ivNavigate, @NonNull ImageView ivProgressKey,
      @NonNull ImageView ivProgressKeyAnim, @NonNull DrawingMinImgView ivTownletMin,
      @NonNull LoaderImageView ivUserImg, @NonNull ImageView ivUserKey,
      @NonNull RelativeLayout ivUserLeft, @NonNull ImageView ivUserLeftBg,
      @NonNull RelativeLayout ivUserRight, @NonNull ImageView ivUserRightBg,
      @NonNull LargeBitmapView lavBitmap, @NonNull ConstraintLayout mainLayout,
      @NonNull LinearLayout llEnter, @NonNull AnimProgressBar numberProgressMap,
      @NonNull RelativeLayout rlBigKeyLayout, @NonNull RelativeLayout rlKey,
      @NonNull RelativeLayout rlProLayout, @NonNull RelativeLayout rlTownleLayout,
      @NonNull RecyclerView rvKeys, @NonNull AutofitTextView tvComingSoon,
      @NonNull AutofitTextView tvEnter, @NonNull AutofitTextView tvEnterGray,
      @NonNull TextView tvKey, @NonNull TextView tvKeyNum, @NonNull TextView tvNumber,
      @NonNull TextView tvUserName, @NonNull View viewGuide, @NonNull View viewPop) {
    // The constructor only assigns fields and touches no view, so building a holder leaves the
    // tree unchanged.
    this.rootView = rootView;
    this.btnBanner = btnBanner;
    this.btnRemoveAds = btnRemoveAds;
    this.ivArrow = ivArrow;
    this.ivBigKey = ivBigKey;
    this.ivBigKeyBg = ivBigKeyBg;
    this.ivBigKeyBg2 = ivBigKeyBg2;
    this.ivEnterKey = ivEnterKey;
    this.ivKey = ivKey;
    this.ivLock = ivLock;
    this.ivNavigate = ivNavigate;
    this.ivProgressKey = ivProgressKey;
    this.ivProgressKeyAnim = ivProgressKeyAnim;
    this.ivTownletMin = ivTownletMin;
    this.ivUserImg = ivUserImg;
    this.ivUserKey = ivUserKey;
    this.ivUserLeft = ivUserLeft;
    this.ivUserLeftBg = ivUserLeftBg;
    this.ivUserRight = ivUserRight;
    this.ivUserRightBg = ivUserRightBg;
    this.lavBitmap = lavBitmap;
    this.mainLayout = mainLayout;
    this.llEnter = llEnter;
    this.numberProgressMap = numberProgressMap;
    this.rlBigKeyLayout = rlBigKeyLayout;
    this.rlKey = rlKey;
    this.rlProLayout = rlProLayout;
    this.rlTownleLayout = rlTownleLayout;
    this.rvKeys = rvKeys;
    this.tvComingSoon = tvComingSoon;
    this.tvEnter = tvEnter;
    this.tvEnterGray = tvEnterGray;
    this.tvKey = tvKey;
    this.tvKeyNum = tvKeyNum;
    this.tvNumber = tvNumber;
    this.tvUserName = tvUserName;
    this.viewGuide = viewGuide;
    this.viewPop = viewPop;
  }

  /**
   * Returns the same instance as mainLayout, typed as ConstraintLayout so callers need no cast.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Equivalent to the three-argument form with a null parent and no attaching.
   */
  @NonNull
  public static MapBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MapBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // attachToRoot stays false, so the returned view is the activity_map root that bind casts; the
    // addView that follows gives the same attachment. A true attachToParent with a null parent
    // throws at addView.
    View root = inflater.inflate(R.layout.activity_map, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MapBinding bind(@NonNull View rootView) {
    // Holds the id being looked up; after a break it identifies the first child that was not
    // found.
    int id;
    missingId: {
      // Lookups run in field order, so when several ids are absent only the earliest is reported;
      // if btnBanner is absent, it is named whatever else is absent.
      id = R.id.btnBanner;
      ImageView btnBanner = ViewBindings.findChildViewById(rootView, id);
      if (btnBanner == null) {
        break missingId;
      }

      id = R.id.btnRemoveAds;
      ImageView btnRemoveAds = ViewBindings.findChildViewById(rootView, id);
      if (btnRemoveAds == null) {
        break missingId;
      }

      id = R.id.ivArrow;
      ImageView ivArrow = ViewBindings.findChildViewById(rootView, id);
      if (ivArrow == null) {
        break missingId;
      }

      id = R.id.ivBigKey;
      ImageView ivBigKey = ViewBindings.findChildViewById(rootView, id);
      if (ivBigKey == null) {
        break missingId;
      }

      id = R.id.ivBigKeyBg;
      ImageView ivBigKeyBg = ViewBindings.findChildViewById(rootView, id);
      if (ivBigKeyBg == null) {
        break missingId;
      }

      id = R.id.ivBigKeyBg2;
      ImageView ivBigKeyBg2 = ViewBindings.findChildViewById(rootView, id);
      if (ivBigKeyBg2 == null) {
        break missingId;
      }

      id = R.id.ivEnterKey;
      ImageView ivEnterKey = ViewBindings.findChildViewById(rootView, id);
      if (ivEnterKey == null) {
        break missingId;
      }

      id = R.id.ivKey;
      LottieAnimationView ivKey = ViewBindings.findChildViewById(rootView, id);
      if (ivKey == null) {
        break missingId;
      }

      id = R.id.ivLock;
      ImageView ivLock = ViewBindings.findChildViewById(rootView, id);
      if (ivLock == null) {
        break missingId;
      }

      id = R.id.ivNavigate;
      NavigateImageView ivNavigate = ViewBindings.findChildViewById(rootView, id);
      if (ivNavigate == null) {
        break missingId;
      }

      id = R.id.ivProgressKey;
      ImageView ivProgressKey = ViewBindings.findChildViewById(rootView, id);
      if (ivProgressKey == null) {
        break missingId;
      }

      id = R.id.ivProgressKeyAnim;
      ImageView ivProgressKeyAnim = ViewBindings.findChildViewById(rootView, id);
      if (ivProgressKeyAnim == null) {
        break missingId;
      }

      id = R.id.ivTownletMin;
      DrawingMinImgView ivTownletMin = ViewBindings.findChildViewById(rootView, id);
      if (ivTownletMin == null) {
        break missingId;
      }

      id = R.id.ivUserImg;
      LoaderImageView ivUserImg = ViewBindings.findChildViewById(rootView, id);
      if (ivUserImg == null) {
        break missingId;
      }

      id = R.id.ivUserKey;
      ImageView ivUserKey = ViewBindings.findChildViewById(rootView, id);
      if (ivUserKey == null) {
        break missingId;
      }

      id = R.id.ivUserLeft;
      RelativeLayout ivUserLeft = ViewBindings.findChildViewById(rootView, id);
      if (ivUserLeft == null) {
        break missingId;
      }

      id = R.id.ivUserLeftBg;
      ImageView ivUserLeftBg = ViewBindings.findChildViewById(rootView, id);
      if (ivUserLeftBg == null) {
        break missingId;
      }

      id = R.id.ivUserRight;
      RelativeLayout ivUserRight = ViewBindings.findChildViewById(rootView, id);
      if (ivUserRight == null) {
        break missingId;
      }

      id = R.id.ivUserRightBg;
      ImageView ivUserRightBg = ViewBindings.findChildViewById(rootView, id);
      if (ivUserRightBg == null) {
        break missingId;
      }

      id = R.id.lavBitmap;
      LargeBitmapView lavBitmap = ViewBindings.findChildViewById(rootView, id);
      if (lavBitmap == null) {
        break missingId;
      }

      // No lookup here, because mainLayout is rootView itself. Once every earlier child has been
      // found, a root of any other type fails here with ClassCastException.
      ConstraintLayout mainLayout = (ConstraintLayout) rootView;

      id = R.id.llEnter;
      LinearLayout llEnter = ViewBindings.findChildViewById(rootView, id);
      if (llEnter == null) {
        break missingId;
      }

      id = R.id.numberProgressMap;
      AnimProgressBar numberProgressMap = ViewBindings.findChildViewById(rootView, id);
      if (numberProgressMap == null) {
        break missingId;
      }

      id = R.id.rlBigKeyLayout;
      RelativeLayout rlBigKeyLayout = ViewBindings.findChildViewById(rootView, id);
      if (rlBigKeyLayout == null) {
        break missingId;
      }

      id = R.id.rlKey;
      RelativeLayout rlKey = ViewBindings.findChildViewById(rootView, id);
      if (rlKey == null) {
        break missingId;
      }

      id = R.id.rlProLayout;
      RelativeLayout rlProLayout = ViewBindings.findChildViewById(rootView, id);
      if (rlProLayout == null) {
        break missingId;
      }

      id = R.id.rlTownleLayout;
      RelativeLayout rlTownleLayout = ViewBindings.findChildViewById(rootView, id);
      if (rlTownleLayout == null) {
        break missingId;
      }

      id = R.id.rvKeys;
      RecyclerView rvKeys = ViewBindings.findChildViewById(rootView, id);
      if (rvKeys == null) {
        break missingId;
      }

      id = R.id.tvComingSoon;
      AutofitTextView tvComingSoon = ViewBindings.findChildViewById(rootView, id);
      if (tvComingSoon == null) {
        break missingId;
      }

      id = R.id.tvEnter;
      AutofitTextView tvEnter = ViewBindings.findChildViewById(rootView, id);
      if (tvEnter == null) {
        break missingId;
      }

      id = R.id.tvEnterGray;
      AutofitTextView tvEnterGray = ViewBindings.findChildViewById(rootView, id);
      if (tvEnterGray == null) {
        break missingId;
      }

      id = R.id.tvKey;
      TextView tvKey = ViewBindings.findChildViewById(rootView, id);
      if (tvKey == null) {
        break missingId;
      }

      id = R.id.tvKeyNum;
      TextView tvKeyNum = ViewBindings.findChildViewById(rootView, id);
      if (tvKeyNum == null) {
        break missingId;
      }

      id = R.id.tvNumber;
      TextView tvNumber = ViewBindings.findChildViewById(rootView, id);
      if (tvNumber == null) {
        break missingId;
      }

      id = R.id.tvUserName;
      TextView tvUserName = ViewBindings.findChildViewById(rootView, id);
      if (tvUserName == null) {
        break missingId;
      }

      id = R.id.viewGuide;
      View viewGuide = ViewBindings.findChildViewById(rootView, id);
      if (viewGuide == null) {
        break missingId;
      }

      // This is the last check; getting past it means every required child exists with its
      // declared type.
      id = R.id.viewPop;
      View viewPop = ViewBindings.findChildViewById(rootView, id);
      if (viewPop == null) {
        break missingId;
      }

      // The root is cast again here for rootView; it is the same object already assigned to
      // mainLayout.
      return new MapBinding((ConstraintLayout) rootView, btnBanner, btnRemoveAds, ivArrow, ivBigKey,
          ivBigKeyBg, ivBigKeyBg2, ivEnterKey, ivKey, ivLock, ivNavigate, ivProgressKey,
          ivProgressKeyAnim, ivTownletMin, ivUserImg, ivUserKey, ivUserLeft, ivUserLeftBg,
          ivUserRight, ivUserRightBg, lavBitmap, mainLayout, llEnter, numberProgressMap,
          rlBigKeyLayout, rlKey, rlProLayout, rlTownleLayout, rvKeys, tvComingSoon, tvEnter,
          tvEnterGray, tvKey, tvKeyNum, tvNumber, tvUserName, viewGuide, viewPop);
    }
    // Runs only after a break. getResourceName maps the stored id to a name such as
    // package:id/tvUserName, so a layout with every earlier id but without tvUserName gets that
    // name in the message. The error surfaces as a NullPointerException, not as an inflation
    // failure.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
