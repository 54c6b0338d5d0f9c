package com.ralrazo

import dev.diagnostics.Diagnostics
import dev.diagnostics.LogEvent
import dev.diagnostics.LogLevel

/** Logs any uncaught exception through [Diagnostics] before the previous handler runs. */
fun installAppHooks() {
    val previous = Thread.getDefaultUncaughtExceptionHandler()
    Thread.setDefaultUncaughtExceptionHandler { thread, error ->
        Diagnostics.log(LogEvent(LogLevel.ERROR, "Crash", "Uncaught in ${thread.name}: $error", throwable = error))
        // With no handler before ours, print the trace as the JVM would have.
        if (previous != null) previous.uncaughtException(thread, error) else error.printStackTrace()
    }
}
