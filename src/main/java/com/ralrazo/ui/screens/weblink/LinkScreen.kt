package com.ralrazo.ui.screens.weblink

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.Button
import androidx.compose.material.Checkbox
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

/** The link and unlock screen: one view per [LinkUiState], with Forget when [onForgetThisComputer] is given. */
@Composable
fun LinkScreen(
    state: LinkUiState,
    keepLinked: Boolean,
    onKeepLinkedChange: (Boolean) -> Unit,
    onWarmUpLink: () -> Unit,
    onDone: () -> Unit,
    onAnswer: (Boolean) -> Unit,
    onForgetThisComputer: (() -> Unit)? = null,
) {
    val wording = LocalLinkWording.current
    // The code is made as soon as the screen shows, without waiting for the ceremony's loop.
    LaunchedEffect(Unit) { onWarmUpLink() }
    Column(
        Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        when (state) {
            LinkUiState.Preparing -> {
                CircularProgressIndicator()
                Text("Preparing a link code…")
            }
            is LinkUiState.ShowingCode -> {
                Text("Link ${wording.thisDeviceInText} to your phone", style = MaterialTheme.typography.h5)
                Text("On your phone, choose to link a computer and enter this code:")
                Big(state.code)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(keepLinked, onKeepLinkedChange)
                    Text("Keep ${wording.thisDeviceInText} linked (sealed on disk; your phone unlocks it)")
                }
            }
            is LinkUiState.ConfirmNumber -> {
                Text("Does your phone show the same six digits?")
                Big(state.number)
                Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    Button({ onAnswer(true) }) { Text("Yes") }
                    OutlinedButton({ onAnswer(false) }) { Text("No") }
                }
            }
            LinkUiState.Linked -> {
                Text("${wording.thisDevice} is linked to your phone.")
                Button(onDone) { Text("Continue") }
            }
            LinkUiState.Offer -> {
                Text("${wording.thisDevice} is locked.", style = MaterialTheme.typography.h5)
                Text("Unlock it with your phone.")
                Button({ onAnswer(true) }) { Text("Unlock") }
            }
            is LinkUiState.WaitingForPhone -> {
                Text("Approve the unlock on your phone. It shows these six digits:")
                Big(state.number)
                CircularProgressIndicator()
            }
            LinkUiState.Unlocked -> {
                Text("${wording.thisDevice} is unlocked.")
                Button(onDone) { Text("Continue") }
            }
            is LinkUiState.Failed -> {
                Text("That did not work: ${state.reason}")
                Button({ onAnswer(true) }) { Text("Try Again") }
            }
        }
        if (onForgetThisComputer != null) {
            TextButton(onForgetThisComputer) { Text("Forget ${wording.thisDevice}…") }
        }
    }
}

/** A code or six digits, large and selectable so it can be copied. */
@Composable
private fun Big(text: String) {
    SelectionContainer {
        Text(text, style = MaterialTheme.typography.h4.copy(fontFamily = FontFamily.Monospace))
    }
}
