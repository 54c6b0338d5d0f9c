package com.ralrazo.alarm

/** What the platform says about alerts on this computer, for the Notifications page. */
object DesktopAlertAccess {
    private var applicable: () -> Boolean = { false }
    private var granted: () -> Boolean = { false }
    private var request: () -> Unit = {}

    fun setApplicable(check: () -> Boolean) {
        applicable = check
    }

    fun setGranted(check: () -> Boolean) {
        granted = check
    }

    fun setRequest(action: () -> Unit) {
        request = action
    }

    /** Whether alerts mean anything on this computer. */
    fun isApplicable(): Boolean = applicable()

    fun isGranted(): Boolean = granted()

    /** Asks for alerts, or opens where they can be allowed. */
    fun request() = request.invoke()
}
