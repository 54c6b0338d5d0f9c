package com.ralrazo.sharing

import com.ralrazo.logger.TraceSources
import com.ralrazo.sharing.crypto.CryptoProvider
import kotlin.test.Test
import kotlin.test.assertTrue

class SharingLogTest {
    @Test
    fun traceLinesHashIdentifiersAndStopWhenUninstalled() {
        val lines = mutableListOf<String>()
        TraceSources.installAll(CryptoProvider()::sha256) { lines += it }
        SharingLog.w("lane 00112233445566778899aabbccddeeff closed")
        TraceSources.uninstallAll()
        SharingLog.w("after")
        // Only the line logged while installed, with the lane id replaced by a short hash.
        val line = lines.single()
        assertTrue(Regex("WARNING \\[Sharing] lane #[0-9a-f]{8} closed").matches(line), line)
    }
}
