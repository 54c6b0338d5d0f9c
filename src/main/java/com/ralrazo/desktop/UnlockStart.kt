/*
 * Wraps starting the unlock ceremony as a plain no-argument callback.
 */
package com.ralrazo.desktop

import com.ralrazo.linked.UnlockCeremony

private class UnlockStart(private val ceremony: UnlockCeremony) : () -> Unit {
    override fun invoke() {
        ceremony.start()
    }
}
