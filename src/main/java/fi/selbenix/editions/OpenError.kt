package fi.selbenix.editions

/**
 * Used as the error argument of open callbacks, where null means opening succeeded.
 */
public enum class OpenError {
    /**
     * The edition wasn't downloaded when trying to get an intent to open it without opening it.
     * If use [EditionPresenter.openEdition] it will start trying to download it if it isn't already
     * downloaded.
     */
    EDITION_NOT_DOWNLOADED,

    /** Failed to open the edition because it couldn't be found. */
    EDITION_NOT_FOUND,

    /**
     * The edition is already being opened so a new attempt cannot be made until either it has
     * finished opening, or has failed to open.
     * Opening an edition that is being downloaded, updated, or unzipped is allowed, since the
     * attempt to open it can be put on pause.
     */
    EDITION_ALREADY_BEING_OPENED,

    /** The edition is being opened, but there is an issue with the pdf/data. */
    EDITION_OPENING_ERROR,
}
