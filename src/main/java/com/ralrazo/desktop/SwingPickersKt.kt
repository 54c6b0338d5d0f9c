/*
 * A case-insensitive .ics suffix check that filters calendar file names.
 */
@file:JvmName("SwingPickersKt")

package com.ralrazo.desktop

fun String.isCalendarFile(): Boolean =
    endsWith(".ics", ignoreCase = true)
