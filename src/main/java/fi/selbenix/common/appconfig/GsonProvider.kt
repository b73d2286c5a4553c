/*
 * Builds one shared Gson on first use, with custom adapters for Date, Guid and URL. The single
 * DateParser inside it, and its format list, are therefore shared by every caller.
 */
package fi.selbenix.common.appconfig

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import fi.selbenix.common.Guid
import java.net.URL
import java.util.Date

// Gson objects should be reused whenever possible.
object GsonProvider {

    val defaultGson: Gson by lazy {
        GsonBuilder()
            .registerTypeAdapter(Date::class.java, DateParser())
            .registerTypeAdapter(Guid::class.java, GuidParser())
            .registerTypeAdapter(URL::class.java, UrlParser())
            .create()
    }

}
