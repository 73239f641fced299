/*
 * Turns location state into decisions and messages for the driver. driverLocationHealth ranks
 * problems: services off comes before missing permission, which comes before a stale fix. Its
 * result feeds driverLocationNotice, driverCanReceiveOffers and driverAvailabilityNotification,
 * and the last of these prefers a location notice over the plain connection notice.
 */
package ir.pelnenex.taxi

internal fun driverLocationHealth(
    environment: DriverLocationEnvironment,
    hasFreshFix: Boolean,
): DriverLocationHealth = when {
    !environment.enabled -> DriverLocationHealth.SERVICES_OFF
    !environment.permitted -> DriverLocationHealth.PERMISSION_MISSING
    !hasFreshFix -> DriverLocationHealth.NO_FIX
    else -> DriverLocationHealth.READY
}

/**
 * A fix counts only if isFreshGpsFix accepts it and it was taken strictly after the last
 * invalidation, so a fix stamped exactly at invalidatedAtNanos is rejected.
 */
internal fun isCurrentDriverFix(
    fixNanos: Long,
    nowNanos: Long,
    invalidatedAtNanos: Long,
): Boolean = fixNanos > invalidatedAtNanos && isFreshGpsFix(fixNanos, nowNanos)

internal fun driverLocationNotice(
    health: DriverLocationHealth,
    awaitingServer: Boolean = false,
    activeTrip: Boolean = false,
): DriverLocationNotice? {
    val tripKeptNote = "\nسفر فعلی شما حفظ شده است و خودکار لغو نمی‌شود."
    val notice = when (health) {
        // A ready device still gets a retry notice while the server has not confirmed the
        // location; otherwise it gets no notice.
        DriverLocationHealth.READY -> if (!awaitingServer) null else DriverLocationNotice(
            title = "موقعیت هنوز از طرف سرور تأیید نشده است",
            message = "دریافت سفر جدید تا تأیید موقعیت توسط سرور متوقف است.",
            actionLabel = "بررسی دوباره",
            action = DriverLocationAction.RETRY,
        )
        DriverLocationHealth.SERVICES_OFF -> DriverLocationNotice(
            title = "موقعیت مکانی خاموش است",
            message = "برای دریافت درخواست‌های سفر، لطفاً موقعیت مکانی گوشی خود را روشن کنید.",
            actionLabel = "روشن کردن موقعیت مکانی",
            action = DriverLocationAction.LOCATION_SETTINGS,
        )
        DriverLocationHealth.PERMISSION_MISSING -> DriverLocationNotice(
            title = "دسترسی موقعیت مکانی داده نشده است",
            message = "برای دریافت درخواست‌های سفر، دسترسی موقعیت مکانی این برنامه را از تنظیمات مجوزها فعال کنید.",
            actionLabel = "بررسی مجوز موقعیت",
            action = DriverLocationAction.APP_PERMISSIONS,
        )
        DriverLocationHealth.NO_FIX -> DriverLocationNotice(
            title = "موقعیت معتبر و تازه دریافت نشده است",
            message = "دریافت سفر جدید تا دریافت موقعیت معتبر متوقف است. در فضای باز قرار بگیرید و دسترسی موقعیت دقیق را بررسی کنید.",
            actionLabel = "تلاش دوباره",
            action = DriverLocationAction.RETRY,
        )
    }
    // During a trip, every notice gets the trip note appended on a new line, and a null notice
    // stays null.
    if (!activeTrip) return notice
    return notice?.let {
        it.copy(message = "${it.message}$tripKeptNote")
    }
}

/**
 * All four conditions must hold, so an active trip on its own blocks offers.
 */
internal fun driverCanReceiveOffers(
    connected: Boolean,
    health: DriverLocationHealth,
    serverReady: Boolean,
    activeTrip: Boolean,
): Boolean = connected && health == DriverLocationHealth.READY && serverReady && !activeTrip

/**
 * With no service state, only the location settings decide; otherwise the state's canReceiveOffers
 * must also hold.
 */
internal fun driverMayShowOfferPush(
    environment: DriverLocationEnvironment,
    state: DriverServiceState?,
): Boolean = environment.enabled && environment.permitted && (
    state == null || state.canReceiveOffers
)

internal fun driverAvailabilityNotification(
    offline: Boolean,
    connected: Boolean,
    health: DriverLocationHealth,
    serverReady: Boolean,
    activeTrip: Boolean,
    cargo: Boolean,
): DriverConnectionNotice {
    val locationNotice = driverLocationNotice(
        health = health,
        awaitingServer = connected && !serverReady,
        activeTrip = activeTrip,
    )
    // Example: connected, READY and serverReady false give the awaiting-server notice here.
    // Offline or disconnected always falls through to the connection notice.
    if (!offline && connected && locationNotice != null) {
        return DriverConnectionNotice(locationNotice.title, locationNotice.message)
    }
    return driverConnectionNotice(offline, connected, activeTrip, cargo)
}
