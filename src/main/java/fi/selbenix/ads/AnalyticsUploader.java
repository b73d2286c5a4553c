/*
 * Holds analytics events and user-token requests in memory until an event store has been built,
 * then uploads stored events every minute as a gzipped JSON POST to a proxy URL. start builds the
 * store on the background executor and hands it to the main executor, which drains both pending
 * lists and starts a repeating timer. pause cancels the timer and flushes once, and resume
 * restarts the timer. Each upload runs through flushEventQueue, sendEvents and onEventsSent, and
 * the highest event number returned by the store marks which events a response confirms. The HTTP
 * status decides whether that batch is deleted, kept for a retry, or the whole store is cleared.
 */
package fi.selbenix.ads;

import android.content.Context;
import android.os.Handler;

import fi.selbenix.ads.interfaces.IAnalyticsUserTokenDownloader;
import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.urldownload.URLDownload;
import fi.selbenix.common.utils.AndroidVersionUtils;
import fi.selbenix.common.utils.RichieErrorReporting;

import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.json.JSONObject;

/**
 * This class handles the sending of analytics events.
 */
class AnalyticsUploader implements IAnalyticsLogger {
    
    /**
     * Delay in milliseconds, as Handler.postDelayed takes it, so 60000 is one minute between
     * scheduled uploads.
     */
    private static final long UPLOAD_TIMER_INTERVAL = 60000;
    
    private final IUrlDownloadQueue mUrlDownloadQueue;
    private final Executor mMainExecutor;
    private final Executor mBackgroundExecutor;
    private final String mAnalyticsProxyURL;
    private final String mApplicationIdentifier;
    private final IAnalyticsUserTokenDownloader mUserTokenDownloader;
    
    /**
     * Null until the main-thread step in start assigns it. Public calls buffer while it is null,
     * while flushEventQueue and onEventsSent throw.
     */
    private AnalyticsEventStore mEventStore;
    
    // Events and token requests are kept here until the event store has been created.
    private List<Event> mPendingEvents;
    /**
     * Created on first use and set back to null once drained, so an empty list and null mean the
     * same thing.
     */
    private List<IAnalyticsUserTokenDownloader.TokenListener> mPendingTokenListeners;
    
    /**
     * Non-null only while the repeating upload is scheduled. startHandler uses it to avoid
     * scheduling twice, and pause clears it.
     */
    private Handler mUploadHandler;
    
    AnalyticsUploader(String applicationIdentifier, IAnalyticsUserTokenDownloader userTokenDownloader, Executor mainExecutor,
                      Executor backgroundExecutor, String analyticsProxyURL, IUrlDownloadQueue urlDownloadQueue) {
        mApplicationIdentifier = applicationIdentifier;
        mUserTokenDownloader = userTokenDownloader;
        
        mBackgroundExecutor = backgroundExecutor;
        mMainExecutor = mainExecutor;
        mAnalyticsProxyURL = analyticsProxyURL;
        mUrlDownloadQueue = urlDownloadQueue;
    }
    
