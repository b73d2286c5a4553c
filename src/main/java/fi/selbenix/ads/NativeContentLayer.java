package fi.selbenix.ads;

/**
 * A view layer of a native ad; dispose releases what it holds.
 */
interface NativeContentLayer {
    void dispose();
}
