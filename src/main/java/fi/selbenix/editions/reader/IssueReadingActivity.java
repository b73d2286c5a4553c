/*
 * Activity that shows one issue for reading. onCreate looks up the issue's presentation info by
 * the identifier in the intent and picks the requested screen orientation from the layouts the
 * issue supports. It then builds the table-of-contents drawer and adds the pages fragment once the
 * device is in a supported orientation. The thumbnail grid temporarily replaces the pages fragment
 * on the back stack. A grid tap, a TOC click or back brings the pages back. Cleanup runs once,
 * either from onPause while finishing or from onDestroy, and an external close event for this
 * issue, or for all issues, finishes the activity.
 */
package fi.selbenix.editions.reader;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;
import fi.selbenix.common.Orientation;
import fi.selbenix.common.utils.AndroidVersionUtils;
import fi.selbenix.common.utils.RichieErrorReporting;
import fi.selbenix.editions.R;
import fi.selbenix.editions.reader.fragments.PagesFragment;
import fi.selbenix.editions.reader.fragments.PagesPagerAdapter;
import fi.selbenix.editions.reader.fragments.ThumbnailGridFragment;
import fi.selbenix.editions.reader.model.Page;
import fi.selbenix.editions.reader.model.view.IssueViewModel;
import fi.selbenix.editions.reader.model.view.PageViewModel;
import fi.selbenix.editions.reader.rendering.RuleEngine;
import fi.selbenix.editions.reader.view.toc.TocViewManager;
import fi.selbenix.rxjava.disposables.CompositeDisposable;

import java.util.Set;
import java.util.UUID;

public class IssueReadingActivity extends AppCompatActivity implements PagesFragment.GridButtonListener, ThumbnailGridFragment.Listener {

    public static boolean DEBUG_COLOR_VIEWS = false;

    /**
     * Intent extra key, read as a boolean defaulting to false in checkForCreatingFragment and
     * passed on to the pages fragment.
     */
    static final String ENABLE_CROSSWORDS = "enable_crosswords";

    /**
     * Intent extra key whose string displayCustomErrorToastAndFinish shows as a long toast; when
     * the extra is absent the activity finishes without a message.
     */
    static final String ERROR_MESSAGE_KEY = "errorMessage";

    /**
     * Tag under which the pages fragment is added, so checkForCreatingFragment can find an
     * existing one and never add a second.
     */
    private static final String TAG_PAGES_FRAGMENT = "fragment_pages";

    /**
     * Key into EditionsReader's presentation info, taken from the intent in onCreate; cleanup
     * deletes the info stored under it.
     */
    private String mIssuePresentationIdentifier;
    private IssueViewModel mIssue;
    private AnalyticsListener mAnalyticsListener;
    private RuleEngine mRuleEngine;

    private PagesFragment mPagesFragment;
    private ThumbnailGridFragment mThumbnailGridFragment;
    private TocViewManager mTocViewManager;

    /**
     * Stays null until the first updateOrientation call, which lets that first call set it without
     * reporting a rotation.
     */
    private Orientation mOrientation;

    // Sentinel to prevent us from running cleanup twice.
    private boolean mDidCleanUpOnFinish = false;

    // CompositeDisposable for handling subscriptions.
    private final CompositeDisposable mDisposeBag = new CompositeDisposable();

    // External event receiver that listens for external events like closing the edition while this activity
    // is open.
    private ExternalEventReceiver mExternalEventReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // finish() is requested before super.onCreate, which must still be called, so that the
        // isFinishing check below stops setup for a restored instance or an unconfigured reader.
        if ((savedInstanceState != null) || (!EditionsReader.isInstanceConfigured())) {
            Log.debug("restored from previous instance (not yet supported) or Maggio not configured, finishing");
            finish();
        }

        super.onCreate(savedInstanceState);

        if (isFinishing()) {
            return;
        }

