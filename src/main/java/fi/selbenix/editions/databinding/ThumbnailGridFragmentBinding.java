/*
 * Gives typed access to the thumbnail_grid_fragment layout: a LinearLayout root holding an
 * ImageButton, a TextView, a GridView and an appcompat Toolbar. The inflate overloads build the
 * tree from that layout and pass its root to bind, which may also receive a root inflated
 * elsewhere. bind looks up the four children in a fixed order, stopping at the first absent one
 * with a NullPointerException that names its ID. When all are present it casts the root and stores
 * the references in final fields that are not reassigned.
 */
package fi.selbenix.editions.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fi.selbenix.editions.R;

public final class ThumbnailGridFragmentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton thumbnailGridTocButton;

  @NonNull
  public final TextView thumbnailGridToolbarTitle;

  @NonNull
  public final GridView thumbnailGridView;

  /**
   * An androidx.appcompat Toolbar, so the layout must declare that class for this field's type to
   * match.
   */
  @NonNull
  public final Toolbar toolbar;

  private ThumbnailGridFragmentBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton thumbnailGridTocButton,
      @NonNull TextView thumbnailGridToolbarTitle, @NonNull GridView thumbnailGridView,
      @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.thumbnailGridTocButton = thumbnailGridTocButton;
    this.thumbnailGridToolbarTitle = thumbnailGridToolbarTitle;
    this.thumbnailGridView = thumbnailGridView;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ThumbnailGridFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    // Passing no parent and false returns a root that is not attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ThumbnailGridFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only to resolve the root's layout attributes; attaching is done by the
    // addView below, which throws if attachToParent is true and parent is null.
    View root = inflater.inflate(R.layout.thumbnail_grid_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ThumbnailGridFragmentBinding bind(@NonNull View rootView) {
    // Each lookup sets id first so the error can name the missing view.
    int id;
    missingId: {
      // Lookups run TOC button, toolbar title, grid view, toolbar, so a layout missing several of
      // them reports the earliest in this order.
      id = R.id.thumbnail_grid_toc_button;
      ImageButton thumbnailGridTocButton = ViewBindings.findChildViewById(rootView, id);
      if (thumbnailGridTocButton == null) {
        break missingId;
      }

      id = R.id.thumbnail_grid_toolbar_title;
      TextView thumbnailGridToolbarTitle = ViewBindings.findChildViewById(rootView, id);
      if (thumbnailGridToolbarTitle == null) {
        break missingId;
      }

      id = R.id.thumbnail_grid_view;
      GridView thumbnailGridView = ViewBindings.findChildViewById(rootView, id);
      if (thumbnailGridView == null) {
        break missingId;
      }

      // The title TextView is found before the toolbar, and findChildViewById searches the whole
      // tree below the root, so the title need not sit inside the toolbar for this to succeed.
      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Reached only when all four lookups succeeded; a root that is not a LinearLayout throws
      // ClassCastException here.
      return new ThumbnailGridFragmentBinding((LinearLayout) rootView, thumbnailGridTocButton,
          thumbnailGridToolbarTitle, thumbnailGridView, toolbar);
    }
    // If only the grid view is missing, id holds thumbnail_grid_view at the break, so the message
    // names that view and not the toolbar after it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
