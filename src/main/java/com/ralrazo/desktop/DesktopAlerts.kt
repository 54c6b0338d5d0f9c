package com.ralrazo.desktop

import com.ralrazo.data.EventRepository
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Hands this machine's planned alerts to [delivery], re-planning every [EVERY].
 *
 * `skipIdPrefix` is passed on to the planner. Nothing is done while `delivery` is
 * null or unavailable.
 */
class DesktopAlerts(
    private val repository: EventRepository,
    private val delivery: AlertDelivery?,
    private val scope: CoroutineScope,
    private val skipIdPrefix: String? = null,
) {
    private var job: Job? = null

    fun start() {
        // Cancelling first means calling start twice leaves one loop running, not two.
        job?.cancel()
        job = scope.launch {
            while (isActive) {
                // The first plan is handed over at once; the wait comes after each pass.
                refreshNow()
                delay(EVERY)
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
    }

    /** Re-plan as soon as the schedule changes instead of waiting out the timer. */
    fun refresh() {
        // Runs beside the loop and does not push back its next tick.
        scope.launch { refreshNow() }
    }

    // What was last handed over, so an unchanged plan is not handed over again on
    // every refresh.
    private var toldBanners: List<PlannedAlert>? = null
    private var toldAlarms: List<PlannedAlert>? = null

    private suspend fun refreshNow() {
        // Returning here keeps the remembered lists, so nothing is marked as handed over.
        val delivery = delivery?.takeIf { it.isAvailable() } ?: return

        // Turning alerts off on this device empties the plan rather than skipping the
        // hand-over, so whatever was handed over before is cleared.
        val plan = if (DesktopPreferences.alertsOnThisDevice) {
            try {
                planAlerts(repository, skipIdPrefix = skipIdPrefix, selfDeviceId = thisDeviceId())
            } catch (e: Throwable) {
                // A plan that fails mid-refresh must not kill the loop; it is tried
                // again on the next tick.
                System.err.println("Calendite: could not plan alerts: ${e.message}")
                // Whatever was handed over earlier stays with the delivery until a plan succeeds.
                return
            }
        } else {
            emptyList()
        }

        // Probing the delivery may block, so it is asked on the IO dispatcher.
        val rings = withContext(Dispatchers.IO) { delivery.alarmsRing() }
        // The probe is repeated each refresh, so the split follows the delivery's current answer.
        val (banners, alarms) = splitPlan(plan, rings)
        // A list the delivery did not accept is handed over again next tick.
        if (banners != toldBanners &&
            withContext(Dispatchers.IO) { delivery.replaceNotifications(banners) }
        ) {
            toldBanners = banners
        }
        if (alarms != toldAlarms &&
            withContext(Dispatchers.IO) { delivery.replaceAlarms(alarms) }
        ) {
            toldAlarms = alarms
        }
    }

    companion object {
        private val EVERY = 2.minutes

        /** Take down every alarm and notification handed to [delivery]. */
        fun takeDownAll(delivery: AlertDelivery?) {
            // A missing or unavailable delivery is left alone, and nothing is taken down.
            if (delivery == null || !delivery.isAvailable()) return
            delivery.replaceAlarms(emptyList())
            delivery.replaceNotifications(emptyList())
        }
    }
}
