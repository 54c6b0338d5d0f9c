/*
 * Runs a suspending sync action directly in the caller's coroutine.
 */
package com.ralrazo.desktop

/**
 * Exceptions thrown by sync reach the caller unchanged.
 */
suspend fun runSyncNow(sync: suspend () -> Unit) = sync()
