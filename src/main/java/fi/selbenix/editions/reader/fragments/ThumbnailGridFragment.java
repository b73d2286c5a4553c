/*
 * Builds a grid of spread thumbnails for an issue found through EditionsReader by the identifier
 * in the fragment's arguments. The orientation follows the same rule as the page pager. The first
 * page's thumbnail size in that orientation fixes every column width and row height. Taps go to
 * the listener from setListener, and the table-of-contents button goes to the activity when it
 * implements PagesFragment.GridButtonListener. The bookmarks gateway is read only when a cell view
 * is first created, so it has to be set before the grid builds its cells.
 */
package fi.selbenix.editions.reader.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import fi.selbenix.common.Orientation;
import fi.selbenix.common.utils.AndroidVersionUtils;
import fi.selbenix.editions.databinding.ThumbnailGridFragmentBinding;
import fi.selbenix.editions.reader.EditionsReader;
import fi.selbenix.editions.reader.bookmarks.BookmarksGateway;
import fi.selbenix.editions.reader.model.Size;
import fi.selbenix.editions.reader.model.view.IssueViewModel;
import fi.selbenix.editions.reader.model.view.PageViewModel;
import fi.selbenix.editions.reader.model.view.SpreadViewModel;
import fi.selbenix.editions.reader.view.SpreadView;

/**
 * The issue's spreads as thumbnails in a grid, under a toolbar with the issue's title and the
 * table-of-contents button. The spread of the current page is selected: it has a frame in the
 * selection colour and the bookmark button. A tap on a thumbnail goes to the spread's first page.
 * Arguments: the presentation identifier, the selection colour and the current page's index.
 */
public class ThumbnailGridFragment extends Fragment {

    /**
     * Receives the first page of a tapped spread.
     */
    public interface Listener {
        void thumbnailGridFragmentOnTap(ThumbnailGridFragment thumbnailGridFragment, PageViewModel page);
    }

    /**
     * Read when a tap happens, so it may be set after the view exists; taps are ignored while it
     * is null.
     */
    private Listener mListener;
    /**
     * Handed to each thumbnail view when that view is created; views made before it is set keep
     * null.
     */
    private BookmarksGateway mBookmarksGateway;

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void setBookmarksGateway(BookmarksGateway bookmarksGateway) {
        mBookmarksGateway = bookmarksGateway;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Bundle arguments = requireArguments();
        final String identifier = arguments.getString("MaggioReaderIssuePresentationIdentifier");
        final int selectedColor = arguments.getInt("MaggioSpreadSelectionColor");
        final IssueViewModel issue = EditionsReader.getInstance().getPresentationInfo(identifier).getIssue();
        // The same rule as PagesPagerAdapter, so the grid and the pages agree on orientation.
        final Orientation orientation = PagesPagerAdapter.orientationForIssue(AndroidVersionUtils.display(requireContext()), getResources().getConfiguration(), issue);
        // A missing index means the first page. Its spread index is the selected grid item, so
        // page 5 on spread 3 selects cell 3.
        final int selectedSpread = issue.getPage(arguments.getInt("currentPageIndex", 0)).getSpread().getIndexInIssue();
        // A single size for all cells, taken from the issue's first page.
        final Size thumbnailSize = issue.sizeOfGridThumbnailInOrientation(orientation);

        final ThumbnailGridFragmentBinding binding = ThumbnailGridFragmentBinding.inflate(inflater, container, false);
        binding.thumbnailGridToolbarTitle.setText(issue.getTitle());
        binding.thumbnailGridTocButton.setOnClickListener(button -> {
            // The activity is checked at click time; with no activity, or one without the
            // interface, the click does nothing.
            if (getActivity() instanceof PagesFragment.GridButtonListener) {
                ((PagesFragment.GridButtonListener) getActivity()).onToggleToc(button);
            }
        });
        // The float width is truncated to whole pixels.
        binding.thumbnailGridView.setColumnWidth((int) thumbnailSize.width);
        binding.thumbnailGridView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return issue.spreadCount();
            }

            @Override
            public SpreadViewModel getItem(int position) {
                return issue.getSpread(position);
            }

            @Override
            public long getItemId(int position) {
                // Spreads never change for this adapter, so positions serve as stable ids.
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A convertView is always a SpreadView this adapter returned earlier, and it
                // already has the row height.
                SpreadView spreadView = (SpreadView) convertView;
                if (spreadView == null) {
                    spreadView = new SpreadView(parent.getContext(), 0, selectedColor, mBookmarksGateway, identifier, false);
                    spreadView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) thumbnailSize.height));
                }
                final SpreadViewModel spread = getItem(position);
                // Every bind resets the spread, selection and click listener, since a recycled
                // view would otherwise keep another cell's values.
                spreadView.set(spread, orientation, false);
                // Only the spread holding the current page is selected, and recycled views are
                // deselected again here.
                spreadView.setSelected(position == selectedSpread);
                spreadView.setOnClickListener(view -> {
                    if (mListener != null) {
                        // The spread captured at bind time is used, so a recycled view reports its
                        // current cell, not an earlier one.
                        mListener.thumbnailGridFragmentOnTap(ThumbnailGridFragment.this, spread.getFirstPage());
                    }
                });
                return spreadView;
            }
        });
        // Scrolls the grid so the selected spread is in view.
        binding.thumbnailGridView.setSelection(selectedSpread);
        return binding.getRoot();
    }
}
