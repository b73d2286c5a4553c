/*
 * Gives typed access to the views of the activity_issue_reading layout, whose root is a
 * DrawerLayout holding a FrameLayout and a ListView. Either inflate overload builds the view tree
 * from that layout and passes its root to bind, or a caller can hand an already inflated root
 * straight to bind. bind finds each required child by ID, casts the root, and returns an instance
 * whose final fields are set once and not changed afterwards. A missing child ends in a
 * NullPointerException that names its ID.
 */
package fi.selbenix.editions.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fi.selbenix.editions.R;

public final class ActivityIssueReadingBinding implements ViewBinding {
  @NonNull
  private final DrawerLayout rootView;

  @NonNull
  public final FrameLayout maggioReaderIssueContentLayout;

  @NonNull
  public final DrawerLayout maggioReaderIssueReadingActivityDrawerLayout;

  @NonNull
  public final ListView maggioReaderIssueTocListView;

  private ActivityIssueReadingBinding(@NonNull DrawerLayout rootView,
      @NonNull FrameLayout maggioReaderIssueContentLayout,
      @NonNull DrawerLayout maggioReaderIssueReadingActivityDrawerLayout,
      @NonNull ListView maggioReaderIssueTocListView) {
    this.rootView = rootView;
    this.maggioReaderIssueContentLayout = maggioReaderIssueContentLayout;
    this.maggioReaderIssueReadingActivityDrawerLayout = maggioReaderIssueReadingActivityDrawerLayout;
    this.maggioReaderIssueTocListView = maggioReaderIssueTocListView;
  }

  @Override
  @NonNull
  public DrawerLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityIssueReadingBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the root gets no LayoutParams from a container until a caller adds it
    // somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityIssueReadingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the root's layout attributes are resolved against it, and
    // attaching is left to the next lines; attachToParent true with a null parent throws at
    // addView.
    View root = inflater.inflate(R.layout.activity_issue_reading, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityIssueReadingBinding bind(@NonNull View rootView) {
    // Each lookup sets id first so the error can name the missing view.
    int id;
    missingId: {
      id = R.id.maggioReaderIssueContentLayout;
      FrameLayout maggioReaderIssueContentLayout = ViewBindings.findChildViewById(rootView, id);
      if (maggioReaderIssueContentLayout == null) {
        break missingId;
      }

      // The drawer is the root itself, so it needs no lookup and cannot be missing;
      // findChildViewById searches only the views below the root.
      DrawerLayout maggioReaderIssueReadingActivityDrawerLayout = (DrawerLayout) rootView;

      id = R.id.maggioReaderIssueTocListView;
      ListView maggioReaderIssueTocListView = ViewBindings.findChildViewById(rootView, id);
      if (maggioReaderIssueTocListView == null) {
        break missingId;
      }

      // A root that is not a DrawerLayout throws ClassCastException at the cast above, but only
      // once the content layout has been found.
      return new ActivityIssueReadingBinding((DrawerLayout) rootView,
          maggioReaderIssueContentLayout, maggioReaderIssueReadingActivityDrawerLayout,
          maggioReaderIssueTocListView);
    }
    // id still holds the lookup that failed: if only the ListView is absent, the message names
    // maggioReaderIssueTocListView and not the content layout found before it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
