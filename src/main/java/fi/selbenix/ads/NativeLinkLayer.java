package fi.selbenix.ads;

/**
 * Marks a native ad layer that opens a link when tapped.
 */
interface NativeLinkLayer {
}
