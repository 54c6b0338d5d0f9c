package com.ralrazo.logger.stream

/** What the log stream server is doing. */
sealed interface LogStreamStatus {
    data object Off : LogStreamStatus
    data object Starting : LogStreamStatus
    data class Active(val port: Int) : LogStreamStatus
    data class Failed(val reason: String) : LogStreamStatus
}
