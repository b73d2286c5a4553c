package fi.selbenix.editions.reader

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.subjects.PublishSubject
import java.util.UUID

/** Requests sent to open readers from elsewhere in the app. */
sealed class ExternalEvent {
    /** Close the readers of these issues, or every reader when null or empty. */
    data class CloseEdition(val uuids: Set<UUID>?) : ExternalEvent()
}

/**
 * Hears, while its activity lives, the broadcast EditionsReader.ACTION_CLOSE_EDITION (in the app's
 * package) with the issue GUIDs as the string array EditionsReader.EXTRA_UUIDS_TO_CLOSE.
 */
class ExternalEventReceiver(private val activity: Activity) {
    private val subject = PublishSubject.create<ExternalEvent>()
    val events: Observable<ExternalEvent> = subject

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val uuids = intent.getStringArrayExtra(EditionsReader.EXTRA_UUIDS_TO_CLOSE)?.map(UUID::fromString)?.toSet()
            subject.onNext(ExternalEvent.CloseEdition(uuids))
        }
    }

    init {
        activity.registerReceiver(receiver, IntentFilter(EditionsReader.ACTION_CLOSE_EDITION), Context.RECEIVER_NOT_EXPORTED)
    }

    fun onDestroy() {
        activity.unregisterReceiver(receiver)
        subject.onComplete()
    }
}
