package com.ralrazo.ui.screens.weblink

/** Where the link or unlock ceremony is, as the link screen shows it. */
sealed interface LinkUiState {
    /** Making the link code. */
    data object Preparing : LinkUiState

    /** The code to type on the phone. */
    data class ShowingCode(val code: String) : LinkUiState

    /** The phone's offer arrived: do these six digits match the phone's? */
    data class ConfirmNumber(val number: String) : LinkUiState

    data object Linked : LinkUiState

    /** Locked: offer to unlock with the phone. */
    data object Offer : LinkUiState

    /** The unlock request is out; the phone shows the same six digits. */
    data class WaitingForPhone(val number: String) : LinkUiState

    data object Unlocked : LinkUiState

    data class Failed(val reason: String) : LinkUiState
}
