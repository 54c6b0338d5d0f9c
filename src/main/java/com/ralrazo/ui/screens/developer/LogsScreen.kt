package com.ralrazo.ui.screens.developer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.RadioButton
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.logger.viewer.LocalLogsViewerHost
import com.ralrazo.logger.viewer.asText
import dev.diagnostics.LogLevel
import dev.diagnostics.LogQuery
import kotlinx.coroutines.launch

/** The kept log records, newest first, filtered to a least level, with Copy, Clear and Close. */
@Composable
fun LogsScreen(onClose: () -> Unit) {
    val host = LocalLogsViewerHost.current ?: return
    val scope = rememberCoroutineScope()
    var least by remember { mutableStateOf(LogLevel.DEBUG) }
    val records by remember(least) {
        host.observe(LogQuery(levels = LogLevel.entries.filter { it >= least }.toSet()))
    }.collectAsState(emptyList())
    Surface(Modifier.fillMaxSize()) {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                LogLevel.entries.forEach { level ->
                    RadioButton(selected = least == level, onClick = { least = level })
                    Text(level.name)
                }
                Spacer(Modifier.weight(1f))
                TextButton(onClick = { host.shareText(records.joinToString("\n") { it.asText() }) }) { Text("Copy") }
                TextButton(onClick = { scope.launch { host.clearAll() } }) { Text("Clear") }
                TextButton(onClick = onClose) { Text("Close") }
            }
            LazyColumn(Modifier.fillMaxSize()) {
                items(records, key = { it.id }) { record ->
                    Text(record.asText(), fontFamily = FontFamily.Monospace, fontSize = 12.sp)
                }
            }
        }
    }
}
