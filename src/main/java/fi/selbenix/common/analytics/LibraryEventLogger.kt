/*
 * The calls an analytics sink takes: setup with a context, shared attributes, signed-in state,
 * session start, resume and end, and single events.
 */
package fi.selbenix.common.analytics

import android.content.Context

/** A sink of the SDK's analytics events. */
interface LibraryEventLogger {
    fun onCreate(context: Context)

    fun addExternalAttributes(params: MutableMap<String, Any>)

    fun removeExternalAttribute(key: String)

    fun setSignedIn(signedIn: Boolean)

    fun startSession()

    fun resumeSession()

    fun endSession()

    fun onEvent(event: Event)
}
