package ir.pelnenex.taxi

/**
 * Short local label for a wallet row's ISO-8601 `created_at` when the server sent no Jalali text:
 * "2026-12-16T08:05:00Z" gives "۲۰۲۶-۱۲-۱۶ ۰۸:۰۵". A missing value gives "" and text that is not
 * ISO-shaped is shown as is, so a row never fails to draw over its date.
 */
internal fun formatShortDate(iso: String?): String {
    if (iso.isNullOrBlank()) return ""
    if (!iso.contains('T')) return iso.toPersianDigits()
    val date = iso.substringBefore('T')
    val time = iso.substringAfter('T').take(5)
    return "$date $time".toPersianDigits()
}
