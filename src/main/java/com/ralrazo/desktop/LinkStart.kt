/*
 * Wraps starting the link ceremony as a plain no-argument callback.
 */
package com.ralrazo.desktop

import com.ralrazo.linked.LinkCeremony

private class LinkStart(private val ceremony: LinkCeremony) : () -> Unit {
    override fun invoke() {
        ceremony.start()
    }
}
