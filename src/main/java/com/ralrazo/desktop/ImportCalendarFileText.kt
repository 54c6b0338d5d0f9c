package com.ralrazo.desktop

/**
 * Returns the chosen calendar file's text, or null if none was chosen.
 */
fun importCalendarFileText(): String? = chooseCalendarFile()
