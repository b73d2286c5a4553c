/*
 * Holds Editions settings; storageLocation defaults to StorageOption.INTERNAL.
 */
package fi.selbenix.editions

import fi.selbenix.common.StorageOption

public data class EditionsConfiguration(
    val storageLocation: StorageOption = StorageOption.INTERNAL
)
