package fi.selbenix.ads

/**
 * Protocol for notifying the hosting application of requests to open URLs.
 */
interface OpenAdLinkDelegate {
    /**
     * A method providing [Action] about how to handle the incoming [url].
     *
     * @param url the value for which the action is being queried for
     *
     * @return an [Action] the hosting application indicates for how to handle given [url]
     */
    fun onOpenAdLink(url: String): Action

    /**
     * Actions to control how a URL should be handled.
     */
    sealed interface Action {

        /**
         * Ignore the request.
         */
        data object Ignore : Action

        /**
         * Indicate the hosting application is handling the URL externally.
         */
        data object HandledByHost : Action

        /**
         * Indicate it's preferred to open the requests in an In-App Browser.
         */
        data object InAppBrowser : Action

        /**
         * Indicate it's preferred to open the requests in an External Browser.
         */
        data object ExternalBrowser : Action
    }
}
