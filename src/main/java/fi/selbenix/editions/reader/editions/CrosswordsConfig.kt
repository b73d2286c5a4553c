/*
 * A plain value pair that carries a crosswords on/off flag and an optional reminders limit.
 */
package fi.selbenix.editions.reader.editions

public data class CrosswordsConfig(
    val enabled: Boolean,
    val interactiveRemindersLimit: Int?,
)
