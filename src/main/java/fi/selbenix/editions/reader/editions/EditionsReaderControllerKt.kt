/*
 * Reads optional settings and services from the EditionsReader singleton by calling its declared
 * getter methods through reflection. Each function catches any exception and returns a fallback
 * instead of throwing.
 */
@file:JvmName("EditionsReaderControllerKt")

package fi.selbenix.editions.reader.editions

import fi.selbenix.editions.reader.EditionsReader
import fi.selbenix.editions.reader.bookmarks.BookmarksGateway

// Read through reflection; falls back to the default configuration on any failure.
public fun getConfiguration(): EditionsReaderConfiguration {
    try {
        val getConfiguration = EditionsReader::class.java.getDeclaredMethod("getEditionsReaderConfiguration")
        // Lets invoke reach a non-public getter; without this, invoke throws
        // IllegalAccessException and the catch returns the fallback.
        getConfiguration.isAccessible = true
        // A result of another type throws ClassCastException, which also ends in the default
        // below.
        return getConfiguration.invoke(EditionsReader.getInstance()) as EditionsReaderConfiguration
    } catch (error: Exception) {
        // Default: editions reader and crosswords on with no interactive reminders limit, dynamic
        // ads off.
        return EditionsReaderConfiguration(
            useEditionsReader = true,
            crosswordsConfig = CrosswordsConfig(enabled = true, interactiveRemindersLimit = null),
            useDynamicAds = false,
        )
    }
}

public fun getBookmarksGateway(): BookmarksGateway? {
    try {
        val getBookmarksGateway = EditionsReader::class.java.getDeclaredMethod("getBookmarksGateway")
        getBookmarksGateway.isAccessible = true
        // The safe cast turns a result of the wrong type into null, the same outcome as a failed
        // lookup.
        return getBookmarksGateway.invoke(EditionsReader.getInstance()) as? BookmarksGateway
    } catch (error: Exception) {
        return null
    }
}
