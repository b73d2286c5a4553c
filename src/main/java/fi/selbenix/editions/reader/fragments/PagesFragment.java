/*
 * Shows one issue's pages in a ViewPager whose adapter is rebuilt for each orientation. It keeps
 * one current page in step across the pager, the adapter, the stored reading position and
 * analytics. Every page change ends in didNavigateTo, whether it comes from a swipe, from
 * setCurrentPage or from building the adapter. That method stores the page and reports it with the
 * gesture noted just before. The issue is looked up through EditionsReader by the identifier in
 * the fragment's arguments. setCurrentPage may be called before the view exists; the page is then
 * shown once the view is created.
 */
package fi.selbenix.editions.reader.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import fi.selbenix.common.Orientation;
import fi.selbenix.common.analytics.AnalyticsUtils;
import fi.selbenix.common.utils.AndroidVersionUtils;
import fi.selbenix.editions.databinding.FragmentPagesBinding;
import fi.selbenix.editions.reader.EditionsReader;
import fi.selbenix.editions.reader.editions.ReadingProgressStore;
import fi.selbenix.editions.reader.model.view.IssueViewModel;
import fi.selbenix.editions.reader.model.view.PageViewModel;

import java.util.UUID;

/**
 * The issue's spreads (pages, in portrait) in a pager, with the grid button. It keeps the current
 * page, stores the reading position and reports each page change to the analytics listener.
 */
public class PagesFragment extends Fragment {

    private static final String ARG_PRESENTATION_IDENTIFIER = "MaggioReaderIssuePresentationIdentifier";
    private static final String ARG_ENABLE_CROSSWORDS = "enable_crosswords";

    public interface GridButtonListener {
        void onShowGridToc(View button);

        void onToggleToc(View button);
    }

    private FragmentPagesBinding mBinding;
    private PagesPagerAdapter mAdapter;
    private IssueViewModel mIssue;
    private GridButtonListener mGridButtonListener;
    /**
     * Outlives the view, so a recreated view reopens at this page rather than at the stored
     * position.
     */
    private PageViewModel mCurrentPage;
    // How the next page change was made: a swipe unless setCurrentPage says otherwise.
    private String mNavigationGesture = "swipe";

    /**
     * onCreateView and setAdapter read both arguments with requireArguments, so instances must be
     * made here.
     */
    public static PagesFragment newInstance(String issuePresentationIdentifier, boolean enableCrosswords) {
        final Bundle arguments = new Bundle();
        arguments.putString(ARG_PRESENTATION_IDENTIFIER, issuePresentationIdentifier);
        arguments.putBoolean(ARG_ENABLE_CROSSWORDS, enableCrosswords);
        final PagesFragment fragment = new PagesFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    public void setGridButtonListener(GridButtonListener gridButtonListener) {
        mGridButtonListener = gridButtonListener;
    }

    public PageViewModel getCurrentPage() {
        return mCurrentPage;
    }

    /**
     * Without a view, only the page and gesture are kept for onCreateView. When the pager already
     * sits at the position, setting it would select nothing anew, so didNavigateTo is called
     * directly to still store and report the page.
     */
    public void setCurrentPage(PageViewModel page, String gesture) {
        mCurrentPage = page;
        mNavigationGesture = gesture;
        if (mBinding != null) {
            final int position = mAdapter.positionOf(page);
            if (mBinding.maggioReaderSpreadsPager.getCurrentItem() != position) {
                mBinding.maggioReaderSpreadsPager.setCurrentItem(position, false);
            } else {
                didNavigateTo(page);
            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final String identifier = requireArguments().getString(ARG_PRESENTATION_IDENTIFIER);
        mIssue = EditionsReader.getInstance().getPresentationInfo(identifier).getIssue();
        mBinding = FragmentPagesBinding.inflate(inflater, container, false);
        mBinding.showThumbnailGridButton.setOnClickListener(button -> {
            if (mGridButtonListener != null) {
                mGridButtonListener.onShowGridToc(button);
            }
        });
        mBinding.maggioReaderSpreadsPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Keeps the page chosen by setCurrentPage when it lies at the selected position,
                // since pageAt yields only one page per position.
                final PageViewModel page = mCurrentPage != null && mAdapter.positionOf(mCurrentPage) == position
                        ? mCurrentPage : mAdapter.pageAt(position);
                didNavigateTo(page);
            }
        });
        // First creation: open at the stored reading position and report it as "open".
        if (mCurrentPage == null) {
            mCurrentPage = storedPage();
            mNavigationGesture = "open";
        }
        setAdapter();
        return mBinding.getRoot();
    }

