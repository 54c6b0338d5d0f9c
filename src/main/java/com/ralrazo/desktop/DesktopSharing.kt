package com.ralrazo.desktop

import com.ralrazo.linked.ClientVault
import com.ralrazo.linked.SessionStore
import com.ralrazo.sharing.crypto.CryptoProvider
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** What the desktop app shares with the phone: its scope, crypto, the session and the vault on disk. */
object DesktopSharing {
    /** A failed job does not cancel the others. */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    val provider = CryptoProvider()

    val store = SessionStore()

    val vault = ClientVault(File(DesktopSystem.dataDirectory, "vault.json"), store, provider)

    /** Drops the session held in memory; the vault on disk is left as it is. */
    fun forgetSession() = store.clear()
}
