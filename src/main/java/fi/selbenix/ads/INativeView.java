package fi.selbenix.ads;

/**
 * A native (non-MRAID) ad view shown inside an AdView.
 */
interface INativeView {
    void didAppear();

    void dispose();
}
