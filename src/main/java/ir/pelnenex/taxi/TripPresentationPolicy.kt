/*
 * Maps trip statuses and cancelling actors to passenger-facing decisions and Persian titles; an
 * unknown actor gets the generic title.
 */
package ir.pelnenex.taxi

fun isCancelledTrip(status: String): Boolean =
    status == "cancelled" || status.startsWith("cancelled_by_")

// «no_driver» لغو نیست ولی برای مسافر پایانیه و اجازهٔ تلاش مجدد می‌ده.
fun canRetryPassengerTrip(status: String?): Boolean =
    status == "no_driver" || status != null && isCancelledTrip(status)

fun cancellationTitle(actor: String?): String = when (actor) {
    "passenger" -> "سفر توسط مسافر لغو شد"
    "driver" -> "سفر توسط راننده لغو شد"
    "office" -> "سفر توسط دفتر لغو شد"
    else -> "سفر لغو شد"
}

/**
 * Returns true only when all four flags hold; if any flag is false, the alert is kept.
 */
fun suppressOfferAlert(
    resumed: Boolean,
    interactive: Boolean,
    locked: Boolean,
    offerVisible: Boolean
): Boolean = resumed && interactive && !locked && offerVisible
