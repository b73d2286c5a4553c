/*
 * Keeps analytics events in SQLite, tags them with a user token, and hands them out in batches for
 * upload. Database work and the token field run on the background executor, while listener
 * callbacks and mTokenListeners run on the main executor. The token is read from the TokenStore
 * table at construction, or requested from the downloader. When it arrives, saveUserToken persists
 * it and back-fills events stored without one, then waiting listeners are notified. getEvents
 * builds the oldest 500 rows into {"events": [...]} with the highest event number. Callers pass
 * that number to deleteEvents once the batch is handled.
 */
package fi.selbenix.ads;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import fi.selbenix.ads.interfaces.IAnalyticsUserTokenDownloader;
import fi.selbenix.common.Assertions;
import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;
import fi.selbenix.common.utils.RichieErrorReporting;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AnalyticsEventStore implements EventStore, IAnalyticsUserTokenDownloader.TokenListener {

    /**
     * Maximum rows per getEvents batch.
     */
    private static final int EVENT_LIMIT = 500;
    private static final String EVENT_NUMBER_KEY = "eventNumber";
    /**
     * Sentinel used in EventsResult when there are no events, no token, or the JSON could not be
     * built.
     */
    static final int NO_EVENTS = -1;

    private final AnalyticsEventDatabaseHelper mDatabaseHelper; // Always use mDatabase in the class instead this! This handles only initialization and cleanup.
    /**
     * Reassigned by clearEventStore when the file is recreated, so code must read it each time
     * instead of caching it.
     */
    private SQLiteDatabase mDatabase;
    private final Executor mMainExecutor;
    private final Executor mBackgroundExecutor;
    private String mUserToken; // needs to accessed only on background thread!
    private final String mClientVersionName;
    private final String mClientVersionNumber;
    private final String mClientIdentifier;
    private final IAnalyticsUserTokenDownloader mUserTokenDownloader;
    private final String mRichieAppIdentifier;
    /**
     * Callers waiting for a token download; every entry is called once by notifyTokenListeners,
     * and then the set is cleared.
     */
    private final Set<IAnalyticsUserTokenDownloader.TokenListener> mTokenListeners = new HashSet<>(); // Access only from main thread

    interface CompletionListener {
        void onComplete();
    }

    interface EventsResultListener {
        void onResult(EventsResult result);
    }

    AnalyticsEventStore(Context context, Executor mainExecutor, Executor backgroundExecutor, String richieAppIdentifier, IAnalyticsUserTokenDownloader userTokenDownloader) {
        // Must run off the main thread because it opens the database and queries the token
        // synchronously.
        Assertions.assertNotMainThread();
        mDatabaseHelper = new AnalyticsEventDatabaseHelper(context, AnalyticsEventDatabaseHelper.getDefaultFilenameProvider(richieAppIdentifier));
        mDatabase = mDatabaseHelper.getWritableDatabase();
        mMainExecutor = mainExecutor;
        mBackgroundExecutor = backgroundExecutor;
        mRichieAppIdentifier = richieAppIdentifier;
        mUserTokenDownloader = userTokenDownloader;
        // Registered before any fetch so download results always reach this store.
        mUserTokenDownloader.setTokenListener(this);

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            mClientIdentifier = packageInfo.packageName;
            mClientVersionName = packageInfo.versionName;
            mClientVersionNumber = packageInfo.versionCode + "";    // Convert to String
        } catch (Exception e) {
            Log.error("Could not get package information!");
            throw new IllegalStateException(e);
        }

        // A stored token from an earlier run is reused; only when none exists is a download
        // started, posted to the main executor.
        mUserToken = getUserTokenFromDatabase();
        if (mUserToken == null) {

            fetchUserToken();
        }
    }

    void closeDatabase() {
        if (mDatabase.isOpen()) {
            mDatabase.close();
        }
    }

    SQLiteDatabase getDatabase() {
        return mDatabase;
    }

    /**
     * The token is read on the background thread and the answer is delivered on the main thread.
     * If no token is held yet, the listener waits in mTokenListeners and a new download is
     * started; it later gets either onReceivedToken or onFailedTokenDownload.
     */
    void getUserToken(IAnalyticsUserTokenDownloader.TokenListener tokenListener) {
        Assertions.assertMainThread();
        mBackgroundExecutor.execute(() -> {
            String userToken = getUserToken();
            mMainExecutor.execute(() -> {
                if (userToken != null) {
                    tokenListener.onReceivedToken(userToken);
                } else {
                    mTokenListeners.add(tokenListener);
                    mUserTokenDownloader.fetchUserToken();
                }
            });
        });
    }

    private String getUserToken() {
        Assertions.assertNotMainThread();
        return mUserToken;
    }

    private void setUserToken(String token) {
        Assertions.assertNotMainThread();
        mUserToken = token;
    }

    void addEventInBackground(Event event) {
        Assertions.assertMainThread();
        mBackgroundExecutor.execute(() -> addEvent(event));
    }

    @Override
    public void execute(AsyncDatabaseRunnable runnable) {
        // Runs with whichever database handle is current when the task starts, which may be a
        // recreated one.
        mBackgroundExecutor.execute(() -> runnable.run(mDatabase));
    }

    @Override
    public void addEvent(Event event) {
        Assertions.assertNotMainThread();

        Log.debug("Event: " + event);
        ContentValues contentValues = new ContentValues();
        contentValues.put(AnalyticsEventDatabaseHelper.Event.COLUMN_NAME, event.nameJSON);
        contentValues.put(AnalyticsEventDatabaseHelper.Event.COLUMN_PARAMETERS, event.parametersJSON);
        contentValues.put(AnalyticsEventDatabaseHelper.Event.COLUMN_DATE, event.timestamp);
        // The token may still be null here; such rows get the token once it is saved.
        contentValues.put(AnalyticsEventDatabaseHelper.Event.COLUMN_TOKEN, getUserToken());

        long insertedId = mDatabase.insert(AnalyticsEventDatabaseHelper.Event.TABLE_NAME, null, contentValues);
        // SQLiteDatabase.insert returns -1 on failure; the event is then dropped, and only a
        // report with its text is sent.
        if (insertedId == -1) {
            // Database insert failed
            Map<String, String> additionalInfo = new HashMap<>();
            additionalInfo.put("Event", event.toString());
            RichieErrorReporting.INSTANCE.sendErrorReport("Could not add event", "Extra info", additionalInfo);
        }
    }

    /**
     * The result is always posted to the main executor.
     */
    void getEvents(EventsResultListener eventsResultListener) {
        Assertions.assertMainThread();
        mBackgroundExecutor.execute(() -> {
            String userToken = getUserToken();
            // Without a token no events are collected.
            if (userToken == null) {
                postEventsResult(new EventsResult(null, NO_EVENTS), eventsResultListener);
                RichieErrorReporting.INSTANCE.sendErrorReport("No token available when attempting to collect events.");
                return;
            }

            JSONArray array;
            try {
                // A failure while reading rows degrades to an empty batch, which leads to
                // highestEventNumber NO_EVENTS below.
                array = createEvents();
            }
            catch (Exception e) {
                Log.error(e);
                RichieErrorReporting.INSTANCE.sendErrorReport(e);
                array = new JSONArray();
            }

            long highestEventNumber;
            JSONObject eventsJSON = new JSONObject();
            try {
                // Rows are read in ascending _ID order, so the last element carries the highest
                // number. Example: with ids 1 to 800 stored, the batch is ids 1 to 500 and
                // highestEventNumber is 500.
                highestEventNumber = array.length() > 0 ? array.getJSONObject(array.length() - 1).getLong(EVENT_NUMBER_KEY) : NO_EVENTS;
                eventsJSON.put("events", array);
            } catch (JSONException e) {
                Log.error(e);
                RichieErrorReporting.INSTANCE.sendErrorReport(e);
                highestEventNumber = NO_EVENTS;
                eventsJSON = null;
            }
            postEventsResult(new EventsResult(eventsJSON, highestEventNumber), eventsResultListener);
        });
    }

    /**
     * Deletes every row with _ID <= eventId. Example: 500 removes ids 1 to 500 and keeps 501
     * onward for the next batch.
     */
    void deleteEvents(long eventId) {
        Assertions.assertMainThread();
        mBackgroundExecutor.execute(() -> {
            int deletedRows = mDatabase.delete(AnalyticsEventDatabaseHelper.Event.TABLE_NAME,
                    AnalyticsEventDatabaseHelper.Event._ID + "<= ?", new String[] { eventId + "" });

            Log.debug("Deleted row count: " + deletedRows);

            // Make DB smaller
            mDatabase.execSQL("VACUUM");

            Log.debug("Database cleanup done.");
        });
    }

    void clearEventStore() {
        clearEventStore(null);
    }

    /**
     * The token is cleared before the file is recreated, so events added afterwards are stored
     * with a NULL token until a new token is saved. The listener, if any, runs on the main
     * executor after the new handle is in place.
     */
    void clearEventStore(CompletionListener completionListener) {
        Assertions.assertMainThread();
        mBackgroundExecutor.execute(() -> {
            setUserToken(null);
            mDatabase = mDatabaseHelper.recreateDatabase(mDatabase);
            if (completionListener != null) {
                mMainExecutor.execute(completionListener::onComplete);
            }
        });
    }

    /**
     * Reads at most one row; returns null when the table is empty.
     */
    private String getUserTokenFromDatabase() {
        Cursor cursor = mDatabase.query(
                AnalyticsEventDatabaseHelper.Token.TABLE_NAME,
                null,
                null,
                null,
                null,
                null,
                null,
                "1"
        );

        String token = null;
        // Should be only one row
        if (cursor.moveToFirst()) {
            token = cursor.getString(cursor.getColumnIndexOrThrow(AnalyticsEventDatabaseHelper.Token.COLUMN_TOKEN));
        }

        cursor.close();
        return token;
    }

    private void postEventsResult(EventsResult result, EventsResultListener eventsResultListener) {
        mMainExecutor.execute(() -> {
            eventsResultListener.onResult(result);
        });
    }

    private void fetchUserToken() {
        // Downloader calls are always made from the main executor.
        mMainExecutor.execute(mUserTokenDownloader::fetchUserToken);
    }

    private JSONArray createEvents() {
        // Ordered by _ID ascending with a limit of EVENT_LIMIT, so the oldest events go first.
        Cursor cursor = mDatabase.query(
                AnalyticsEventDatabaseHelper.Event.TABLE_NAME,
                null,
                null,
                null,
                null,
                null,
                AnalyticsEventDatabaseHelper.Event._ID,
                AnalyticsEventStore.EVENT_LIMIT + ""
        );

        JSONArray eventArray = new JSONArray();
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                JSONObject event = getEventFromDatabase(cursor);
                // Rows that fail to convert are skipped, not added as nulls.
                if (event != null) {
                    eventArray.put(event);
                }
                cursor.moveToNext();
            }
        }
        cursor.close();

        return eventArray;
    }

    /**
     * NAME is stored as JSON array text and PARAMETERS as JSON object text or NULL; both are
     * parsed back so they nest as JSON. A parse failure is reported and yields null, which drops
     * that row from the batch.
     */
    private JSONObject getEventFromDatabase(Cursor cursor) {
        long id = cursor.getLong(cursor.getColumnIndexOrThrow(AnalyticsEventDatabaseHelper.Event._ID));
        String name = cursor.getString(cursor.getColumnIndexOrThrow(AnalyticsEventDatabaseHelper.Event.COLUMN_NAME));
        long date = cursor.getLong(cursor.getColumnIndexOrThrow(AnalyticsEventDatabaseHelper.Event.COLUMN_DATE));
        String parameters = cursor.getString(cursor.getColumnIndexOrThrow(AnalyticsEventDatabaseHelper.Event.COLUMN_PARAMETERS));
        String token = cursor.getString(cursor.getColumnIndexOrThrow(AnalyticsEventDatabaseHelper.Event.COLUMN_TOKEN));

        Assertions.assertTrue(name != null);
        Assertions.assertTrue(token != null);

        JSONObject event = new JSONObject();
        try {
            // client
            event.put("clientVersionName", mClientVersionName);
            event.put("clientVersionNumber", mClientVersionNumber);
            event.put("clientIdentifier", mClientIdentifier);
            event.put("clientTimeZoneOffset", getTimeZoneOffset());
            // Set when the batch is built, separate from the event's own timestamp below.
            event.put("clientUploadTimestamp", Helpers.getDateAsSeconds()); // Set upload time.

            // user info
            event.put("richieAppIdentifier", mRichieAppIdentifier);
            event.put("richieUserToken", token);

            // event info
            event.put(EVENT_NUMBER_KEY, id);
            event.put("richieSDKVersion", "202505005");
            event.put("richieSDKPlatform", "android");
            event.put("timestamp", date);
            event.put("name", new JSONArray(name));
            if (parameters != null) {
                event.put("parameters", new JSONObject(parameters));
            }
        } catch (JSONException e) {
            Log.error(e);
            RichieErrorReporting.INSTANCE.sendErrorReport(e);
            return null;
        }

        return event;
    }

    private static int getTimeZoneOffset() {
        long date = new Date().getTime();
        TimeZone timeZone = TimeZone.getDefault();
        // getOffset includes daylight saving at the current instant. Example: UTC+2 gives 7200000
        // ms, reported as 7200 seconds.
        return timeZone.getOffset(date) / 1000; // Divide by 1000 because Java uses milliseconds.
    }

    /**
     * The token is persisted and set on the background thread before listeners are notified on the
     * main thread, so a listener that calls getUserToken afterwards finds it held.
     */
    @Override
    public void onReceivedToken(String token) {
        mBackgroundExecutor.execute(() -> {
            saveUserToken(token);
            mMainExecutor.execute(() -> notifyTokenListeners(token));
        });
    }

    @Override
    public void onFailedTokenDownload() {
        // Null makes notifyTokenListeners call onFailedTokenDownload on each waiting listener.
        mMainExecutor.execute(() -> notifyTokenListeners(null));
    }

    private void notifyTokenListeners(String token) {
        for (IAnalyticsUserTokenDownloader.TokenListener listener : mTokenListeners) {
            if (token != null) {
                listener.onReceivedToken(token);
            } else {
                listener.onFailedTokenDownload();
            }
        }
        // Clearing makes each notification one-shot; later callers must trigger a new download.
        mTokenListeners.clear();
    }

    private void saveUserToken(String token) {
        Assertions.assertNotMainThread();

        // The first token wins; a token arriving while one is already held is ignored.
        if (getUserToken() != null) {
            return;
        }

        mDatabase.beginTransaction();
        try {
            // Save to the TokenStore table
            ContentValues values = new ContentValues();
            values.put(AnalyticsEventDatabaseHelper.Token.COLUMN_TOKEN, token);
            // TokenStore is emptied first so it ends up with exactly the new token.
            mDatabase.delete(AnalyticsEventDatabaseHelper.Token.TABLE_NAME,
                    null,
                    null);

            mDatabase.insert(AnalyticsEventDatabaseHelper.Token.TABLE_NAME, null, values);

            // Update the token to the event table
            // Basically we needed to wait for a valid token
            // Now we can update the pending rows with the token
            values = new ContentValues();
            values.put(AnalyticsEventDatabaseHelper.Event.COLUMN_TOKEN, token);

            // Back-fills the rows that were added while no token was known, so they can be
            // uploaded.
            int updatedRows = mDatabase.update(AnalyticsEventDatabaseHelper.Event.TABLE_NAME,
                    values,
                    AnalyticsEventDatabaseHelper.Event.COLUMN_TOKEN + " IS NULL",
                    null);

            Log.debug("Updated row count: " + updatedRows);
            mDatabase.setTransactionSuccessful();
        }
        catch (Exception ex) {
            Log.error(ex);
            RichieErrorReporting.INSTANCE.sendErrorReport(ex);
        }
        finally {
            // endTransaction commits only if setTransactionSuccessful was reached; otherwise all
            // writes here roll back, while the in-memory token is set in both cases.
            mDatabase.endTransaction();
            setUserToken(token);
        }
    }

    /**
     * events is null when no token was available or JSON building failed, and highestEventNumber
     * is then NO_EVENTS.
     */
    static class EventsResult {
        final JSONObject events;
        final long highestEventNumber;

        EventsResult(JSONObject events, long highestEventNumber) {
            this.events = events;
            this.highestEventNumber = highestEventNumber;
        }
    }
}
