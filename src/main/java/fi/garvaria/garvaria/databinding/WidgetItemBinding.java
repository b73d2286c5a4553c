/*
 * Binds the widget_item layout, whose LinearLayout root carries an image and two text views, into
 * a binding object with typed fields. Views come from inflate or from an existing view handed to
 * bind. Unlike the child views, the widgetItem field is the root itself, so bind searches ids for
 * only three views and throws, naming the first missing one, if any lookup fails.
 */
package fi.garvaria.garvaria.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fi.garvaria.garvaria.R;

/**
 * A view binding for R.layout.widget_item.
 */
public final class WidgetItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout widgetItem;

  @NonNull
  public final ImageView widgetItemImageView;

  @NonNull
  public final TextView widgetItemPublishedDateTextView;

  @NonNull
  public final TextView widgetItemTitleTextView;

  private WidgetItemBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout widgetItem,
      @NonNull ImageView widgetItemImageView,
      @NonNull TextView widgetItemPublishedDateTextView,
      @NonNull TextView widgetItemTitleTextView) {
    this.rootView = rootView;
    this.widgetItem = widgetItem;
    this.widgetItemImageView = widgetItemImageView;
    this.widgetItemPublishedDateTextView = widgetItemPublishedDateTextView;
    this.widgetItemTitleTextView = widgetItemTitleTextView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WidgetItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached, with no parent to supply layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is kept false so the inflater returns the item root; the parent, if given, only
    // supplies layout parameters.
    View root = inflater.inflate(R.layout.widget_item, parent, false);
    // Requesting attachment with a null parent fails at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetItemBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // widgetItem is taken by casting the root rather than by a lookup, so it refers to the same
      // object as rootView. The cast requires a LinearLayout root.
      LinearLayout widgetItem = (LinearLayout) rootView;

      // Each id is stored before its lookup so that a break reports the right view. For example,
      // if the published-date view is missing, id stays R.id.widget_item_published_date_text_view,
      // and the title lookup is skipped.
      id = R.id.widget_item_image_view;
      ImageView widgetItemImageView = ViewBindings.findChildViewById(rootView, id);
      if (widgetItemImageView == null) {
        break missingId;
      }

      id = R.id.widget_item_published_date_text_view;
      TextView widgetItemPublishedDateTextView = ViewBindings.findChildViewById(rootView, id);
      if (widgetItemPublishedDateTextView == null) {
        break missingId;
      }

      id = R.id.widget_item_title_text_view;
      TextView widgetItemTitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (widgetItemTitleTextView == null) {
        break missingId;
      }

      // rootView and widgetItem are passed as the same LinearLayout, so getRoot and widgetItem
      // return one view.
      return new WidgetItemBinding((LinearLayout) rootView, widgetItem, widgetItemImageView,
          widgetItemPublishedDateTextView, widgetItemTitleTextView);
    }
    // Turns the stored id into a resource name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
