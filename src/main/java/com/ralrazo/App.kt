/*
 * Chooses what fills the calendar window below a top bar, from the state in CalendarState, so any
 * change there recomposes the right view. App's body checks the open states in a fixed order:
 * invite, import message, import preview, event editor, and only then the page of the current tab.
 * TopBar offers the Calendar and Events pages, plus the arrival time and Sync Now where
 * composition locals provide them. Question draws an event with two labelled actions and serves
 * both the invite and the import preview.
 */
package com.ralrazo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Button
import androidx.compose.material.Divider
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ralrazo.models.EventSeries
import com.ralrazo.notes.NotesStore
import com.ralrazo.ui.AboutPage
import com.ralrazo.ui.AppUpdatePage
import com.ralrazo.ui.CalendarPage
import com.ralrazo.ui.CalendarSyncPage
import com.ralrazo.ui.CountryPage
import com.ralrazo.ui.DefaultAlertsPage
import com.ralrazo.ui.EventEditor
import com.ralrazo.ui.EventsPage
import com.ralrazo.ui.NotificationsPage
import com.ralrazo.ui.TagsPage
import com.ralrazo.ui.whenText
import com.ralrazo.ui.shell.LocalCalendarArrival
import com.ralrazo.ui.shell.LocalSyncNow
import com.ralrazo.ui.shell.LocalTitleBarInset
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/**
 * The whole calendar window: an invite, an import preview or the event editor when one is open,
 * otherwise the page of [CalendarState.currentTab].
 */
@Composable
fun App(state: CalendarState, onRequestCalendarAccess: ((Boolean) -> Unit) -> Unit, notesStore: NotesStore) {
    CalenditeTheme {
        Surface(Modifier.fillMaxSize().padding(top = LocalTitleBarInset.current), color = LocalCalendarColors.current.bg) {
            Column {
                TopBar(state)
                Divider()
                // weight(1f) gives the body all the height left after the top bar and divider.
                Box(Modifier.weight(1f).padding(16.dp)) {
                    // Copied into locals because the state properties are mutable delegates, so
                    // only locals smart-cast to non-null in the branches below.
                    val invite = state.invite
                    val importing = state.importing
                    val editing = state.editing
                    // The first matching branch wins and hides the rest without clearing them. For
                    // example, an invite opened during an import preview covers it until the
                    // invite is accepted or dismissed, and then the preview comes back at the same
                    // index.
                    when {
                        invite != null -> Question(
                            "Invite from ${invite.from}", invite.event,
                            "Add to Calendar" to state::acceptInvite, "Not Now" to state::dismissInvite,
                        )
                        // importMessage is read from the property, not a local, so it stays
                        // nullable here and needs orEmpty.
                        state.importMessage != null -> Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                            Text(state.importMessage.orEmpty())
                            Button(onClick = state::dismissImportMessage) { Text("OK") }
                        }
                        // importIndex is zero-based, so with 3 events the heading reads "Import
                        // event 1 of 3". After the third Import or Skip the index is 3, importing
                        // is null, and this branch drops away.
                        importing != null -> Question(
                            "Import event ${state.importIndex + 1} of ${state.importEvents.size}", importing,
                            "Import" to state::importCurrent, "Skip" to state::skipCurrent,
                        )
                        // Keyed so that another event opened over this one starts fresh.
                        editing != null -> key(editing.id) { EventEditor(state, editing, notesStore) }
                        else -> when (state.currentTab) {
                            // The when covers every Tab, so any new Tab entry needs a branch here.
                            Tab.Calendar -> CalendarPage(state)
                            Tab.Events -> EventsPage(state)
                            Tab.NotificationSettings -> NotificationsPage()
                            // The settings pages get the repository itself and make their own
                            // edits.
                            Tab.DefaultAlerts -> DefaultAlertsPage(state.repository)
                            Tab.CountrySettings -> CountryPage(state.repository)
                            Tab.Tags -> TagsPage(state.repository)
                            // The access callback is passed through unchanged from App's caller.
                            Tab.CalendarSync -> CalendarSyncPage(onRequestCalendarAccess)
                            Tab.AppUpdate -> AppUpdatePage()
                            Tab.About -> AboutPage()
                        }
                    }
                }
            }
        }
    }
}

/** Calendar and Events, then when the calendar last arrived and Sync Now. */
@Composable
private fun TopBar(state: CalendarState) {
    Row(Modifier.padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        TextButton(onClick = { state.navigateTo(Tab.Calendar) }) { Text("Calendar") }
        TextButton(onClick = { state.navigateTo(Tab.Events) }) { Text("Events") }
        Spacer(Modifier.weight(1f))
        // Shown only when a provider supplies LocalCalendarArrival and its value is non-null.
        LocalCalendarArrival.current?.let { arrival ->
            val at by arrival.collectAsState()
            // Converted to the system zone and zero-padded, so 9:05 reads "Updated at 09:05".
            at?.toLocalDateTime(TimeZone.currentSystemDefault())?.let {
                Text("Updated at %02d:%02d".format(it.hour, it.minute), color = LocalCalendarColors.current.muted)
            }
        }
        // The button appears only where LocalSyncNow is provided; runCatching keeps a failing sync
        // from escaping the launched coroutine.
        LocalSyncNow.current?.let { sync ->
            val scope = rememberCoroutineScope()
            // Sync talks to the relay, so it runs off the UI thread.
            TextButton(onClick = { scope.launch(Dispatchers.Default) { runCatching { sync() } } }) { Text("Sync Now") }
        }
    }
}

/** An event and two answers: the invite and the import preview. */
@Composable
private fun Question(heading: String, event: EventSeries, yes: Pair<String, () -> Unit>, no: Pair<String, () -> Unit>) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(heading, style = MaterialTheme.typography.subtitle1)
        // A blank title still shows something to answer for.
        Text(event.title.ifBlank { "(no title)" }, style = MaterialTheme.typography.h5)
        Text(whenText(event))
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Each answer pair holds the button label first and its action second.
            Button(onClick = yes.second) { Text(yes.first) }
            OutlinedButton(onClick = no.second) { Text(no.first) }
        }
    }
}
