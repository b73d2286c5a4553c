/*
 * Wraps the widget_loading layout, whose binding exposes only its RelativeLayout root because the
 * layout has no views bound by id. inflate creates the view and passes it to bind.
 */
package fi.garvaria.garvaria.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import fi.garvaria.garvaria.R;

/**
 * A view binding for R.layout.widget_loading.
 */
public final class WidgetLoadingBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  private WidgetLoadingBinding(@NonNull RelativeLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WidgetLoadingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetLoadingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout parameters; attachment stays manual, so a true flag needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.widget_loading, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetLoadingBinding bind(@NonNull View rootView) {
    // With no child lookups to fail, this explicit check is the only guard against a null root.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The cast requires the root to be a RelativeLayout.
    return new WidgetLoadingBinding((RelativeLayout) rootView);
  }
}
