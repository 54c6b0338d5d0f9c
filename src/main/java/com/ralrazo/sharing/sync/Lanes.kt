package com.ralrazo.sharing.sync

import com.ralrazo.data.CalendarData

/** How far a lane has been read: the sequence number of the last message applied. */
interface LaneStore {
    var cursor: Long
}

/** A lane cursor that lives only as long as this session. */
class InMemoryLaneStore(val key: String) : LaneStore {
    override var cursor: Long = 0
}

/** Keeps the last calendar that arrived, so a restart shows it before the first sync. */
interface SnapshotKeeper {
    fun load(): CalendarData?

    fun save(calendar: CalendarData)
}