    void start(final Context context) {
        mBackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // The event store is created on a background thread and then handed over to the main thread.
                final AnalyticsEventStore eventStore =
                        new AnalyticsEventStore(context, mMainExecutor, mBackgroundExecutor, mApplicationIdentifier, mUserTokenDownloader);
                mMainExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // The store must be assigned before draining. Otherwise the re-dispatched
                        // calls would append to the very lists being iterated, which throws
                        // ConcurrentModificationException.
                        mEventStore = eventStore;
                        updatePendingTokenListeners();
                        addPendingEvents();
                        // The timer starts only after the store exists, because flushEventQueue
                        // throws while it is null.
                        startHandler();
                    }
                });
            }
        });
    }
    
    /**
     * Same effect as pause: the timer stops and a final flush runs if the store exists.
     */
    void invalidate() {
        pause();
    }

    void resume() {
        startHandler();
    }
    
    void pause() {
        if(mUploadHandler != null) {
            // Passing null removes every pending callback, including the self-reposting upload
            // Runnable.
            mUploadHandler.removeCallbacksAndMessages(null);
            mUploadHandler = null;
        }
        // Guarded because flushEventQueue throws before start has delivered the store.
        if(mEventStore != null)
            flushEventQueue();
    }
    
    /**
     * Before the store exists, listeners are buffered and later forwarded in arrival order by
     * updatePendingTokenListeners.
     */
    void getUserToken(IAnalyticsUserTokenDownloader.TokenListener tokenListener) {
        if(mEventStore != null)
            mEventStore.getUserToken(tokenListener);
        else {
            if(mPendingTokenListeners == null)
                mPendingTokenListeners = new ArrayList<>();
            mPendingTokenListeners.add(tokenListener);
        }
    }

    @Override
    public void addAnalyticsEvent(Event event) {
        if(mEventStore == null) {
            if(mPendingEvents == null)
                mPendingEvents = new ArrayList<>();
            mPendingEvents.add(event);
        }
        else
            mEventStore.addEventInBackground(event);
    }

    /**
     * Passes the token listeners that were waiting for the event store on to it.
     */
    private void updatePendingTokenListeners() {
        if(mPendingTokenListeners != null && mPendingTokenListeners.size() > 0) {
            for(IAnalyticsUserTokenDownloader.TokenListener mTokenListener : mPendingTokenListeners) {
                getUserToken(mTokenListener);
            }
        }
        mPendingTokenListeners = null;
    }
    
    private void addPendingEvents() {
        if(mPendingEvents != null && mPendingEvents.size() > 0) {
            for(Event event : mPendingEvents)
                addAnalyticsEvent(event);
        }
        mPendingEvents = null;
    }
    
    /**
     * Idempotent: a second call while the timer is running does nothing. The first upload happens
     * one interval after the call, not immediately.
     */
    private void startHandler() {
        if(mUploadHandler != null)
            return;
        
        mUploadHandler = AndroidVersionUtils.currentLooperHandler();
        mUploadHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                flushEventQueue();
                // Reposting itself via this keeps the upload repeating every interval until pause
                // removes the callbacks.
                mUploadHandler.postDelayed(this, UPLOAD_TIMER_INTERVAL);
            }
        }, UPLOAD_TIMER_INTERVAL);
    }
    
    /**
     * Fetches pending events from the event store and sends them.
     */
    private void flushEventQueue() {
        if(mEventStore == null)
            throw new IllegalStateException("Event store does not exist");
        
        mEventStore.getEvents(new AnalyticsEventStore.EventsResultListener() {
            @Override
            public void onResult(AnalyticsEventStore.EventsResult result) {
                // A highest event number of -1 or a null payload is treated as an empty store, so
                // no request is made.
                if(result.highestEventNumber == -1 || result.events == null) {
                    Log.verbose("No events to send.");
                    return;
                }
                
                // The highest number is carried to the response callback, so only events up to it
                // are deleted. Events stored after this query stay for the next flush.
                sendEvents(result.events, result.highestEventNumber);
            }
        });
    }
    
    /**
     * Creates an url download and sends events.
     * Result is handled in onEventsSent
     */
    private void sendEvents(JSONObject events, final long highestEventNumber) {
        URL url = URLDownload.getUrlFromString(mAnalyticsProxyURL);
        // On a bad URL, and likewise on a gzip failure below, the events stay in the store and are
        // retried on the next flush.
        if(url == null) {
            Log.error("Invalid URL.");
            return;
        }
        
        URLDownload download = mUrlDownloadQueue.getUrlDownloadFactory().downloadToMemory(url);
        download.setRequestMethod(URLDownload.RequestMethod.POST);
        download.setContentType("application/json");
        
        // The JSON text is encoded as UTF-8 and then gzipped, and the Content-Encoding header set
        // below tells the server about the compression.
        byte[] gzippedEvents = Helpers.getGzippedBytes(events.toString().getBytes(Charset.forName("UTF-8")));
        if(gzippedEvents == null) {
            Log.error("Error gzipping events.");
            return;
        }
        
        download.setBytesToUpload(gzippedEvents);
        download.setRequestHeader("Content-Encoding", "gzip");
        download.setReadTimeout(30000);
        download.setListener(new URLDownload.Listener() {
            @Override
            public void onCompletion(URLDownload download, boolean error, Exception exception) {
                // The error flag is ignored. The outcome is decided solely by the HTTP status
                // code.
                onEventsSent(download.getHttpStatusCode(), highestEventNumber, exception);
            }
        });
        mUrlDownloadQueue.queueDownload(download);
    }
    
    /**
     * @param statusCode HTTP status of the request that sent the events
     * @param eventNumber the sent events are all events with event number less or equal to the given number
     */
    private void onEventsSent(int statusCode, long eventNumber, Exception exception) {
        if(mEventStore == null)
            throw new IllegalStateException("Event store does not exist.");
        
        // Integer division groups statuses by class: 204 gives 2, 401 and 404 give 4, and 503
        // gives 5. A status of 0 gives 0, so a request with no response falls to the default
        // branch.
        switch(statusCode/100) {
            case 2: {
                Log.debug("Events sent successfully.");
                // Deletes every stored event numbered up to eventNumber, including any that were
                // not in this batch.
                mEventStore.deleteEvents(eventNumber);
                break;
            }
            case 4: {
                // 401 clears the whole store. A new token is requested only after the clear
                // completes.
                if(statusCode == 401) {
                    Log.warn("Unauthorized. Deleting all events and token.");
                    
                    if(exception != null)
                        RichieErrorReporting.INSTANCE.sendErrorReport(exception);
                    else
                        RichieErrorReporting.INSTANCE.sendErrorReport("Unauthorized token, status " + statusCode);
                    
                    mEventStore.clearEventStore(new AnalyticsEventStore.CompletionListener() {
                        @Override
                        public void onComplete() {
                            mUserTokenDownloader.fetchUserToken();
                        }
                    });
                    return; // Don't proceed to delete events, they are cleared already
                }
                else {
                    Log.warn("Error sending data, status code: " + statusCode);
    
                    if(exception != null)
                        RichieErrorReporting.INSTANCE.sendErrorReport(exception);
                    else
                        RichieErrorReporting.INSTANCE.sendErrorReport("Error sending events, status " + statusCode);
                    // Other 4xx responses drop the batch instead of retrying it.
                    mEventStore.deleteEvents(eventNumber);
                }
                break;
            }
            default: {
                Log.warn("Server error sending data, status code: " + statusCode);
                // 1xx, 3xx, 5xx and no-response cases keep the events, so they are resent on the
                // next flush. An error report is sent only when there is both an exception and a
                // positive status.
                if(exception != null && statusCode > 0)
                    RichieErrorReporting.INSTANCE.sendErrorReport(exception);
                
                // Do not delete
                return;
            }
        }
    }
}
