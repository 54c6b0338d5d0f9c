/*
 * Runs the given callback whenever the window is activated or restored from being minimized.
 */
package com.ralrazo.desktop

import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent

internal class CalendarWindowListener(private val onReturn: () -> Unit) : WindowAdapter() {
    override fun windowActivated(e: WindowEvent) {
        onReturn()
    }

    override fun windowDeiconified(e: WindowEvent) {
        onReturn()
    }
}
