package com.ralrazo.desktop

/**
 * The top-level phase of the desktop app.
 */
internal enum class Life {
  /**
   * Declaration order sets ordinal and compareTo, so reordering changes comparisons.
   */
  Linking,
  Locked,
  Calendar,
}
