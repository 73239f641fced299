/*
 * Formats a finite rating within 0–5 to one decimal, using Locale.US so the separator is a dot.
 * Any other value gives a dash.
 */
package ir.pelnenex.taxi

import java.util.Locale

fun driverRatingText(rating: Double?): String = rating
    ?.takeIf { it.isFinite() && it in 0.0..5.0 }
    ?.let { String.format(Locale.US, "%.1f", it).toPersianDigits() }
    ?: "—"
