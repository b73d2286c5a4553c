package fi.selbenix.editions

/**
 * Covers of editions, as bitmaps fitted to a box or as encoded bytes.
 */
interface EditionCoverProvider : EditionCoverBitmapProvider, EditionCoverBytesProvider
