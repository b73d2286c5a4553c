package fi.selbenix.ads;

/**
 * Constants for Richie.
 */
class RichieConstants
{
    /**
     * The version of the Ad SDK.
     */
    static final String SDK_VERSION = "202505005";
}
