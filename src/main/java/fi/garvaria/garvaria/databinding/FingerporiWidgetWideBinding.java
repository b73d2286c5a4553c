/*
 * Binds the fingerpori_widget_wide layout, the wide variant of the picture widget, to typed fields
 * for its image, container, top bar, black title and logo. Inflation and binding follow the same
 * path: the layout is inflated unattached and optionally added to a parent, then bind resolves
 * each child by id and either returns a complete binding or throws for the first id it could not
 * find.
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
 * A view binding for R.layout.fingerpori_widget_wide.
 */
public final class FingerporiWidgetWideBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView FingerporiWideImageView;

  @NonNull
  public final RelativeLayout FingerporiWideWidgetContainer;

  @NonNull
  public final RelativeLayout TopBar;

  @NonNull
  public final ImageView fingerporiTitleBlack;

  @NonNull
  public final ImageView logo;

  private FingerporiWidgetWideBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView FingerporiWideImageView,
      @NonNull RelativeLayout FingerporiWideWidgetContainer, @NonNull RelativeLayout TopBar,
      @NonNull ImageView fingerporiTitleBlack, @NonNull ImageView logo) {
    this.rootView = rootView;
    this.FingerporiWideImageView = FingerporiWideImageView;
    this.FingerporiWideWidgetContainer = FingerporiWideWidgetContainer;
    this.TopBar = TopBar;
    this.fingerporiTitleBlack = fingerporiTitleBlack;
    this.logo = logo;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FingerporiWidgetWideBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience form that inflates detached; the root receives no container layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FingerporiWidgetWideBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent lets the inflater give the root suitable layout parameters, while the
    // false flag keeps the returned view as the new root rather than the parent.
    View root = inflater.inflate(R.layout.fingerpori_widget_wide, parent, false);
    // Manual attachment calls addView on the parent directly, so a true flag with a null parent
    // fails here.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FingerporiWidgetWideBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block acts as an early exit: any null lookup breaks out with id still holding
    // that lookup's value. For example, if TopBar is absent, id stays R.id.TopBar and the
    // fingerpori_title_black and logo checks are skipped.
    missingId: {
      id = R.id.FingerporiWideImageView;
      ImageView FingerporiWideImageView = ViewBindings.findChildViewById(rootView, id);
      if (FingerporiWideImageView == null) {
        break missingId;
      }

      id = R.id.FingerporiWideWidgetContainer;
      RelativeLayout FingerporiWideWidgetContainer = ViewBindings.findChildViewById(rootView, id);
      if (FingerporiWideWidgetContainer == null) {
        break missingId;
      }

      id = R.id.TopBar;
      RelativeLayout TopBar = ViewBindings.findChildViewById(rootView, id);
      if (TopBar == null) {
        break missingId;
      }

      id = R.id.fingerpori_title_black;
      ImageView fingerporiTitleBlack = ViewBindings.findChildViewById(rootView, id);
      if (fingerporiTitleBlack == null) {
        break missingId;
      }

      id = R.id.logo;
      ImageView logo = ViewBindings.findChildViewById(rootView, id);
      if (logo == null) {
        break missingId;
      }

      // Built only after every field is non-null, which keeps the @NonNull promise on the public
      // fields; a root that is not a RelativeLayout fails at this cast.
      return new FingerporiWidgetWideBinding((RelativeLayout) rootView, FingerporiWideImageView,
          FingerporiWideWidgetContainer, TopBar, fingerporiTitleBlack, logo);
    }
    // The stored id becomes a resource name so the exception identifies which required view the
    // layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
