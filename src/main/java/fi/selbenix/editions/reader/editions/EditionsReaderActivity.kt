/*
 * Shows the reader screen for one issue presentation. onCreate reads the presentation id from the
 * intent, builds an EditionsReaderController and passes its Reader composable to setContent. The
 * other callbacks share that controller: onTrimMemory forwards the memory level into its flow, and
 * onDestroy tears it down only when the activity really exits. An ExternalEventReceiver lets
 * outside CloseEdition events finish the activity when they name this issue's UUID or name no UUID
 * at all.
 */
package fi.selbenix.editions.reader.editions

import android.os.Bundle
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import fi.selbenix.common.rx.ignoreDisposable
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.editions.reader.EditionsReader
import fi.selbenix.editions.reader.ExternalEvent
import fi.selbenix.editions.reader.ExternalEventReceiver
import kotlinx.coroutines.launch
import java.util.UUID

public class EditionsReaderActivity : FragmentActivity() {
    private var controller: EditionsReaderController? = null
    private var externalEventReceiver: ExternalEventReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Stays null when no presentation info is found for the id, so then no listed UUID can
        // match this screen.
        var uuid: UUID? = null
        try {
            val presentationId = intent.getStringExtra("MaggioReaderIssuePresentationIdentifier")
                ?: throw Exception("Issue presentation id not found")
            val presentationInfo = EditionsReader.getInstance().getPresentationInfo(presentationId)
            if (presentationInfo != null) {
                uuid = UUID.fromString(presentationInfo.issue.guid)
                presentationInfo.productTag = intent.getStringExtra("ProductTag")
            }

            val controller = EditionsReaderController(this, presentationId = presentationId)
            this.controller = controller
            // Only on first creation, so rebuilding the activity after a configuration change does
            // not record a second reading start; this pairs with the check in onDestroy.
            if (savedInstanceState == null) {
                controller.didBeginReading()
            }

            setContent {
                this.controller?.Reader()
            }
        } catch (e: Exception) {
            displayCustomErrorToast()
            finish()
        }

        externalEventReceiver = ExternalEventReceiver(this)

        externalEventReceiver?.events?.subscribeBy { event ->
            when (event) {
                is ExternalEvent.CloseEdition -> {
                    // A null or empty list closes every open edition; otherwise only the edition
                    // whose issue guid is in the list closes.
                    if (event.uuids.isNullOrEmpty() || event.uuids.contains(uuid)) {
                        finish()
                    }
                }
            }
        }?.ignoreDisposable()
    }

    override fun onDestroy() {
        super.onDestroy()
        externalEventReceiver?.onDestroy()
        externalEventReceiver = null

        // A configuration change destroys and recreates the activity, so the session ends (and the
        // model's slot-ad flights are invalidated) only on a real exit.
        if (!isChangingConfigurations) {
            controller?.onDestroy()
            controller?.didEndReading()
        }
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // emit suspends, so it runs in lifecycleScope. The controller's flow has no replay or
        // buffer, so a level emitted while nothing collects is dropped.
        lifecycleScope.launch {
            controller?.onTrimMemoryFlow?.emit(level)
        }
    }

    /**
     * Shows the caller-supplied text from the "errorMessage" extra and does nothing when that
     * extra is absent.
     */
    private fun displayCustomErrorToast() {
        val errorMessage = intent.getStringExtra("errorMessage")
        if (errorMessage != null) {
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show()
        }
    }
}
