package com.ralrazo.desktop

import com.ralrazo.linked.ClientVault

/**
 * Syncing that carries on in the background.
 */
interface BackgroundSync {

    /** The app has started syncing [vault]. */
    suspend fun appStartedSyncing(vault: ClientVault)

    /** The app has stopped syncing. */
    fun appStoppedSyncing()

    /** Drop what is kept for the account. */
    fun forget()

    /** The notes folder changed. */
    fun notesFolderChanged()

    /** Offer background sync once the notes folder has been picked. */
    fun offerAfterFolderPick(vault: ClientVault)
}
