/*
 * Maps R.layout.activity_townlet_bigimg onto typed fields: drawing layouts and a DrawingImgView, a
 * horizontal scroll view, progress, reward and guide views, user images, a reward list, and a
 * nested TownletDialogBinding for an included section. inflate produces the view tree and defers
 * to bind; bind looks up each child in a fixed order, wraps the included section in its own
 * binding, and either throws naming the first missing id or builds the object through the private
 * constructor. Fields are final and set once.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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
import com.evrarel.pixelworld.drawboard.DrawingImgView;
import com.evrarel.pixelworld.ui.widget.AnimProgressBar;
import com.evrarel.pixelworld.ui.widget.LoaderImageView;
import com.evrarel.pixelworld.ui.widget.MyHorizontalScrollView;

public final class TownletBigImgBinding implements ViewBinding {
  /**
   * The root view of the layout, cast from bind's argument; kept private and exposed through
   * getRoot.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LottieAnimationView animationView;

  /**
   * Unlike the other fields this is a binding, not a view; reach the included views through it
   * rather than through a view of this class.
   */
  @NonNull
  public final TownletDialogBinding dialogMoreTownlet;

  @NonNull
  public final RelativeLayout drawingBgImgViewBgLayout;

  @NonNull
  public final RelativeLayout drawingBoardViewLayout;

  @NonNull
  public final DrawingImgView drawingImgView;

  @NonNull
  public final ImageView ivArrow;

  @NonNull
  public final ImageView ivBulb;

  @NonNull
  public final ImageView ivGuideArrow;

  @NonNull
  public final ImageView ivProgressBg;

  @NonNull
  public final LottieAnimationView ivReward;

  @NonNull
  public final LoaderImageView ivUser;

  @NonNull
  public final RelativeLayout ivUserLeft;

  @NonNull
  public final ConstraintLayout ivUserRight;

  @NonNull
  public final AnimProgressBar numberProgress;

  @NonNull
  public final RelativeLayout rlGuideDialog;

  @NonNull
  public final RelativeLayout rlProLayout;

  @NonNull
  public final RelativeLayout rlReward;

  /**
   * Holds the root itself, the same object getRoot() returns, not a separate child.
   */
  @NonNull
  public final ConstraintLayout containerLayout;

  @NonNull
  public final RecyclerView rvRewards;

  @NonNull
  public final MyHorizontalScrollView townletScrollView;

  @NonNull
  public final TextView tvNumberProgress;

  @NonNull
  public final TextView tvRewardNum;

  /**
   * Only bind calls this, after every argument has been checked non-null, which is what backs the
   * NonNull annotations on the fields.
   */
  private TownletBigImgBinding(@NonNull ConstraintLayout rootView,
      @NonNull LottieAnimationView animationView, @NonNull TownletDialogBinding dialogMoreTownlet,
      @NonNull RelativeLayout drawingBgImgViewBgLayout,
      @NonNull RelativeLayout drawingBoardViewLayout, @NonNull DrawingImgView drawingImgView,
      @NonNull ImageView ivArrow, @NonNull ImageView ivBulb, @NonNull ImageView ivGuideArrow,
      @NonNull ImageView ivProgressBg, @NonNull LottieAnimationView ivReward,
      @NonNull LoaderImageView ivUser, @NonNull RelativeLayout ivUserLeft,
      @NonNull ConstraintLayout ivUserRight, @NonNull AnimProgressBar numberProgress,
      @NonNull RelativeLayout rlGuideDialog, @NonNull RelativeLayout rlProLayout,
      @NonNull RelativeLayout rlReward, @NonNull ConstraintLayout containerLayout,
      @NonNull RecyclerView rvRewards, @NonNull MyHorizontalScrollView townletScrollView,
      @NonNull TextView tvNumberProgress, @NonNull TextView tvRewardNum) {
    this.rootView = rootView;
    this.animationView = animationView;
    this.dialogMoreTownlet = dialogMoreTownlet;
    this.drawingBgImgViewBgLayout = drawingBgImgViewBgLayout;
    this.drawingBoardViewLayout = drawingBoardViewLayout;
    this.drawingImgView = drawingImgView;
    this.ivArrow = ivArrow;
    this.ivBulb = ivBulb;
    this.ivGuideArrow = ivGuideArrow;
    this.ivProgressBg = ivProgressBg;
    this.ivReward = ivReward;
    this.ivUser = ivUser;
    this.ivUserLeft = ivUserLeft;
    this.ivUserRight = ivUserRight;
    this.numberProgress = numberProgress;
    this.rlGuideDialog = rlGuideDialog;
    this.rlProLayout = rlProLayout;
    this.rlReward = rlReward;
    this.containerLayout = containerLayout;
    this.rvRewards = rvRewards;
    this.townletScrollView = townletScrollView;
    this.tvNumberProgress = tvNumberProgress;
    this.tvRewardNum = tvRewardNum;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TownletBigImgBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout_ attributes produce no layout params until the view is
    // added somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TownletBigImgBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent supplies layout params but attach stays false, so root rather than parent is returned
    // and bound; addView then attaches it when requested, which needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_townlet_bigimg, parent, false);
    if (attachToParent) {
      // Attachment happens after inflation and before bind, so bind sees the view already in the
      // parent when requested.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TownletBigImgBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // Each lookup first stores its id in id, so a break carries the failing id out; with
    // animationView present and dialogMoreTownlet missing, the error names dialogMoreTownlet and
    // nothing after it is examined.
    missingId: {
      id = R.id.animationView;
      LottieAnimationView animationView = ViewBindings.findChildViewById(rootView, id);
      if (animationView == null) {
        break missingId;
      }

      id = R.id.dialogMoreTownlet;
      // Fetched as a plain View because the included section is wrapped by its own binding class
      // next.
      View dialogMoreTownlet = ViewBindings.findChildViewById(rootView, id);
      if (dialogMoreTownlet == null) {
        break missingId;
      }
      // Runs before the remaining lookups, so any exception raised inside
      // TownletDialogBinding.bind propagates from here directly and is not reported through this
      // method's missingId message.
      TownletDialogBinding binding_dialogMoreTownlet = TownletDialogBinding.bind(dialogMoreTownlet);

      id = R.id.drawingBgImgViewBgLayout;
      RelativeLayout drawingBgImgViewBgLayout = ViewBindings.findChildViewById(rootView, id);
      if (drawingBgImgViewBgLayout == null) {
        break missingId;
      }

      id = R.id.drawingBoardViewLayout;
      RelativeLayout drawingBoardViewLayout = ViewBindings.findChildViewById(rootView, id);
      if (drawingBoardViewLayout == null) {
        break missingId;
      }

      id = R.id.drawingImgView;
      // DrawingImgView, like the other app widget types here, is only located and cast; bind calls
      // nothing on it.
      DrawingImgView drawingImgView = ViewBindings.findChildViewById(rootView, id);
      if (drawingImgView == null) {
        break missingId;
      }

      id = R.id.ivArrow;
      ImageView ivArrow = ViewBindings.findChildViewById(rootView, id);
      if (ivArrow == null) {
        break missingId;
      }

      id = R.id.ivBulb;
      ImageView ivBulb = ViewBindings.findChildViewById(rootView, id);
      if (ivBulb == null) {
        break missingId;
      }

      id = R.id.ivGuideArrow;
      ImageView ivGuideArrow = ViewBindings.findChildViewById(rootView, id);
      if (ivGuideArrow == null) {
        break missingId;
      }

      id = R.id.ivProgressBg;
      ImageView ivProgressBg = ViewBindings.findChildViewById(rootView, id);
      if (ivProgressBg == null) {
        break missingId;
      }

      id = R.id.ivReward;
      // The generic lookup casts to the declared type at assignment; a view with this id of
      // another class throws ClassCastException rather than counting as missing.
      LottieAnimationView ivReward = ViewBindings.findChildViewById(rootView, id);
      if (ivReward == null) {
        break missingId;
      }

      id = R.id.ivUser;
      LoaderImageView ivUser = ViewBindings.findChildViewById(rootView, id);
      if (ivUser == null) {
        break missingId;
      }

      id = R.id.ivUserLeft;
      RelativeLayout ivUserLeft = ViewBindings.findChildViewById(rootView, id);
      if (ivUserLeft == null) {
        break missingId;
      }

      id = R.id.ivUserRight;
      ConstraintLayout ivUserRight = ViewBindings.findChildViewById(rootView, id);
      if (ivUserRight == null) {
        break missingId;
      }

      id = R.id.numberProgress;
      AnimProgressBar numberProgress = ViewBindings.findChildViewById(rootView, id);
      if (numberProgress == null) {
        break missingId;
      }

      id = R.id.rlGuideDialog;
      RelativeLayout rlGuideDialog = ViewBindings.findChildViewById(rootView, id);
      if (rlGuideDialog == null) {
        break missingId;
      }

      id = R.id.rlProLayout;
      RelativeLayout rlProLayout = ViewBindings.findChildViewById(rootView, id);
      if (rlProLayout == null) {
        break missingId;
      }

      id = R.id.rlReward;
      RelativeLayout rlReward = ViewBindings.findChildViewById(rootView, id);
      if (rlReward == null) {
        break missingId;
      }

      // Taken from the root without a lookup and without touching id, so a later miss still
      // reports its own id; the cast fails if the root is not a ConstraintLayout.
      ConstraintLayout containerLayout = (ConstraintLayout) rootView;

      id = R.id.rvRewards;
      RecyclerView rvRewards = ViewBindings.findChildViewById(rootView, id);
      if (rvRewards == null) {
        break missingId;
      }

      id = R.id.townletScrollView;
      MyHorizontalScrollView townletScrollView = ViewBindings.findChildViewById(rootView, id);
      if (townletScrollView == null) {
        break missingId;
      }

      id = R.id.tvNumberProgress;
      TextView tvNumberProgress = ViewBindings.findChildViewById(rootView, id);
      if (tvNumberProgress == null) {
        break missingId;
      }

      id = R.id.tvRewardNum;
      // Last lookup; a miss here means every earlier view was found.
      TextView tvRewardNum = ViewBindings.findChildViewById(rootView, id);
      if (tvRewardNum == null) {
        break missingId;
      }

      // Reached only after all twenty-one lookups and the nested bind succeeded; the included
      // binding is passed in place of its raw view.
      return new TownletBigImgBinding((ConstraintLayout) rootView, animationView,
          binding_dialogMoreTownlet, drawingBgImgViewBgLayout, drawingBoardViewLayout,
          drawingImgView, ivArrow, ivBulb, ivGuideArrow, ivProgressBg, ivReward, ivUser, ivUserLeft,
          ivUserRight, numberProgress, rlGuideDialog, rlProLayout, rlReward, containerLayout,
          rvRewards, townletScrollView, tvNumberProgress, tvRewardNum);
    }
    // getResourceName turns the failing numeric id into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
