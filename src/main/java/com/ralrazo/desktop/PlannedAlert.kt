package com.ralrazo.desktop

/**
 * One planned alert: what to identify a delivery by, what to say, and when.
 */
data class PlannedAlert(
    /** Identifies this alert. */
    val id: String,
    val title: String,
    val body: String,
    /** When, in epoch millis. */
    val atEpochMillis: Long,
    /** Whether the alert rings. */
    val rings: Boolean = false,
    /** Optional tag for the alert. */
    val tag: String? = null,
)
