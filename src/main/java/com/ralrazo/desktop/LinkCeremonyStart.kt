/*
 * Adapts starting the link ceremony to a suspend function that takes a coroutine scope.
 */
package com.ralrazo.desktop

import com.ralrazo.linked.LinkCeremony
import kotlinx.coroutines.CoroutineScope

private class LinkCeremonyStart(private val ceremony: LinkCeremony) {
    suspend operator fun invoke(scope: CoroutineScope) {
        ceremony.start()
    }
}
