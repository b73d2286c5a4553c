/*
 * Inflates or wraps the fingerpori_widget layout and keeps its five named child views in final
 * fields, so callers reach them without repeated id lookups. Both inflate overloads end in bind,
 * which looks the views up in a fixed order and builds the binding only if all of them are found.
 */
package fi.garvaria.garvaria.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fi.garvaria.garvaria.R;

/**
 * A view binding for R.layout.fingerpori_widget.
 */
public final class FingerporiWidgetBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RelativeLayout BottomContainer;

  @NonNull
  public final RelativeLayout FingerporiContainer;

  @NonNull
  public final ImageView FingerporiImageView;

  @NonNull
  public final ImageView fingerporiTitle;

  @NonNull
  public final ImageView ilLogo;

  private FingerporiWidgetBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout BottomContainer, @NonNull RelativeLayout FingerporiContainer,
      @NonNull ImageView FingerporiImageView, @NonNull ImageView fingerporiTitle,
      @NonNull ImageView ilLogo) {
    this.rootView = rootView;
    this.BottomContainer = BottomContainer;
    this.FingerporiContainer = FingerporiContainer;
    this.FingerporiImageView = FingerporiImageView;
    this.fingerporiTitle = fingerporiTitle;
    this.ilLogo = ilLogo;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FingerporiWidgetBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attachment, so the root gets no layout parameters from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FingerporiWidgetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout parameters for the root.
    // Attachment is done by hand below, because inflating with true would return the parent
    // instead of the new root; a true attachToParent therefore needs a non-null parent.
    View root = inflater.inflate(R.layout.fingerpori_widget, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FingerporiWidgetBinding bind(@NonNull View rootView) {
    int id;
    // Each step stores its id before searching, so a break leaves id naming the view that was
    // absent. For example, if FingerporiImageView is missing, the block exits with id equal to
    // R.id.FingerporiImageView, and the title and logo lookups never run.
    missingId: {
      id = R.id.BottomContainer;
      RelativeLayout BottomContainer = ViewBindings.findChildViewById(rootView, id);
      if (BottomContainer == null) {
        break missingId;
      }

      id = R.id.FingerporiContainer;
      RelativeLayout FingerporiContainer = ViewBindings.findChildViewById(rootView, id);
      if (FingerporiContainer == null) {
        break missingId;
      }

      id = R.id.FingerporiImageView;
      ImageView FingerporiImageView = ViewBindings.findChildViewById(rootView, id);
      if (FingerporiImageView == null) {
        break missingId;
      }

      id = R.id.fingerpori_title;
      ImageView fingerporiTitle = ViewBindings.findChildViewById(rootView, id);
      if (fingerporiTitle == null) {
        break missingId;
      }

      id = R.id.il_logo;
      ImageView ilLogo = ViewBindings.findChildViewById(rootView, id);
      if (ilLogo == null) {
        break missingId;
      }

      // Reached only when all five lookups succeed; the cast requires the layout's root to be a
      // RelativeLayout.
      return new FingerporiWidgetBinding((RelativeLayout) rootView, BottomContainer,
          FingerporiContainer, FingerporiImageView, fingerporiTitle, ilLogo);
    }
    // getResourceName turns the saved numeric id into its readable package:type/entry name for the
    // exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
