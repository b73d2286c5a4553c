package fi.seltemex.rap.richie;

/**
 * Resource pointers for Richie.
 */
public final class R {
  private R() {
  }
}
