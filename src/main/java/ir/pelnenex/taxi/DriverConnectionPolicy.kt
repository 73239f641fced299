/*
 * Turns driver connection flags into status text: driverStatusError picks an error line, and
 * driverConnectionNotice picks a title and message pair.
 */
package ir.pelnenex.taxi

internal fun driverStatusError(
    offline: Boolean,
    requestError: String?,
): String? =
    if (offline) {
        "اینترنت گوشی قطع است. پس از اتصال، اطلاعات دوباره دریافت می‌شود."
    } else {
        // When online, any request error passes through unchanged, and null means there is no
        // error to show.
        requestError
    }

internal fun driverConnectionNotice(
    offline: Boolean,
    confirmed: Boolean,
    activeTrip: Boolean,
    cargo: Boolean,
): DriverConnectionNotice =
    when {
        // Branch order sets priority: offline overrides every other flag.
        offline ->
            DriverConnectionNotice(
                title = tenantBrand("راهدان — اینترنت قطع است"),
                message = "پس از وصل‌شدن اینترنت، اتصال دوباره بررسی می‌شود.",
            )
        !confirmed ->
            DriverConnectionNotice(
                title = tenantBrand("راهدان — در حال اتصال"),
                message = "اتصال به سرور هنوز تأیید نشده است.",
            )
        // Reached only with offline=false and confirmed=true; cargo affects only the final case,
        // e.g. activeTrip=false with cargo=true gives the cargo-order message.
        activeTrip ->
            DriverConnectionNotice(
                title = tenantBrand("راهدان — سفر فعال"),
                message = "ارتباط با سرور برقرار است.",
            )
        else ->
            DriverConnectionNotice(
                title = tenantBrand("راهدان — آنلاین"),
                message = if (cargo) "آماده دریافت سفارش حمل بار هستید" else "شما آماده دریافت درخواست سفر هستید",
            )
    }
