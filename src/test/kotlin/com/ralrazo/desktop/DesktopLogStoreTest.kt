/*
 * Tests DesktopLogStore queries, capacity trimming and id numbering, then the installed
 * DesktopDiagnostics, which both keeps and streams what Diagnostics.log receives. Each query is
 * read as the first value of observe, so a check sees the store's contents at that moment, newest
 * first.
 */
package com.ralrazo.desktop

import dev.diagnostics.Diagnostics
import dev.diagnostics.LogEvent
import dev.diagnostics.LogLevel
import dev.diagnostics.LogQuery
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class DesktopLogStoreTest {
    @Test
    fun queryMatchesTagFilterTagLevelsAndTime() = runBlocking {
        val store = DesktopLogStore()
        store.insert(LogEvent(LogLevel.INFO, "Sync", "a", timestamp = 100))
        store.insert(LogEvent(LogLevel.ERROR, "Sync", "b", filterTag = "lane", timestamp = 200))
        store.insert(LogEvent(LogLevel.DEBUG, "Alerts", "c", timestamp = 300))
        suspend fun messages(query: LogQuery) = store.observe(query).first().map { it.message }

        // Results come newest first: timestamps 300, 200 and 100 give c, b, a.
        assertEquals(listOf("c", "b", "a"), messages(LogQuery()))
        assertEquals(listOf("b", "a"), messages(LogQuery(tag = "Sync")))
        // Only the ERROR event carries a filter tag, so only b matches.
        assertEquals(listOf("b"), messages(LogQuery(filterTag = "lane")))
        assertEquals(listOf("c", "a"), messages(LogQuery(levels = setOf(LogLevel.DEBUG, LogLevel.INFO))))
        // The time bound is inclusive.
        assertEquals(listOf("c", "b"), messages(LogQuery(sinceEpochMillis = 200)))
    }

    @Test
    fun keepsOnlyTheNewestUpToCapacityAndIdsGoOnAfterClear() = runBlocking {
        val store = DesktopLogStore(capacity = 2)
        for (m in listOf("a", "b", "c")) store.insert(LogEvent(LogLevel.INFO, "T", m))
        assertEquals(listOf("c", "b"), store.recent(10).map { it.message })
        store.clear()
        // The three inserts took ids 1 to 3; clear empties the records but not the counter, so the
        // next id is 4.
        assertEquals(4L, store.insert(LogEvent(LogLevel.INFO, "T", "d")))
        assertEquals(listOf("d"), store.recent(10).map { it.message })
    }

    @Test
    fun installedDiagnosticsKeepAndStreamWhatIsLogged() = runBlocking {
        DesktopDiagnostics.install()
        // Started undispatched, so collection of liveRecords runs up to its first suspension
        // before the log call below.
        val live = async(start = CoroutineStart.UNDISPATCHED) { DesktopDiagnostics.liveRecords.first() }
        Diagnostics.log(LogEvent(LogLevel.WARNING, "Sharing", "no invite"))
        withTimeout(5_000) {
            assertEquals("no invite", live.await().message)
            assertEquals("no invite", DesktopDiagnostics.store.records.first { it.isNotEmpty() }.single().message)
        }
    }
}
