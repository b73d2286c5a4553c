/*
 * Keeps a ListView that is also the drawer view of a DrawerLayout in step with one shared article
 * list. setTocList swaps the list, sets the drawer's lock mode from it and refreshes the adapter,
 * which builds a row per article. The constructor wires row taps to the Listener and forwards the
 * drawer's opened and closed events to it. openDrawer picks the row for a page before opening, and
 * every method that opens, closes or queries the drawer passes the ListView as the drawer view.
 */
package fi.selbenix.editions.reader.view.toc;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.drawerlayout.widget.DrawerLayout;

import fi.selbenix.editions.databinding.MaggioTocEntryBinding;
import fi.selbenix.editions.reader.model.Article;
import fi.selbenix.editions.reader.model.Page;

import java.util.ArrayList;
import java.util.List;

/**
 * The table of contents: the issue's articles in the drawer's list. A tap on an article closes
 * the drawer and goes to its first page. The drawer stays closed while there are no articles.
 */
public class TocViewManager {

    /**
     * Callbacks for the owner. onTocOpened and onTocClosed come from the DrawerLayout's listener,
     * so they fire once the drawer is fully open or fully closed.
     */
    public interface Listener {
        void onTocItemClicked(Page page);

        void onTocOpened();

        void onTocClosed();
    }

    private final ListView mListView;
    private final DrawerLayout mDrawerLayout;
    /**
     * Starts empty, so getCount and canDrawerOpen work before setTocList is called. setTocList
     * assigns the caller's list here without copying it, so later changes to that list are read by
     * the adapter and by the click handler.
     */
    private List<Article> mArticles = new ArrayList<>();

    private final BaseAdapter mAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return mArticles.size();
        }

        @Override
        public Article getItem(int position) {
            return mArticles.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is just the position, so ids are not stable across a setTocList call.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is rebound instead of inflated again. A new row is inflated with
            // attachToRoot false because ListView adds the row to itself.
            final MaggioTocEntryBinding binding = convertView != null ? MaggioTocEntryBinding.bind(convertView)
                    : MaggioTocEntryBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
            final Article article = getItem(position);
            // The page number is shown one-based: a first page at index 0 shows "1".
            setText(binding.maggioTocEntryPageNumberLabel, String.valueOf(article.getFirstPage().getIndexInIssue() + 1));
            setText(binding.maggioTocEntryKickerLabel, article.getKicker());
            setText(binding.maggioTocEntryTitleLabel, article.getTitle());
            setText(binding.maggioTocEntryDescriptionLabel, article.getShortDescription());
            setText(binding.maggioTocEntryAuthorLabel, article.getAuthor());
            return binding.getRoot();
        }
    };

    public TocViewManager(ListView listView, DrawerLayout drawerLayout, Listener listener) {
        mListView = listView;
        mDrawerLayout = drawerLayout;
        listView.setAdapter(mAdapter);
        // The position indexes mArticles directly, so it matches the adapter's rows. The drawer
        // starts closing before the listener is told which page to go to.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            closeDrawer();
            listener.onTocItemClicked(mArticles.get(position).getFirstPage());
        });
        drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(@NonNull View drawerView) {
                listener.onTocOpened();
            }

            @Override
            public void onDrawerClosed(@NonNull View drawerView) {
                listener.onTocClosed();
            }
        });
    }

    public void setTocList(List<Article> articles) {
        mArticles = articles;
        // The lock mode is computed from the new list before the adapter is notified. An empty
        // list gives LOCK_MODE_LOCKED_CLOSED, so a swipe cannot open the drawer.
        mDrawerLayout.setDrawerLockMode(canDrawerOpen() ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        mAdapter.notifyDataSetChanged();
    }

    public boolean canDrawerOpen() {
        return !mArticles.isEmpty();
    }

    public boolean isDrawerOpen() {
        return mDrawerLayout.isDrawerOpen(mListView);
    }

    /**
     * Opens at the last article that starts at or before the page.
     */
    public void openDrawer(int pageIndex) {
        // Stays 0 when no article starts at or before pageIndex, or when the list is empty. The
        // loop does not stop early, so the last match in list order wins. With first pages at
        // indexes 0, 4 and 9, page 6 selects row 1, page 9 selects row 2 and page -1 selects row
        // 0.
        int position = 0;
        for (int i = 0; i < mArticles.size(); i++) {
            if (mArticles.get(i).getFirstPage().getIndexInIssue() <= pageIndex) {
                position = i;
            }
        }
        mListView.setSelection(position);
        mDrawerLayout.openDrawer(mListView);
    }

    public void closeDrawer() {
        mDrawerLayout.closeDrawer(mListView);
    }

    /**
     * Both branches set the visibility, so a recycled row that hid a label shows it again once the
     * label has text. Null or empty text gives GONE, which takes the label out of the row layout.
     */
    private static void setText(TextView label, String text) {
        label.setText(text);
        label.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
    }
}
