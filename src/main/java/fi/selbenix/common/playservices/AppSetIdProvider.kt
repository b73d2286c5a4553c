/*
 * Requests the App Set ID and its scope from the Play services AppSet client each time the Single
 * is subscribed, and delivers the result on UiScheduler.scheduler.
 */
package fi.selbenix.common.playservices

import android.content.Context

import com.google.android.gms.appset.AppSet
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.rxjava.Single

object AppSetIdProvider {

    fun appSetIdentifier(context: Context): Single<AppSetInfo> {

        return Single.create<AppSetInfo> { emitter ->

            val client = AppSet.getClient(context)
            val task = client.appSetIdInfo

            task.addOnSuccessListener { info ->
                val appSetId: String = info.id
                val scope: Int = info.scope

                emitter.onSuccess(AppSetInfo(appSetId, scope))
            }
            task.addOnFailureListener {
                // A failed task, like any error caught by onErrorReturn, yields AppSetInfo.empty()
                // instead of an error, so subscribers always get a value.
                emitter.onSuccess(AppSetInfo.empty())
            }

        }.onErrorReturn {
            AppSetInfo.empty()
        }.observeOn(UiScheduler.scheduler)

    }
}
