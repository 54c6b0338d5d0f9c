package com.ralrazo.desktop

import com.ralrazo.linked.LinkCeremony

/**
 * Makes the same call as LinkCeremonyStart, but fits where a plain () -> Unit is needed.
 */
private class LinkStart(private val receiver: LinkCeremony) : () -> Unit {
    override fun invoke() {
        receiver.start()
    }
}
