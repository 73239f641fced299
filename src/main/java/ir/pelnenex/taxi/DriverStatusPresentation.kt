/*
 * Turns one driver status snapshot into at most one alert, checking location health first and
 * connection flags second, and builds the notice text for connection problems itself.
 */
package ir.pelnenex.taxi

/**
 * True unless strict GPS mode is on, and debug forces it true; strictGps true with debug false is
 * the only false case.
 */
internal fun driverMapCorrectionVisible(strictGps: Boolean, debug: Boolean): Boolean =
    !strictGps || debug

internal fun driverStatusProblem(input: DriverStatusInput): DriverStatusAlert? {
    val location = when (input.health) {
        DriverLocationHealth.SERVICES_OFF -> DriverStatusKind.GPS_OFF
        DriverLocationHealth.PERMISSION_MISSING -> DriverStatusKind.PERMISSION
        DriverLocationHealth.NO_FIX -> DriverStatusKind.NO_FIX
        DriverLocationHealth.READY -> null
    }
    // Any location problem returns here, so connection flags are ignored until the location health
    // is READY.
    location?.let {
        return DriverStatusAlert(
            kind = it,
            notice = driverLocationNotice(input.health, activeTrip = input.activeTrip)!!,
        )
    }

    // Branch order sets precedence: offline together with connecting yields INTERNET, and during
    // an active trip a plain disconnect counts as SOCKET even when not connecting.
    val connection = when {
        input.offline -> DriverStatusKind.INTERNET
        input.connecting || input.reconnecting || (input.activeTrip && !input.connected) ->
            DriverStatusKind.SOCKET
        input.profileError || (input.connected && !input.serverReady) -> DriverStatusKind.SERVER
        else -> return null
    }
    val title = when (connection) {
        DriverStatusKind.INTERNET -> "اینترنت گوشی قطع است"
        DriverStatusKind.SOCKET -> "ارتباط راننده با سرور برقرار نیست"
        else -> "تأیید وضعیت از سرور دریافت نشده است"
    }
    val detail = when (connection) {
        DriverStatusKind.INTERNET -> "وای‌فای یا اینترنت همراه را بررسی کنید. دریافت سفر جدید به ارتباط معتبر نیاز دارد."
        DriverStatusKind.SOCKET -> "اتصال دوباره در حال بررسی است. تا تأیید ارتباط، آمادگی دریافت سفر اعلام نمی‌شود."
        else -> "موقعیت گوشی در دسترس است، اما پاسخ معتبر سرور هنوز دریافت نشده است. ارتباط را دوباره بررسی کنید."
    }
    // During an active trip this extra line is appended to the detail text.
    val suffix = if (input.activeTrip) "\nسفر فعلی شما حفظ شده است و خودکار لغو نمی‌شود." else ""
    return DriverStatusAlert(
        kind = connection,
        notice = DriverLocationNotice(title, detail + suffix, "بررسی دوباره", DriverLocationAction.RETRY),
    )
}
