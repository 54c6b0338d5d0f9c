/*
 * Forwards a checked flag for the safety number to the link ceremony unchanged.
 */
package com.ralrazo.desktop

import com.ralrazo.linked.LinkCeremony

private class SafetyNumberChecked(private val ceremony: LinkCeremony) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        ceremony.onSafetyNumberChecked(checked)
    }
}
