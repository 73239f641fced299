package ir.pelnenex.taxi

import java.text.NumberFormat
import java.util.Locale

/**
 * Formatter for money amounts. The formatted text is then converted to
 * Persian digits for display.
 */
private val moneyFormatter: NumberFormat by lazy {
    // Locale.US gives us comma "," as the grouping separator -> "70,000".
    NumberFormat.getNumberInstance(Locale.US)
}

fun Long.toMoney(): String {
    return moneyFormatter.format(this).toPersianDigits()
}

fun Int.toMoney(): String {
    return moneyFormatter.format(this).toPersianDigits()
}

fun Double.toMoney(): String {
    // toLong() drops any fraction toward zero, so 70000.9 prints as 70,000 before digit
    // conversion.
    return moneyFormatter.format(this.toLong()).toPersianDigits()
}

/**
 * Swap ASCII digits AND the US-locale comma grouping for their Persian
 * equivalents. All other characters are kept as-is.
 */
fun String.toPersianDigits(): String = buildString(this.length) {
    for (ch in this@toPersianDigits) {
        when {
            // The offset from '0' picks the matching Persian digit, so '7' becomes U+06F7.
            ch in '0'..'9' -> append('\u06F0' + (ch - '0'))
            ch == ',' -> append('\u066C') // Arabic thousands separator
            else -> append(ch)
        }
    }
}
