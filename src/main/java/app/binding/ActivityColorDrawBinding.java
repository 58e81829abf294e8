/*
 * Gives typed access to the drawing screen's views: three ImageView controls, a custom
 * DrawingBoardView, an ImageView, a LinearLayout toolbar, a RelativeLayout area, two
 * RecyclerViews, a custom RibbonView and a plain View. It is created by inflating
 * R.layout.activity_color_draw and then running bind, which looks up each id in a fixed order and
 * throws, naming the first missing one. Several fields are named differently from their ids
 * (toolbar from llToolbar, drawArea from rlDraw, colorsList from rvColors, propsList from rvProps,
 * ribbonView from rvRibbon, drawBoardCover from vDrawBoardCover), so search the layout by id
 * rather than by field name.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evrarel.pixelworld.R;
import com.evrarel.pixelworld.drawboard.DrawingBoardView;
import com.evrarel.pixelworld.ui.widget.RibbonView;

public final class ActivityColorDrawBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView btnBack;

  @NonNull
  public final ImageView btnHelp;

  @NonNull
  public final ImageView btnReset;

  /**
   * rootLayout is the very same object as rootView, so getRoot() and this field are
   * interchangeable.
   */
  @NonNull
  public final ConstraintLayout rootLayout;

  /**
   * The view under R.id.drawingBoardView must be exactly this custom class or a subclass;
   * otherwise the assignment in bind throws ClassCastException.
   */
  @NonNull
  public final DrawingBoardView drawingBoardView;

  @NonNull
  public final ImageView ivDrawing;

  @NonNull
  public final LinearLayout toolbar;

  @NonNull
  public final RelativeLayout drawArea;

  @NonNull
  public final RecyclerView colorsList;

  @NonNull
  public final RecyclerView propsList;

  /**
   * RibbonView is a custom widget class, not a RecyclerView, even though its id starts with rv.
   */
  @NonNull
  public final RibbonView ribbonView;

  @NonNull
  public final View drawBoardCover;

  private ActivityColorDrawBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView btnBack,
      @NonNull ImageView btnHelp, @NonNull ImageView btnReset,
      @NonNull ConstraintLayout rootLayout, @NonNull DrawingBoardView drawingBoardView,
      @NonNull ImageView ivDrawing, @NonNull LinearLayout toolbar,
      @NonNull RelativeLayout drawArea, @NonNull RecyclerView colorsList,
      @NonNull RecyclerView propsList, @NonNull RibbonView ribbonView, @NonNull View drawBoardCover) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnHelp = btnHelp;
    this.btnReset = btnReset;
    this.rootLayout = rootLayout;
    this.drawingBoardView = drawingBoardView;
    this.ivDrawing = ivDrawing;
    this.toolbar = toolbar;
    this.drawArea = drawArea;
    this.colorsList = colorsList;
    this.propsList = propsList;
    this.ribbonView = ribbonView;
    this.drawBoardCover = drawBoardCover;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityColorDrawBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the returned root is detached and carries no parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityColorDrawBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is not allowed to attach, so bind always gets this layout's root; attaching
    // with a null parent throws NullPointerException.
    View root = inflater.inflate(R.layout.activity_color_draw, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityColorDrawBinding bind(@NonNull View rootView) {
    // Stops at the first missing child view and reports its id.
    int id;
    missingId: {
      id = R.id.btnBack;
      ImageView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnHelp;
      ImageView btnHelp = ViewBindings.findChildViewById(rootView, id);
      if (btnHelp == null) {
        break missingId;
      }

      id = R.id.btnReset;
      ImageView btnReset = ViewBindings.findChildViewById(rootView, id);
      if (btnReset == null) {
        break missingId;
      }

      // The root is taken by a cast because findChildViewById searches only the root's descendants
      // and never returns the root itself; a non-ConstraintLayout root fails here with
      // ClassCastException before the remaining lookups run.
      ConstraintLayout rootLayout = (ConstraintLayout) rootView;

      id = R.id.drawingBoardView;
      DrawingBoardView drawingBoardView = ViewBindings.findChildViewById(rootView, id);
      if (drawingBoardView == null) {
        break missingId;
      }

      id = R.id.ivDrawing;
      ImageView ivDrawing = ViewBindings.findChildViewById(rootView, id);
      if (ivDrawing == null) {
        break missingId;
      }

      // The llToolbar id is stored in the field named toolbar.
      id = R.id.llToolbar;
      LinearLayout toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The rlDraw id is stored in drawArea.
      id = R.id.rlDraw;
      RelativeLayout drawArea = ViewBindings.findChildViewById(rootView, id);
      if (drawArea == null) {
        break missingId;
      }

      // rvColors and rvProps below become colorsList and propsList; both are RecyclerViews.
      id = R.id.rvColors;
      RecyclerView colorsList = ViewBindings.findChildViewById(rootView, id);
      if (colorsList == null) {
        break missingId;
      }

      id = R.id.rvProps;
      RecyclerView propsList = ViewBindings.findChildViewById(rootView, id);
      if (propsList == null) {
        break missingId;
      }

      // The rvRibbon id must point to a RibbonView; a RecyclerView under this id would throw
      // ClassCastException.
      id = R.id.rvRibbon;
      RibbonView ribbonView = ViewBindings.findChildViewById(rootView, id);
      if (ribbonView == null) {
        break missingId;
      }

      id = R.id.vDrawBoardCover;
      View drawBoardCover = ViewBindings.findChildViewById(rootView, id);
      if (drawBoardCover == null) {
        break missingId;
      }

      // rootView is cast again for the private root, giving the same instance that rootLayout
      // already holds.
      return new ActivityColorDrawBinding((ConstraintLayout) rootView, btnBack, btnHelp, btnReset,
          rootLayout, drawingBoardView, ivDrawing, toolbar, drawArea, colorsList, propsList,
          ribbonView, drawBoardCover);
    }
    // The message carries the full resource name of the first id that was not found; later ids are
    // never checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
