/*
 * Tests a ClientVault's whole life: a sealed file is created, then the vault is locked, unlocked
 * with the right key only, keeps its lane cursors and is forgotten.
 */
package com.ralrazo.linked

import com.ralrazo.sharing.crypto.CryptoProvider
import java.io.File
import java.util.Base64
import kotlin.io.path.createTempDirectory
import kotlin.test.*

class ClientVaultTest {
    @Test
    fun sealsLocksUnlocksAndForgets() {
        val provider = CryptoProvider()
        val dir = createTempDirectory().toFile()
        val file = File(dir, "vault.json")
        val store = SessionStore()
        val vault = ClientVault(file, store, provider)
        val key = provider.random(32)
        val session = LinkedSession("desk-1", "Test phone", key, "down", "up", provider.random(32), "unlock-lane")
        vault.create(session)
        vault.laneStore("down").cursor = 7
        val text = file.readText()
        // The file must hold neither the phone name nor the key, whether as a list of bytes or as
        // Base64.
        assertFalse("Test phone" in text || key.joinToString(",") in text || Base64.getEncoder().encodeToString(key) in text)

        vault.lock()
        assertNull(store.session)
        // The unlock lane stays readable while the vault is locked.
        assertEquals("unlock-lane", vault.unlockLane)
        assertFalse(vault.unlock(provider.random(32)))
        assertFalse(vault.isUnlocked)
        assertTrue(vault.unlock(session.unlockKey))
        // The cursor set before locking survives in the sealed file.
        assertEquals(7, vault.laneStore("down").cursor)
        assertEquals("desk-1", store.session?.deviceId)

        vault.forget()
        assertFalse(vault.exists)
        assertNull(store.session)
        dir.deleteRecursively()
    }
}
