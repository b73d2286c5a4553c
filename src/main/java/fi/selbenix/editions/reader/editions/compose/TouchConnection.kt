package fi.selbenix.editions.reader.editions.compose

/**
 * Helper class that provides a two-stage touch connection.
 * Can be used by App UI to signal back status of the handling of the Touch event,
 * and also by underlying view to signal back the handling of the Touch event.
 */
public class TouchConnection {
  /**
   * Starts as NONE; the app UI and the view both write it, so the last write wins.
   */
  public var type: Type = Type.NONE

  public enum class Type {
    VERTICAL_HANDLED,
    UNHANDLED,
    /// not yet processed...
    PENDING,
    NONE
    ;
  }
}