    /**
     * A new orientation gets spread views laid out for it, at the same page.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilds only when the orientation differs. The old adapter is told its views are going,
        // and mCurrentPage keeps the place across the new adapter.
        if (mBinding != null && mAdapter.getOrientation() != orientation()) {
            mAdapter.didDisappear(true);
            mNavigationGesture = "rotation";
            setAdapter();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // With mBinding null, setCurrentPage afterwards only remembers the page.
        mBinding.maggioReaderSpreadsPager.setAdapter(null);
        mBinding = null;
    }

    private Orientation orientation() {
        return PagesPagerAdapter.orientationForIssue(AndroidVersionUtils.display(requireContext()), getResources().getConfiguration(), mIssue);
    }

    private void setAdapter() {
        final String identifier = requireArguments().getString(ARG_PRESENTATION_IDENTIFIER);
        mAdapter = new PagesPagerAdapter(requireContext(), mIssue, orientation(), identifier, requireArguments().getBoolean(ARG_ENABLE_CROSSWORDS));
        mBinding.maggioReaderSpreadsPager.setAdapter(mAdapter);
        // For any nonzero position, setCurrentItem leads to onPageSelected and so to
        // didNavigateTo.
        final int position = mAdapter.positionOf(mCurrentPage);
        mBinding.maggioReaderSpreadsPager.setCurrentItem(position, false);
        // The pager tells no page change for its first item.
        if (position == 0) {
            didNavigateTo(mCurrentPage);
        }
    }

    private void didNavigateTo(PageViewModel page) {
        mCurrentPage = page;
        // The gesture is used once, and later unannounced changes count as swipes.
        final String gesture = mNavigationGesture;
        mNavigationGesture = "swipe";
        mAdapter.setCurrentPage(page);
        // Stores the content index, which storedPage matches against.
        new ReadingProgressStore(requireContext()).storeCurrentIndex(UUID.fromString(mIssue.getGuid()), page.getContentIndexInIssue());
        final EditionsReader.IssuePresentationInfo presentationInfo = EditionsReader.getInstance().getPresentationInfo(requireArguments().getString(ARG_PRESENTATION_IDENTIFIER));
        // Without presentation info, the position is still stored but nothing is reported.
        if (presentationInfo != null) {
            presentationInfo.getAnalyticsListener().onNavigatedToPage(requireActivity(), null,
                    page.getIndexInIssue(), page.getContentIndexInIssue(), mIssue.pageCount(),
                    page.getGuid(), page.getTitle(), page.getKicker(), page.getAnalyticsID(),
                    gesture, AnalyticsUtils.getAnalyticsOrientation(mAdapter.getOrientation()));
        }
    }

    /**
     * The page stored under the issue's reading position (a content page index), else the first.
     */
    private PageViewModel storedPage() {
        // Takes the first page whose content index equals the stored one.
        final int contentIndex = new ReadingProgressStore(requireContext()).currentPageIndex(UUID.fromString(mIssue.getGuid()));
        for (int i = 0; i < mIssue.pageCount(); i++) {
            if (mIssue.getPage(i).getContentIndexInIssue() == contentIndex) {
                return mIssue.getPage(i);
            }
        }
        return mIssue.getPage(0);
    }
}
