/*
 * Calls the unlocked callback only when the unlock ceremony's current state is
 * LinkUiState.Unlocked, and does nothing for any other state.
 */
package com.ralrazo.desktop

import com.ralrazo.linked.UnlockCeremony
import com.ralrazo.ui.screens.weblink.LinkUiState
import kotlinx.coroutines.CoroutineScope

private class UnlockedCheck(private val ceremony: UnlockCeremony, private val onUnlocked: () -> Unit) {
    suspend operator fun invoke(scope: CoroutineScope) {
        if (ceremony.state is LinkUiState.Unlocked) onUnlocked()
    }
}
