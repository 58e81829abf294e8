/*
 * Binds the guide fragment layout: an ImageButton, a FrameLayout, a LinearLayout and a ViewPager
 * under a ConstraintLayout root. Only the three-argument inflate is offered, followed by bind,
 * which checks the four ids in order and throws, naming the first missing one.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager.widget.ViewPager;

import com.evrarel.pixelworld.R;

public final class FragmentGuideBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton btnClose;

  /**
   * A FrameLayout, despite the cv prefix on its id and name.
   */
  @NonNull
  public final FrameLayout cvContent;

  @NonNull
  public final LinearLayout llTab;

  /**
   * This is the androidx.viewpager ViewPager; its pages and adapter are set outside this class.
   */
  @NonNull
  public final ViewPager vpGuide;

  private FragmentGuideBinding(@NonNull ConstraintLayout rootView, @NonNull ImageButton btnClose,
      @NonNull FrameLayout cvContent, @NonNull LinearLayout llTab, @NonNull ViewPager vpGuide) {
    this.rootView = rootView;
    this.btnClose = btnClose;
    this.cvContent = cvContent;
    this.llTab = llTab;
    this.vpGuide = vpGuide;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * There is no single-argument overload, so callers without a container pass null and false;
   * passing true with a null parent throws NullPointerException at addView.
   */
  @NonNull
  public static FragmentGuideBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is forced to false so the layout's own root, not the parent, reaches bind.
    View root = inflater.inflate(R.layout.fragment_guide, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentGuideBinding bind(@NonNull View rootView) {
    // Stops at the first missing child view and reports its id.
    int id;
    // Lookups run in declaration order, so when several views are missing, the first of btnClose,
    // cvContent, llTab and vpGuide is reported.
    missingId: {
      id = R.id.btnClose;
      ImageButton btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.cvContent;
      FrameLayout cvContent = ViewBindings.findChildViewById(rootView, id);
      if (cvContent == null) {
        break missingId;
      }

      id = R.id.llTab;
      LinearLayout llTab = ViewBindings.findChildViewById(rootView, id);
      if (llTab == null) {
        break missingId;
      }

      id = R.id.vpGuide;
      ViewPager vpGuide = ViewBindings.findChildViewById(rootView, id);
      if (vpGuide == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout; otherwise this cast throws ClassCastException.
      return new FragmentGuideBinding((ConstraintLayout) rootView, btnClose, cvContent, llTab,
          vpGuide);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
