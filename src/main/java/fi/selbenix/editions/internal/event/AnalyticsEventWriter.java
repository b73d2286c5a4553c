/*
 * Turns reader callbacks into named analytics events and writes them through the event writer,
 * adding the product name, issue name, product tag and issue GUID when issue info is present. Page
 * views either go out at once or, in duration mode, are held as one pending event stamped with its
 * start time. The next page view, destruction of the reading activity, or logPendingEvents writes
 * that held event with its PageViewDuration in whole seconds. The pending event is the only state
 * these methods change after construction.
 */
package fi.selbenix.editions.internal.event;

import android.app.Activity;

import fi.selbenix.common.Log;
import fi.selbenix.common.analytics.Event;
import fi.selbenix.common.analytics.EventWriter;
import fi.selbenix.editions.reader.AnalyticsListener;

import java.util.Date;

public class AnalyticsEventWriter implements AnalyticsListener {
    /**
     * Internal attribute key that carries a held page view's start time in epoch milliseconds; it
     * is removed before that event is written.
     */
    private static final String KEY_START_TIME = "start_time";

    private final EventWriter mEventWriter;
    /**
     * Set at construction; when true, each page view is held until the next flush so its viewing
     * time can be measured.
     */
    private boolean mPageViewIncludesDuration;
    /**
     * The page view waiting for its duration, or null when none waits; a new page view replaces it
     * only after the old one has been flushed.
     */
    private Event mPendingPageViewEvent;

    public AnalyticsEventWriter(boolean pageViewIncludesDuration, EventWriter eventWriter) {
        mPageViewIncludesDuration = pageViewIncludesDuration;
        mEventWriter = eventWriter;
    }

    //region AnalyticsListener

    @Override
    public void onNavigatedToPage(Activity activityToAttachTo, AnalyticsInfo analyticsInfo, int index, int contentPageIndex, int pageCount, String pageGuid, String articleTitle,
                                  String articleID, String pageAnalyticsID, String howItWasPerformed, String orientation) {
        Log.verbose("Page number: " + index);
        // Page numbers are recorded 1-based, so index 0 is written as "1".
        Event myEvent = buildPageViewEvent(activityToAttachTo, analyticsInfo, index, contentPageIndex, pageCount, pageGuid, articleTitle, articleID, pageAnalyticsID, howItWasPerformed, orientation);
        if (mPageViewIncludesDuration) {
            // The previous page must be flushed before the new one is stored, otherwise
            // addPageViewEvent would overwrite it and it would never be written; the two separate
            // Date calls can differ by a few milliseconds.
            sendPendingPageViewEvent(new Date());
            addPageViewEvent(myEvent, new Date());
        } else {
            // Without duration mode the page view is written at once and nothing is kept pending.
            mEventWriter.write(myEvent);
        }
    }

    @Override
    public void onDidStartFillingCrossword(AnalyticsInfo analyticsInfo, int index, int contentPageIndex, String articleTitle, String articleID, String pageAnalyticsID,
                                           String orientation) {
        // Unlike page views, this event is created without an Activity and always written
        // immediately.
        Event crosswordStartEvent = eventWithIssueInfo("Did start filling crossword", analyticsInfo)
                .withAttribute("Orientation", orientation)
                .withAttribute("IssuePageNumber", Integer.toString(index + 1))
                .withAttribute("IssueContentPageNumber", Integer.toString(contentPageIndex + 1))
                .withAttribute("IssuePageTitle", articleTitle)
                .withAttribute("IssuePageCategory", articleID)
                .withAttribute("PageAnalyticsID", pageAnalyticsID);
        mEventWriter.write(crosswordStartEvent);
    }

    @Override
    public void onNavigatedToThumbnailGrid(AnalyticsInfo analyticsInfo, String howItWasPerformed, String orientation) {
        Log.verbose("");
        mEventWriter.write(eventWithIssueInfo("Did navigate to page grid view", analyticsInfo)
                .withAttribute("Gesture", howItWasPerformed)
                .withAttribute("Orientation", orientation));
    }

    @Override
    public void onOpenedTOC(AnalyticsInfo analyticsInfo, String orientation) {
        mEventWriter.write(eventWithIssueInfo("Did open TOC list", analyticsInfo)
                .withAttribute("Orientation", orientation));
    }

    @Override
    public void onClosedTOC(AnalyticsInfo analyticsInfo, String orientation) {
        mEventWriter.write(eventWithIssueInfo("Did close TOC list", analyticsInfo)
                .withAttribute("Orientation", orientation));
    }

    @Override
    public void onRotated(AnalyticsInfo analyticsInfo, String orientation) {
        mEventWriter.write(eventWithIssueInfo("Did rotate to orientation", analyticsInfo)
                .withAttribute("Orientation", orientation));
    }