        mIssuePresentationIdentifier = getIntent().getStringExtra("MaggioReaderIssuePresentationIdentifier");
        if (mIssuePresentationIdentifier == null) {
            Log.error("Presentation info identifier is null.");
            displayCustomErrorToastAndFinish();
            return;
        }

        EditionsReader.IssuePresentationInfo presentationInfo = EditionsReader.getInstance().getPresentationInfo(mIssuePresentationIdentifier);
        if (presentationInfo == null) {
            Log.error("Cannot find presentation info for identifier '" + mIssuePresentationIdentifier + "'.");
            displayCustomErrorToastAndFinish();
            return;
        }

        final IssueViewModel issue = presentationInfo.getIssue();

        // Breadcrumbs are added only for a non-null issue; the null case is reported and finished
        // further down.
        if (issue != null) {
            RichieErrorReporting.INSTANCE.addBreadcrumb("Issue id: " + issue.getGuid());
            RichieErrorReporting.INSTANCE.addBreadcrumb("Issue title: " + issue.getTitle());
            RichieErrorReporting.INSTANCE.addBreadcrumb("Issue product name: " + issue.getProductName());
        }

        mIssue = issue;
        mRuleEngine = EditionsReader.getInstance().getRuleEngine();
        mAnalyticsListener = presentationInfo.getAnalyticsListener();

        presentationInfo.setProductTag(getIntent().getStringExtra("ProductTag"));

        if (mIssue == null) {
            Log.error("Issue is null");
            displayCustomErrorToastAndFinish();
            return;
        } else if ((mIssue.supportsPortrait() && mIssue.supportsLandscape()) || (mIssue.supportsPortrait() && mIssue.usesSpreadLayout())) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else if (mIssue.supportsPortrait()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else if (mIssue.supportsLandscape()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            Log.error("Issue doesn't seem to support any orientation '" + mIssue + "'.");
            displayCustomErrorToastAndFinish();
            return;
        }

        // configureView tries to add the pages fragment, but that is skipped while the current
        // orientation is invalid for the issue; onStart and onConfigurationChanged retry it.
        configureView(mIssue);
        // First call only records the orientation; no rotation event is sent.
        updateOrientation();

        if (mAnalyticsListener != null) {
            mAnalyticsListener.onDidStartReading(getAnalyticsInfo());
        }

        // Set up the external event receiver.
        mExternalEventReceiver = new ExternalEventReceiver(this);
        // UUID.fromString throws IllegalArgumentException if the guid is not a well-formed UUID
        // string.
        final UUID issueGuid = UUID.fromString(mIssue.getGuid());

        // Handle external events like closing of the edition here.
        mDisposeBag.add(
                mExternalEventReceiver.getEvents().subscribe(event -> {
                    if (event instanceof ExternalEvent.CloseEdition) {
                        final ExternalEvent.CloseEdition action = (ExternalEvent.CloseEdition) event;
                        final Set<UUID> actionUuids = action.getUuids();
                        // A null or empty UUID set means the close event targets every open
                        // edition; otherwise the activity finishes only if its own guid is listed.
                        final boolean closeEverything = actionUuids == null || actionUuids.isEmpty();
                        if (closeEverything || actionUuids.contains(issueGuid)) {
                            this.finish();
                        }
                    }
                })
        );
    }

    private void configureView(final IssueViewModel issue) {
        setContentView(R.layout.activity_issue_reading);

        final DrawerLayout drawerLayout = findViewById(R.id.maggioReaderIssueReadingActivityDrawerLayout);
        final ListView drawerListView = findViewById(R.id.maggioReaderIssueTocListView);

        // Both views come from the layout set just above; without them the drawer cannot work, so
        // setup fails loudly.
        if (drawerLayout == null || drawerListView == null) {
            throw new IllegalStateException("Views could not be fetched from XML");
        }
        // Drawer width is the full parent width when the resource flag is set, otherwise 320dp
        // converted to pixels for this screen.
        int width = getResources().getBoolean(R.bool.fullWidthTocView) ? ViewGroup.LayoutParams.MATCH_PARENT : (int) Helpers.convertDpToPixels(this, 320.0F);
        final DrawerLayout.LayoutParams layoutParams = new DrawerLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT);
        // Left gravity makes the list the drawer that slides in from the left edge.
        layoutParams.gravity = Gravity.LEFT;
        drawerListView.setLayoutParams(layoutParams);

