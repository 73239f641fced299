/*
 * Debounces the alerts from driverStatusProblem over time: update is called repeatedly with fresh
 * input and a clock value, and problemSince, healthySince and current carry state between calls. A
 * new problem waits a delay before showing unless flagged immediate or an alert is already up, and
 * a cleared problem becomes a RECOVERING notice until health stays stable for RECOVERY_STABLE_MS.
 */
package ir.pelnenex.taxi

internal class DriverStatusPresenter {
    private var problemSince: Long? = null
    private var healthySince: Long? = null
    private var current: DriverStatusAlert? = null

    fun update(input: DriverStatusInput, now: Long, foreground: Boolean = true): DriverStatusAlert? {
        val problem = driverStatusProblem(input)
        // In the background the shown alert is frozen and the stability timer restarted, so
        // recovery must be observed again in the foreground.
        if (!foreground) {
            healthySince = null
            return current
        }
        if (problem == null) {
            // A problem that cleared before it was ever shown is forgotten without any recovery
            // notice.
            if (current == null) {
                problemSince = null
                healthySince = null
                return null
            }
            // Keep a recovering notice until the healthy state has been stable long enough.
            val stableAt = healthySince ?: now.also { healthySince = it }
            if (now - stableAt >= RECOVERY_STABLE_MS) {
                current = null
                problemSince = null
                healthySince = null
                return null
            }
            current = DriverStatusAlert(
                kind = DriverStatusKind.RECOVERING,
                notice = DriverLocationNotice(
                    title = "در حال بررسی پایداری موقعیت و ارتباط",
                    message = "داده‌ها دریافت شده‌اند؛ تا پایان بررسی پایداری، سالم‌بودن وضعیت اعلام نمی‌شود.",
                    actionLabel = "بررسی دوباره",
                    action = DriverLocationAction.RETRY,
                ),
            )
            return current
        }

        healthySince = null
        val since = problemSince ?: now.also { problemSince = it }
        val delay = if (problem.kind == DriverStatusKind.NO_FIX) GPS_DISPLAY_DELAY_MS else CONNECTION_DISPLAY_DELAY_MS
        // For example, a SOCKET problem first seen at 1000 shows from 5000 on, but replaces an
        // alert already showing at once.
        if (problem.immediate || current != null || now - since >= delay) {
            current = problem
        }
        return current
    }

    companion object {
        const val GPS_DISPLAY_DELAY_MS = 2_500L
        const val CONNECTION_DISPLAY_DELAY_MS = 4_000L
        const val RECOVERY_STABLE_MS = 5_000L
    }
}
