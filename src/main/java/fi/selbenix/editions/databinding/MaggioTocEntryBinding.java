/*
 * Gives typed access to the five TextViews of the maggio_toc_entry layout, whose root is a
 * LinearLayout. The inflate overloads build a fresh tree and pass its root to bind; bind can also
 * be called on a root that already exists. bind looks up the labels one after another in a fixed
 * order, stopping at the first one that is absent and throwing a NullPointerException with that
 * ID's resource name. Only when every label is found does it cast the root and return an instance
 * whose final fields keep these references.
 */
package fi.selbenix.editions.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fi.selbenix.editions.R;

public final class MaggioTocEntryBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView maggioTocEntryAuthorLabel;

  @NonNull
  public final TextView maggioTocEntryDescriptionLabel;

  @NonNull
  public final TextView maggioTocEntryKickerLabel;

  @NonNull
  public final TextView maggioTocEntryPageNumberLabel;

  @NonNull
  public final TextView maggioTocEntryTitleLabel;

  private MaggioTocEntryBinding(@NonNull LinearLayout rootView,
      @NonNull TextView maggioTocEntryAuthorLabel,
      @NonNull TextView maggioTocEntryDescriptionLabel, @NonNull TextView maggioTocEntryKickerLabel,
      @NonNull TextView maggioTocEntryPageNumberLabel, @NonNull TextView maggioTocEntryTitleLabel) {
    this.rootView = rootView;
    this.maggioTocEntryAuthorLabel = maggioTocEntryAuthorLabel;
    this.maggioTocEntryDescriptionLabel = maggioTocEntryDescriptionLabel;
    this.maggioTocEntryKickerLabel = maggioTocEntryKickerLabel;
    this.maggioTocEntryPageNumberLabel = maggioTocEntryPageNumberLabel;
    this.maggioTocEntryTitleLabel = maggioTocEntryTitleLabel;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MaggioTocEntryBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent and no attaching, the caller receives a detached root it must add to a
    // container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MaggioTocEntryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent here only lets the root's layout attributes be resolved against it; the tree
    // is never attached by this call, and the check below does the attaching.
    View root = inflater.inflate(R.layout.maggio_toc_entry, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MaggioTocEntryBinding bind(@NonNull View rootView) {
    // Each lookup sets id first so the error can name the missing view.
    int id;
    missingId: {
      // The lookup order is author, description, kicker, page number, title; that order decides
      // which ID an error reports when several labels are missing.
      id = R.id.maggioTocEntryAuthorLabel;
      TextView maggioTocEntryAuthorLabel = ViewBindings.findChildViewById(rootView, id);
      if (maggioTocEntryAuthorLabel == null) {
        break missingId;
      }

      id = R.id.maggioTocEntryDescriptionLabel;
      TextView maggioTocEntryDescriptionLabel = ViewBindings.findChildViewById(rootView, id);
      if (maggioTocEntryDescriptionLabel == null) {
        break missingId;
      }

      id = R.id.maggioTocEntryKickerLabel;
      TextView maggioTocEntryKickerLabel = ViewBindings.findChildViewById(rootView, id);
      if (maggioTocEntryKickerLabel == null) {
        break missingId;
      }

      id = R.id.maggioTocEntryPageNumberLabel;
      TextView maggioTocEntryPageNumberLabel = ViewBindings.findChildViewById(rootView, id);
      if (maggioTocEntryPageNumberLabel == null) {
        break missingId;
      }

      // Reaching this point means the four earlier labels were found, so a failure now can only
      // name the title label.
      id = R.id.maggioTocEntryTitleLabel;
      TextView maggioTocEntryTitleLabel = ViewBindings.findChildViewById(rootView, id);
      if (maggioTocEntryTitleLabel == null) {
        break missingId;
      }

      // Casting happens after all five lookups, so a root that is not a LinearLayout throws
      // ClassCastException rather than the missing-view error.
      return new MaggioTocEntryBinding((LinearLayout) rootView, maggioTocEntryAuthorLabel,
          maggioTocEntryDescriptionLabel, maggioTocEntryKickerLabel, maggioTocEntryPageNumberLabel,
          maggioTocEntryTitleLabel);
    }
    // For example, if both the kicker and title labels are absent, the break at the kicker leaves
    // id set to maggioTocEntryKickerLabel, and only that name appears in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