        mTocViewManager = new TocViewManager(drawerListView, drawerLayout, new TocViewManager.Listener() {
            @Override
            public void onTocItemClicked(Page page) {
                // Maps the TOC page to its view model, jumps there with source "tap", and then
                // pops the back stack so an open thumbnail grid gives way to the pages.
                mPagesFragment.setCurrentPage(issue.getPage(page), "tap");
                getSupportFragmentManager().popBackStackImmediate();
            }

            @Override
            public void onTocOpened() {
                final AnalyticsListener analyticsListener = getAnalyticsListener();
                if (analyticsListener != null) {
                    analyticsListener.onOpenedTOC(getAnalyticsInfo(), getAnalyticsOrientation());
                }
            }

            @Override
            public void onTocClosed() {
                final AnalyticsListener analyticsListener = getAnalyticsListener();
                if (analyticsListener != null) {
                    analyticsListener.onClosedTOC(getAnalyticsInfo(), getAnalyticsOrientation());
                }
            }
        });
        mTocViewManager.setTocList(issue.getArticlesForToc());

        checkForCreatingFragment();
    }

    /**
     * Shows the caller-supplied error text, if any, then finishes; callers return right after so
     * no further setup runs.
     */
    private void displayCustomErrorToastAndFinish() {
        final String message = getIntent().getStringExtra(ERROR_MESSAGE_KEY);
        if (message != null) {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Tells the rule engine which issue is being read; cleanup clears it with null.
        if (mRuleEngine != null && mIssue != null) {
            mRuleEngine.setCurrentlyReadingIssue(mIssue.getID());
        }

        // Retries fragment creation, since the requested orientation may only have taken effect by
        // now.
        checkForCreatingFragment();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Image caches are cleared on every pause. Full cleanup runs here only when finishing, so
        // it happens without waiting for onDestroy.
        EditionsReader.getInstance().getImageCacheManager().clearAllCaches();

        if (isFinishing()) {
            cleanUpOnFinish();
        }
    }

    @Override
    public void onTrimMemory(int level) {
        Log.warn("onTrimMemory, level: " + level);

        super.onTrimMemory(level);
        EditionsReader.getInstance().getImageCacheManager().clearAllCaches();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.warn("onLowMemory");
    }

    @Override
    protected void onDestroy() {
        // Fragment references are dropped before cleanup so the activity no longer holds them.
        mPagesFragment = null;
        mThumbnailGridFragment = null;

        // Runs cleanup in case onPause did not; the sentinel makes a second call do nothing.
        cleanUpOnFinish();
        super.onDestroy();
    }

    private void cleanUpOnFinish() {
        // Returns at once if cleanup already ran, so listeners are notified and the presentation
        // info is deleted only once.
        if (mDidCleanUpOnFinish) {
            return;
        }

        mDidCleanUpOnFinish = true;
        Log.debug("Performing cleanup.");

        if (mIssue != null) {
            mIssue.invalidateSlotAdFlights();
        }

        // Uses the listener captured in onCreate, so the destroy event is still sent even after
        // the presentation info is deleted below.
        if (mAnalyticsListener != null) {
            mAnalyticsListener.onIssueReadingActivityDestroy(getAnalyticsInfo());
        }

        // Same condition that makes onCreate finish early; when it is false, getInstance is not
        // touched here.
        if (EditionsReader.isInstanceConfigured()) {
            EditionsReader.getInstance().deletePresentationInfo(mIssuePresentationIdentifier);
            EditionsReader.getInstance().getImageCacheManager().clearAllCaches();
        }

        if (mRuleEngine != null) {
            mRuleEngine.setCurrentlyReadingIssue(null);
        }

        // Tear down the external event receiver.
        if (mExternalEventReceiver != null) {
            mExternalEventReceiver.onDestroy();
            mExternalEventReceiver = null;
        }

        // Dispose subscriptions once finished with cleanup.
        mDisposeBag.dispose();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfiguration) {
        Log.info("onConfigurationChanged to orientation " + newConfiguration.orientation);
        super.onConfigurationChanged(newConfiguration);

        // A finishing activity neither creates fragments nor reports rotations.
        if (isFinishing()) {
            return;
        }

        // A rotation can move the device into an orientation the issue supports, so the pages
        // fragment may first be created here.
        checkForCreatingFragment();

        EditionsReader.getInstance().getImageCacheManager().clearAllCaches();
        updateOrientation();
    }

    private void checkForCreatingFragment() {
        if (isInSupportedOrientation()) {
            FragmentManager fragmentManager = getSupportFragmentManager();

            // Reuses the fragment already added under the tag; a new one is built from the same
            // intent extras only when none exists.
            PagesFragment fragment = (PagesFragment) fragmentManager.findFragmentByTag(TAG_PAGES_FRAGMENT);
            if (fragment == null) {
                fragment = PagesFragment.newInstance(getIntent().getStringExtra("MaggioReaderIssuePresentationIdentifier"),
                        getIntent().getBooleanExtra(ENABLE_CROSSWORDS, false));
                fragmentManager.beginTransaction()
                        .add(R.id.maggioReaderIssueContentLayout, fragment, TAG_PAGES_FRAGMENT)
                        .commit();
                // Runs the add synchronously so the fragment is attached before the listener is
                // set and before later lookups.
                fragmentManager.executePendingTransactions();

                mPagesFragment = fragment;
                fragment.setGridButtonListener(this);
            }
        }
    }

    // PagesFragment.GridButtonListener

    @Override
    public void onShowGridToc(View button) {
        Log.info("Tapped '" + button + "'.");

        FragmentManager fragmentManager = getSupportFragmentManager();

        // Fails if the content area already shows the grid, for example after a second tap on the
        // grid button.
        Fragment thumbnailOldFragment = fragmentManager.findFragmentById(R.id.maggioReaderIssueContentLayout);
        if (thumbnailOldFragment instanceof ThumbnailGridFragment)
            throw new IllegalStateException("Thumbnail grid fragment already exists");

        // One grid fragment instance is reused across showings, and its arguments are rebuilt on
        // each call.
        if (mThumbnailGridFragment == null) {
            mThumbnailGridFragment = new ThumbnailGridFragment();
        }

        // Falls back to the first page when the pages fragment has no current page; if that is
        // null too, no currentPageIndex argument is set.
        PageViewModel currentPage = mPagesFragment.getCurrentPage();
        if (currentPage == null && mIssue != null) {
            currentPage = mIssue.getPage(0);
        }

        Bundle bundle = new Bundle();
        bundle.putString("MaggioReaderIssuePresentationIdentifier", getIntent().getStringExtra("MaggioReaderIssuePresentationIdentifier"));
        // Selection color comes from the intent, defaulting to the color resource.
        bundle.putInt("MaggioSpreadSelectionColor", getIntent().getIntExtra("MaggioSpreadSelectionColor", ContextCompat.getColor(this, R.color.maggio_default_spread_selection_color)));
        if (currentPage != null) {
            bundle.putInt("currentPageIndex", currentPage.getIndexInIssue());
        }
        mThumbnailGridFragment.setArguments(bundle);
        mThumbnailGridFragment.setListener(this);
        mThumbnailGridFragment.setBookmarksGateway(EditionsReader.getInstance().getBookmarksGateway());

        // Replace plus addToBackStack lets back, a grid tap or a TOC click pop the grid and
        // restore the pages fragment.
        fragmentManager.beginTransaction()
                .replace(R.id.maggioReaderIssueContentLayout, mThumbnailGridFragment, "thumbnails")
                .addToBackStack("Thumbnails")
                .commit();
        fragmentManager.executePendingTransactions();

        if (getAnalyticsListener() != null) {
            getAnalyticsListener().onNavigatedToThumbnailGrid(getAnalyticsInfo(), "tap", getAnalyticsOrientation());
        }
    }

    @Override
    public void onToggleToc(View button) {
        // Acts only when the drawer may open. An open drawer closes, and a closed one opens at the
        // current page's index, or 0 when there is none.
        if (mTocViewManager != null && mTocViewManager.canDrawerOpen()) {
            if (!mTocViewManager.isDrawerOpen()) {
                final PageViewModel currentPage = mPagesFragment.getCurrentPage();
                mTocViewManager.openDrawer(currentPage != null ? currentPage.getIndexInIssue() : 0);
            } else {
                mTocViewManager.closeDrawer();
            }
        }
    }

    // Analytics

    private String getAnalyticsOrientation() {
        // Null and INVALID orientations both map to "unknown".
        if (mOrientation == Orientation.PORTRAIT) {
            return "portrait";
        } else if (mOrientation == Orientation.LANDSCAPE) {
            return "landscape";
        }

        return "unknown";
    }

    /**
     * Looks the listener up afresh from EditionsReader on each call, unlike mAnalyticsListener,
     * and returns null when no presentation info is found for the identifier.
     */
    private AnalyticsListener getAnalyticsListener() {
        final EditionsReader.IssuePresentationInfo infoForIssue = EditionsReader.getInstance().getPresentationInfo(getIntent().getStringExtra("MaggioReaderIssuePresentationIdentifier"));
        if (infoForIssue != null) {
            return infoForIssue.getAnalyticsListener();
        }

        return null;
    }

    /**
     * Reports a rotation only on a real change after the first update. For example, null to
     * PORTRAIT sends nothing, while PORTRAIT to LANDSCAPE sends onRotated with "landscape",
     * because the field is updated before the string is read.
     */
    private void updateOrientation() {
        final Orientation newOrientation = orientationForIssue();
        if (mOrientation != newOrientation) {
            final boolean firstUpdate = mOrientation == null;
            mOrientation = newOrientation;

            if (!firstUpdate) {
                if (getAnalyticsListener() != null) {
                    getAnalyticsListener().onRotated(getAnalyticsInfo(), getAnalyticsOrientation());
                }
            }
        }
    }

    /**
     * Derives the orientation from the display, the current configuration and the issue; null when
     * there is no issue.
     */
    private Orientation orientationForIssue() {
        if (mIssue != null) {
            return PagesPagerAdapter.orientationForIssue(AndroidVersionUtils.display(this), getResources().getConfiguration(), mIssue);
        }
        return null;
    }

    // ThumbnailGridFragment.Listener

    @Override
    public void thumbnailGridFragmentOnTap(ThumbnailGridFragment thumbnailGridFragment, PageViewModel page) {
        // Jumps to the tapped page, then pops the grid off the back stack to reveal the pages
        // fragment.
        mPagesFragment.setCurrentPage(page, "tap");
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.popBackStackImmediate();
    }

    /**
     * A null orientation, when there is no issue, counts as supported here, because only INVALID
     * is rejected.
     */
    private boolean isInSupportedOrientation() {
        return orientationForIssue() != Orientation.INVALID;
    }

    /**
     * Builds a new object on each call. Its getters read mIssue when they are called and return
     * empty strings while it is null.
     */
    private AnalyticsListener.AnalyticsInfo getAnalyticsInfo() {
        return new AnalyticsListener.AnalyticsInfo() {
            @Override
            public String getIssueID() {
                return mIssue == null ? "" : mIssue.getID();
            }

            @Override
            public String getIssueTitle() {
                return mIssue == null ? "" : mIssue.getTitle();
            }

            @Override
            public String getProductName() {
                return mIssue == null ? "" : mIssue.getProductName();
            }

            @Override
            public String getProductTag() {
                return mIssue == null ? "" : mIssue.getProductTag();
            }
        };
    }

}