    @Override
    public void onIssueReadingActivityDestroy(AnalyticsInfo analyticsInfo) {
        Date now = new Date();
        // Flushing first ends the last page's duration at destruction, before the destroy event is
        // written.
        sendPendingPageViewEvent(now);
        mEventWriter.write(eventWithIssueInfo("Did destroy reading activity", analyticsInfo));
    }

    @Override
    public void onLinkClicked(AnalyticsInfo analyticsInfo, String pageGuid, String url) {
        // With null info no event is written at all, whereas the other handlers still write a bare
        // event, since eventWithIssueInfo accepts null.
        if (null == analyticsInfo) {
            Log.debug("AnalyticsInfo is missing.");
            return;
        }
        mEventWriter.write(eventWithIssueInfo("Page did open link", analyticsInfo)
                .withAttribute("IssuePageGuid", pageGuid)
                .withAttribute("URL", url));
    }

    @Override
    public void onDidStartReading(AnalyticsInfo analyticsInfo) {
        if (null == analyticsInfo) {
            Log.debug("AnalyticsInfo is missing.");
            return;
        }
        mEventWriter.write(eventWithIssueInfo("Opened issue", analyticsInfo));
    }
    //endregion

    // region private

    private Event buildPageViewEvent(Activity activityToAttachTo, AnalyticsInfo analyticsInfo, int index, int contentPageIndex, int pageCount, String pageGuid, String articleTitle, String articleID,
                                     String pageAnalyticsID, String howItWasPerformed, String orientation) {
        return eventWithIssueInfo("Did navigate to page", activityToAttachTo, analyticsInfo)
                .withAttribute("Gesture", howItWasPerformed)
                .withAttribute("Orientation", orientation)
                .withAttribute("IssuePageNumber", Integer.toString(index + 1))
                .withAttribute("IssueContentPageNumber", Integer.toString(contentPageIndex + 1))
                .withAttribute("IssuePageCount", Integer.toString(pageCount))
                .withAttribute("IssuePageGuid", pageGuid)
                .withAttribute("IssuePageTitle", articleTitle)
                .withAttribute("IssuePageCategory", articleID)
                .withAttribute("PageAnalyticsID", pageAnalyticsID);
    }

    /**
     * Duration is (currentTime - start) / 1000 with integer division, so a start of 10000 ms and a
     * current time of 12999 ms give 2 seconds. With no pending event, no attributes or no start
     * time it returns without writing. A negative duration is only logged and leaves the event
     * pending until the next page view replaces it.
     */
    private void sendPendingPageViewEvent(final Date currentTime) {
        if (null == mPendingPageViewEvent) {
            return;
        }
        if (null == mPendingPageViewEvent.getAttributes() ||
                !mPendingPageViewEvent.getAttributes().containsKey(KEY_START_TIME)) {
            return;
        }
        // The cast relies on the value stored by addPageViewEvent, an autoboxed long.
        long startTimeMs = (Long) mPendingPageViewEvent.getAttributes().get(KEY_START_TIME);
        long durationSeconds = (currentTime.getTime() - startTimeMs) / 1000;
        if (durationSeconds < 0) {
            Log.warn("Invalid duration: " + durationSeconds);
            return;
        }
        // Strips the internal start time key before the event is written, so only PageViewDuration
        // reports the timing.
        mPendingPageViewEvent.getAttributes().remove(KEY_START_TIME);
        mEventWriter.write(mPendingPageViewEvent.withAttribute("PageViewDuration", durationSeconds));
        // Clearing keeps a later flush from writing the same page view again.
        mPendingPageViewEvent = null;
    }

    private void addPageViewEvent(Event event, final Date startTime) {
        // The start stamp rides on the event itself, so no separate timestamp field is needed.
        mPendingPageViewEvent = event.withAttribute(KEY_START_TIME, startTime.getTime());
    }

    /**
     * Public flush that uses the current time; it does nothing when no page view is held, which is
     * always the case when duration mode is off.
     */
    public void logPendingEvents() {
        Date currentTime = new Date();
        sendPendingPageViewEvent(currentTime);
    }

    private Event eventWithIssueInfo(String eventName, AnalyticsInfo analyticsInfo) {
        // Passes a null Activity; only page views are created with an Activity attached.
        return eventWithIssueInfo(eventName, null, analyticsInfo);
    }

    private Event eventWithIssueInfo(String eventName, Activity activityToAttachTo, AnalyticsInfo analyticsInfo) {
        Event event = Event.create(eventName, activityToAttachTo);
        // With null info the event carries only its name and the Activity given, if any.
        if (null != analyticsInfo) {
            event = event
                    .withAttribute("ProductName", analyticsInfo.getProductName())
                    .withAttribute("IssueName", analyticsInfo.getIssueTitle())
                    .withAttribute("ProductTag", analyticsInfo.getProductTag())
                    .withAttribute("IssueGuid", analyticsInfo.getIssueID());
        }
        return event;
    }
    // endregion
}
