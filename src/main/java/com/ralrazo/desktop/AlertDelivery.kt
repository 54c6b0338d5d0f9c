package com.ralrazo.desktop

/**
 * Delivers the device's own alerts through whatever the platform offers.
 */
interface AlertDelivery {

    /** Whether delivering alerts means anything here at all. */
    fun isAvailable(): Boolean

    /** Where consent to deliver stands. */
    fun access(): AlertAccess

    /** Ask for consent. */
    fun requestAccess()

    /** Send the user to wherever consent can actually be changed. */
    fun openSettings()

    /** Replace the standing notifications with [alerts]. */
    fun replaceNotifications(alerts: List<PlannedAlert>): Boolean

    /** Whether alarms ring on this platform. */
    fun alarmsRing(): Boolean

    /** Replace the scheduled alarms with [alarms]. */
    fun replaceAlarms(alarms: List<PlannedAlert>): Boolean

    /**
     * Run an action at the moment the user moves between accounts.
     * By default it runs straight away.
     */
    fun onSwitched(then: () -> Unit) = then()
}
