package ir.pelnenex.taxi

/**
 * Pairs a status kind with its notice; only kind decides urgency.
 */
data class DriverStatusAlert(
    val kind: DriverStatusKind,
    val notice: DriverLocationNotice,
) {
    /** True for GPS-off and missing-permission alerts. */
    val immediate: Boolean
        get() = kind == DriverStatusKind.GPS_OFF || kind == DriverStatusKind.PERMISSION
}
