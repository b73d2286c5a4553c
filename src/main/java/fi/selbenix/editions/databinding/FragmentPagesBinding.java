/*
 * Gives typed access to the fragment_pages layout: a RelativeLayout root with a SpreadPager and a
 * GridImageButton below it. The inflate overloads create the tree and hand its root to bind, which
 * finds both children by ID, casts the root and builds the instance. If either child is absent,
 * bind throws a NullPointerException naming the first ID that was not found.
 */
package fi.selbenix.editions.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fi.selbenix.editions.R;
import fi.selbenix.editions.reader.view.GridImageButton;
import fi.selbenix.editions.reader.view.SpreadPager;

public final class FragmentPagesBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final SpreadPager maggioReaderSpreadsPager;

  @NonNull
  public final GridImageButton showThumbnailGridButton;

  private FragmentPagesBinding(@NonNull RelativeLayout rootView,
      @NonNull SpreadPager maggioReaderSpreadsPager,
      @NonNull GridImageButton showThumbnailGridButton) {
    this.rootView = rootView;
    this.maggioReaderSpreadsPager = maggioReaderSpreadsPager;
    this.showThumbnailGridButton = showThumbnailGridButton;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPagesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPagesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false and then calling addView keeps the returned root equal to
    // the layout's own root, which bind needs to cast as a RelativeLayout.
    View root = inflater.inflate(R.layout.fragment_pages, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPagesBinding bind(@NonNull View rootView) {
    // Each lookup sets id first so the error can name the missing view.
    int id;
    missingId: {
      // Lookups run pager first, then button, so when both are missing the error reports the
      // pager's ID.
      id = R.id.maggioReaderSpreadsPager;
      SpreadPager maggioReaderSpreadsPager = ViewBindings.findChildViewById(rootView, id);
      if (maggioReaderSpreadsPager == null) {
        break missingId;
      }

      id = R.id.show_thumbnail_grid_button;
      GridImageButton showThumbnailGridButton = ViewBindings.findChildViewById(rootView, id);
      if (showThumbnailGridButton == null) {
        break missingId;
      }

      // A root that is not a RelativeLayout throws ClassCastException here, and only after both
      // children were found.
      return new FragmentPagesBinding((RelativeLayout) rootView, maggioReaderSpreadsPager,
          showThumbnailGridButton);
    }
    // getResourceName gives the full resource name of the failed ID, so the message shows which of
    // the two views is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
