package fi.selbenix.editions

import android.content.Context
import android.content.Intent
import androidx.annotation.MainThread
import androidx.annotation.UiThread
import fi.selbenix.common.interfaces.Cancelable

/**
 * Every method must be called on the main thread, and results arrive through callbacks rather than
 * return values. The one exception is downloadEdition, which returns a Cancelable. openEdition
 * downloads the edition first if needed. getOpenEditionIntent instead reports
 * EDITION_NOT_DOWNLOADED and leaves starting the activity to the caller. The page overloads pick
 * the starting page; otherwise they behave like the plain versions. A second open of the same
 * edition while one is in progress fails with EDITION_ALREADY_BEING_OPENED rather than queueing.
 */
public interface EditionPresenter {
    /**
     * Downloads an edition. This method can be used on its own, if for example you want to download
     * many editions without opening them one by one.
     *
     * @param edition The edition to download.
     * @param downloadProgressListener A callback that will be notified on progress etc. updates.
     * @return [Cancelable] that can be used to cancel the downloading, e.g. when exiting the
     * screen.
     */
    @MainThread
    public fun downloadEdition(
        edition: Edition,
        downloadProgressListener: DownloadProgressListener,
    ): Cancelable

    /**
     * Gets an intent that can be used to open the edition PDF, in case you open it yourself instead
     * of just using the standard [openEdition] method.
     *
     * @param edition The edition to open.
     * @param onIntentReady Callback that will be called when done preparing.
     */
    @MainThread
    public fun getOpenEditionIntent(
        edition: Edition,
        onIntentReady: (Intent?, OpenError?) -> Unit,
    )

    /**
     * Gets an intent that can be used to open the edition PDF, in case you open it yourself instead
     * of just using the standard [openEdition] method.
     *
     * @param edition The edition to open.
     * @param page The page to open.
     * @param onIntentReady Callback that will be called when done preparing.
     */
    @MainThread
    public fun getOpenEditionIntent(
        edition: Edition,
        page: Int,
        onIntentReady: (Intent?, OpenError?) -> Unit,
    )

    /**
     * Opens an edition.
     *
     * @param edition The edition to open, can be one of the results or suggested editions from the
     * [Paginator], or an item from the purchases or downloaded list.
     * @param context A context to show dialogs and start activity.
     * @param onFinishedOpening Callback that will be called when done preparing and just before
     * opening it in the reader. If opening the edition fails we provide an [OpenError] that
     * indicates what the issue was.
     */
    @UiThread
    public fun openEdition(
        edition: Edition,
        context: Context,
        onFinishedOpening: (OpenError?) -> Unit,
    )

    /**
     * Opens a specific page of an edition. See [Editions.openEdition] for more details.
     *
     * @param edition The edition to open, can be one of the results or suggested editions from the
     * [Paginator], or an item from the purchases or downloaded list.
     * @param context A context to show dialogs and start activity.
     * @param page The page to open.
     * @param onFinishedOpening Callback that will be called when done preparing and just before
     * opening it in the reader. If opening the edition fails we provide an [OpenError] that
     * indicates what the issue was.
     */
    @UiThread
    public fun openEdition(
        edition: Edition,
        context: Context,
        page: Int,
        onFinishedOpening: (OpenError?) -> Unit,
    )
}
