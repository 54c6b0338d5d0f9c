/*
 * Adapts starting the unlock ceremony to a suspend function that takes a coroutine scope.
 */
package com.ralrazo.desktop

import com.ralrazo.linked.UnlockCeremony
import kotlinx.coroutines.CoroutineScope

private class UnlockCeremonyStart(private val ceremony: UnlockCeremony) {
    suspend operator fun invoke(scope: CoroutineScope) {
        ceremony.start()
    }
}
