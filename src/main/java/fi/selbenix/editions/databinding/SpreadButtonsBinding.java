/*
 * Gives typed access to the spread_buttons layout, a LinearLayout root with a bookmark ImageButton
 * and a share ImageButton. The inflate overloads build the tree and pass its root to bind, which
 * finds both buttons by ID, casts the root and returns the instance. An absent button makes bind
 * throw a NullPointerException naming its ID.
 */
package fi.selbenix.editions.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fi.selbenix.editions.R;

public final class SpreadButtonsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton bookmarkButton;

  @NonNull
  public final ImageButton shareButton;

  private SpreadButtonsBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton bookmarkButton, @NonNull ImageButton shareButton) {
    this.rootView = rootView;
    this.bookmarkButton = bookmarkButton;
    this.shareButton = shareButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SpreadButtonsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SpreadButtonsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout parameters here, and adding the root to it happens below
    // only when attachToParent is true, which then needs a non-null parent.
    View root = inflater.inflate(R.layout.spread_buttons, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SpreadButtonsBinding bind(@NonNull View rootView) {
    // Each lookup sets id first so the error can name the missing view.
    int id;
    missingId: {
      id = R.id.bookmarkButton;
      // The bookmark button is looked up first, so if both buttons are missing the error names
      // bookmarkButton.
      ImageButton bookmarkButton = ViewBindings.findChildViewById(rootView, id);
      if (bookmarkButton == null) {
        break missingId;
      }

      id = R.id.shareButton;
      ImageButton shareButton = ViewBindings.findChildViewById(rootView, id);
      if (shareButton == null) {
        break missingId;
      }

      // The cast runs only after both buttons were found, and a root of another type throws
      // ClassCastException.
      return new SpreadButtonsBinding((LinearLayout) rootView, bookmarkButton, shareButton);
    }
    // id is the last ID tried, which is the one whose lookup returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
