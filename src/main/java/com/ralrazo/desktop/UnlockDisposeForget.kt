/*
 * Clears only the forget-this-computer menu action when a Compose effect is disposed.
 */
package com.ralrazo.desktop

import androidx.compose.runtime.DisposableEffectResult

private class UnlockDisposeForget : DisposableEffectResult {
    override fun dispose() {
        DesktopMenuActions.forgetThisComputer = null
    }
}
