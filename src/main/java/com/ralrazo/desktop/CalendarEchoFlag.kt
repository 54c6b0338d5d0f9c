package com.ralrazo.desktop

/** Passes the flag through unchanged, so it can serve as its own predicate. */
private class CalendarEchoFlag : suspend (Boolean) -> Boolean {
    /**
     * Returns its argument, so true passes and false fails when used as a predicate.
     */
    override suspend operator fun invoke(value: Boolean): Boolean = value
}
