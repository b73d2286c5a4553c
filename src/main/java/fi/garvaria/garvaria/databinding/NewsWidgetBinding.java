/*
 * Wraps the news_widget layout in a binding whose fields give direct access to the article list,
 * the not-working text, the toolbar, the empty-state container and the refresh button. Callers
 * obtain it through inflate or by passing an existing view to bind. bind checks the five ids in
 * sequence and throws, naming the first one it cannot find, so a returned binding always has all
 * five views.
 */
package fi.garvaria.garvaria.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fi.garvaria.garvaria.R;

/**
 * A view binding for R.layout.news_widget.
 */
public final class NewsWidgetBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ListView articleList;

  @NonNull
  public final TextView notWorking;

  @NonNull
  public final RelativeLayout toolbar;

  @NonNull
  public final RelativeLayout widgetMainEmpty;

  @NonNull
  public final ImageButton widgetMainRefreshButton;

  private NewsWidgetBinding(@NonNull RelativeLayout rootView, @NonNull ListView articleList,
      @NonNull TextView notWorking, @NonNull RelativeLayout toolbar,
      @NonNull RelativeLayout widgetMainEmpty, @NonNull ImageButton widgetMainRefreshButton) {
    this.rootView = rootView;
    this.articleList = articleList;
    this.notWorking = notWorking;
    this.toolbar = toolbar;
    this.widgetMainEmpty = widgetMainEmpty;
    this.widgetMainRefreshButton = widgetMainRefreshButton;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NewsWidgetBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so no layout parameters are derived for the root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NewsWidgetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachment off keeps the new root as the return value; the parent only shapes
    // its layout parameters.
    View root = inflater.inflate(R.layout.news_widget, parent, false);
    // When attachment is requested, the parent must be non-null because addView is invoked on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NewsWidgetBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in order, and each records its id first so the failure path knows which one
    // failed. For example, with not_working absent, id is R.id.not_working at the break, and
    // toolbar, widget_main_empty and widget_main_refresh_button are never searched.
    missingId: {
      id = R.id.articleList;
      ListView articleList = ViewBindings.findChildViewById(rootView, id);
      if (articleList == null) {
        break missingId;
      }

      id = R.id.not_working;
      TextView notWorking = ViewBindings.findChildViewById(rootView, id);
      if (notWorking == null) {
        break missingId;
      }

      id = R.id.toolbar;
      RelativeLayout toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.widget_main_empty;
      RelativeLayout widgetMainEmpty = ViewBindings.findChildViewById(rootView, id);
      if (widgetMainEmpty == null) {
        break missingId;
      }

      id = R.id.widget_main_refresh_button;
      ImageButton widgetMainRefreshButton = ViewBindings.findChildViewById(rootView, id);
      if (widgetMainRefreshButton == null) {
        break missingId;
      }

      // The root must be a RelativeLayout for this cast to succeed.
      return new NewsWidgetBinding((RelativeLayout) rootView, articleList, notWorking, toolbar,
          widgetMainEmpty, widgetMainRefreshButton);
    }
    // Converts the recorded id to its resource name for a readable error.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
